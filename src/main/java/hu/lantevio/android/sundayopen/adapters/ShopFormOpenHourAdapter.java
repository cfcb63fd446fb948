/*
 * Builds one row per day of a shop form for editing opening hours, keeping each day's state
 * (NO_DATA, CLOSED or HAS_DATA) and OpeningHour in the shared OpenHourSettings. getView inflates a
 * fresh row on every call and records its widgets in per-position arrays, which the click
 * handlers, setLineByFormstate, copyTime and validate then read and change. A time picker dialog
 * writes the chosen time and state back into the settings and redraws the row. Redrawing also
 * moves a day's opening later when the previous day's hours run into it, and can cascade to the
 * following rows.
 */
package hu.lantevio.android.sundayopen.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.ShopFormFragment.OpenHourSettings;
import hu.lantevio.android.sundayopen.view.ShopFormFragment.OpenHourSettings.State;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.NumberPicker.OnValueChangeListener;

import static hu.lantevio.android.sundayopen.view.ShopFormFragment.OpenHourSettings.State.CLOSED;
import static hu.lantevio.android.sundayopen.view.ShopFormFragment.OpenHourSettings.State.HAS_DATA;
import static hu.lantevio.android.sundayopen.view.ShopFormFragment.OpenHourSettings.State.NO_DATA;

public class ShopFormOpenHourAdapter extends BaseAdapter {

    /**
     * Alpha of the picker area while the dialog's closed checkbox is ticked.
     */
    private static final float PICKER_DISABLED_OPACITY = 0.25f;
    /**
     * These arrays are indexed by day position and filled by getView, so entries stay null for
     * rows not drawn yet.
     */
    private final TextView[] mOpenHourTexts;
    private final TextView[] mCloseHourTexts;
    private final View[] mTimeWrap;
    private final CheckBox[] mCheckboxes;
    private final TextView[] mInfoTexts;
    private final EditText[] mErrText;
    private final LayoutInflater mInflater;
    /**
     * Its length sets the row count and the size of every widget array.
     */
    private final String[] mDays;
    private final Activity mActivity;
    private final OpenHourSettings mFormstate;

    public ShopFormOpenHourAdapter(Activity activity, String[] days, OpenHourSettings openHourSettings) {
        mInflater = LayoutInflater.from(activity);
        mActivity = activity;
        mDays = days;
        mFormstate = openHourSettings;
        mOpenHourTexts = new TextView[days.length];
        mCloseHourTexts = new TextView[days.length];
        mTimeWrap = new View[days.length];
        mCheckboxes = new CheckBox[days.length];
        mInfoTexts = new TextView[days.length];
        mErrText = new EditText[days.length];
    }

    public OpenHourSettings getFormState() {
        return mFormstate;
    }

    public EditText[] getErrorTexts() {
        return mErrText;
    }

    @Override
    public int getCount() {
        return mDays.length;
    }

    @Override
    public Object getItem(int i) {
        // Assumes openings holds at least one entry per day.
        return mFormstate.openings[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // convertView is ignored and a new row inflated each time, so the arrays always point at
        // the row drawn last for that position.
        convertView = mInflater.inflate(R.layout.days_list_item, parent, false);
        final TextView dayOfWeek = convertView.findViewById(R.id.open_hour_day);
        dayOfWeek.setText(mDays[position] + ":");
        final TextView fromView = ButterKnife.findById(convertView, R.id.open_hour_from);
        final TextView toView = ButterKnife.findById(convertView, R.id.open_hour_to);
        final EditText errText = ButterKnife.findById(convertView, R.id.open_hour_error);
        final View hoursWrap = ButterKnife.findById(convertView, R.id.open_hour_row_wrap);
        final CheckBox check = ButterKnife.findById(convertView, R.id.open_hour_chk);
        final TextView infoText = ButterKnife.findById(convertView, R.id.closed_unknown);

        final View copyHour = ButterKnife.findById(convertView, R.id.copy_hours);

        // Gives each row's widgets ids distinct from the other rows': with 7 days, from fields get
        // 7 to 13, to fields 14 to 20 and checkboxes 21 to 27.
        fromView.setId(mDays.length + position);
        toView.setId(mDays.length * 2 + position);
        check.setId(mDays.length * 3 + position);
        mOpenHourTexts[position] = fromView;
        mCloseHourTexts[position] = toView;
        mTimeWrap[position] = hoursWrap;
        mCheckboxes[position] = check;
        mInfoTexts[position] = infoText;
        mErrText[position] = errText;

        //set properties
        if (position >= mDays.length - 1) {
            copyHour.setVisibility(View.GONE);
        }

        //listeners
        fromView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                displayTimePicker(true, position, fromView, parent);
            }

        });
        toView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                displayTimePicker(false, position, toView, parent);
            }

        });
        check.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The checkbox only toggles between HAS_DATA and NO_DATA, so unticking and
                // reticking a CLOSED day makes it HAS_DATA.
                mFormstate.states[position] = check.isChecked() ? HAS_DATA : NO_DATA;
                setLineByFormstate(position);
            }

        });
        copyHour.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Logging.INSTANCE.log(mActivity, Logging.Type.FORM_TIME_COPY_PRESSED, null);
                // Copies this day's hours into the following day.
                final int toPosition = position + 1;
                copyTime(toPosition);
            }

        });
        infoText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // On a CLOSED day the label reopens the opening-time picker; on a NO_DATA day it
                // acts as a tap on the checkbox.
                if (mFormstate.states[position] == CLOSED) {
                    displayTimePicker(true, position, mOpenHourTexts[position], parent);
                } else if (mFormstate.states[position] == NO_DATA) {
                    check.performClick();
                }
            }

        });

        //init values
        setLineByFormstate(position);
        // CLOSED and HAS_DATA both count as ticked.
        if (mFormstate.states[position] != NO_DATA) {
            check.setChecked(true);
        }else {
            check.setChecked(false);
        }
        return convertView;
    }

    private void copyTime(int toPosition) {
        // The source row must pass validate, which also shows its error text when it fails.
        if (toPosition < mDays.length && toPosition > 0 && validate(toPosition - 1)) {
            mFormstate.states[toPosition] = mFormstate.states[toPosition - 1];
            // A new OpeningHour is built from the source, so later edits to one day do not change
            // the other through the same object.
            mFormstate.openings[toPosition] = new OpeningHour(mFormstate.openings[toPosition - 1]);
            // The target's checkbox is set without its listener, which would overwrite the copied
            // state with HAS_DATA or NO_DATA; any state other than NO_DATA counts as checked.
            mCheckboxes[toPosition].setChecked(mFormstate.states[toPosition] != NO_DATA);
            setLineByFormstate(toPosition);
        }
    }

    /**
     * When the opening time is edited and the previous day's hours run past midnight, prevOverlap
     * is read as minutes and sets the earliest selectable time: 90 gives hourMinVal 1 and
     * minuteMinVal (30 / 15) = 2, the index of the 30 label.
     */
    private void displayTimePicker(final boolean fromTime, final int position, final TextView tv, ViewGroup parent) {
        int hourMinVal, minuteMinVal;
        final Integer prevOverlap = getPrevOverlap(position);
        if (fromTime && prevOverlap != null) {
            hourMinVal = prevOverlap / 60;
            minuteMinVal = (prevOverlap % 60) / 15;
        } else {
            hourMinVal = minuteMinVal = 0;
        }
        final String time = tv.getText().toString();
        // The field text is expected as HH:MM; both parts are matched against the picker labels to
        // preselect them.
        final String[] hm = time.split(":");
        LayoutInflater factory = LayoutInflater.from(mActivity);
        View view = factory.inflate(R.layout.time_pickerlayout, parent, false);
        final NumberPicker hourPicker = ButterKnife.findById(view, R.id.hour_picker);
        final NumberPicker minutePicker = ButterKnife.findById(view, R.id.time_picker);
        final CheckBox closeCheckbox = ButterKnife.findById(view, R.id.close_check);
        final View pickersWrap = ButterKnife.findById(view, R.id.picker_wrap);
        final View closeCheckboxLabel = ButterKnife.findById(view, R.id.close_check_label);

        closeCheckboxLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCheckbox.performClick();
            }
        });
        // A CLOSED day opens with the checkbox ticked and the pickers disabled and faded.
        if (mFormstate.states[position] == CLOSED) {
            closeCheckbox.setChecked(true);
            hourPicker.setEnabled(false);
            minutePicker.setEnabled(false);
            animAlfa(pickersWrap, 1f, PICKER_DISABLED_OPACITY);
        }
        // Hours run from hourMinVal up to 24 for the closing time, one fewer for the opening time:
        // with hourMinVal 0, opening offers 00 to 23 and closing 00 to 24. Only the closing picker
        // wraps.
        int pcs = 24 + 1 - hourMinVal;
        if (fromTime) {
            pcs--;
        }
        setPickerFromToRange(hourPicker, hourMinVal, 1, pcs, !fromTime, hm[0]);
        // When the shown hour is the earliest allowed one, minutes start at minuteMinVal: 2 leaves
        // the labels 30 and 45, without wrapping. Otherwise all four quarters wrap.
        if (prevOverlap != null && hourMinVal == Integer.parseInt(hm[0])) {
            setPickerFromToRange(minutePicker, minuteMinVal, 15, 4 - minuteMinVal, minuteMinVal == 0, hm[1]);
        } else {
            setPickerFromToRange(minutePicker, 0, 15, 4, true, hm[1]);
        }
        closeCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The default fades the pickers back to full; the reversed array fades them out
                // when the checkbox is ticked.
                float[] vals = {PICKER_DISABLED_OPACITY, 1f};
                if (closeCheckbox.isChecked()) {
                    Util.reverseArray(vals);
                }
                animAlfa(pickersWrap, vals);
                hourPicker.setEnabled(!closeCheckbox.isChecked());
                minutePicker.setEnabled(!closeCheckbox.isChecked());
            }

        });

        final int firstMinuteStep = minuteMinVal;
        hourPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int prevVal, int newVal) {
                // Index 24 is only reached by the closing picker, whose labels start at 00, so it
                // means 24:00 and leaves a single 00 minute label.
                if (newVal == 24) {
                    setPickerFromToRange(minutePicker, 0, 0, 1, false, null);
                } else {
                    boolean wrap = true;
                    int pcs = 4, startVal = 0;
                    // Index 0 is the earliest allowed hour, so the minutes are limited there as in
                    // the initial setup.
                    if (prevOverlap != null && newVal == 0) {
                        startVal = firstMinuteStep;
                        pcs -= startVal;
                        wrap = startVal == 0;
                    }
                    // Rebuilding only when the label count changes keeps the current minute
                    // otherwise; a rebuild resets it to the first label.
                    if (minutePicker.getDisplayedValues().length != pcs) {
                        setPickerFromToRange(minutePicker, startVal, 15, pcs, wrap, null);
                    }
                }
            }

        });

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setView(view)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Picker values are indexes into the labels, so the labels are joined and
                        // parsed back into a time. The state becomes CLOSED or HAS_DATA and the
                        // time is stored in both cases.
                        boolean isClosed = closeCheckbox.isChecked();
                        String h = hourPicker.getDisplayedValues()[hourPicker.getValue()];
                        String m = minutePicker.getDisplayedValues()[minutePicker.getValue()];
                        int time = Util.textTimeToInt(h + ":" + m);
                        mFormstate.states[position] = isClosed ? CLOSED : HAS_DATA;
                        if (fromTime) {
                            mFormstate.openings[position].setFrom(time);
                        } else {
                            mFormstate.openings[position].setTo(time);
                        }
                        setLineByFormstate(position);
                    }

                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Back leaves the settings unchanged and only revalidates the row.
                        validate(position);
                    }

                })
                .create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Needs exactly a start and an end alpha; fillAfter keeps the end alpha once the 200 ms
     * animation ends.
     */
    private void animAlfa(View view, float... vals) {
        if (vals != null && vals.length == 2) {
            AlphaAnimation alphaAnim = new AlphaAnimation(vals[0], vals[1]);
            final long duration = 200;
            alphaAnim.setDuration(duration);
            alphaAnim.setFillAfter(true);
            view.startAnimation(alphaAnim);
        }
    }

    /**
     * First pushes this day's opening past the previous day's overlap. If this day's own overlap
     * then moves the next day's opening, that row is redrawn in turn if it was already drawn,
     * wrapping from the last day to the first.
     */
    private void setLineByFormstate(int position) {
        State state = mFormstate.states[position];
        // NO_DATA shows the unknown label and hides the time fields.
        if (state == NO_DATA) {
            mInfoTexts[position].setTextAppearance(mActivity, R.style.UnknownOpenStyle);
            mInfoTexts[position].setVisibility(View.VISIBLE);
            mInfoTexts[position].setText(R.string.unknown);
            mTimeWrap[position].setVisibility(View.GONE);
        } else if (state == CLOSED) {
            mInfoTexts[position].setTextAppearance(mActivity, R.style.ClosedHourStyle);
            mInfoTexts[position].setVisibility(View.VISIBLE);
            mInfoTexts[position].setText(R.string.closed);
            mTimeWrap[position].setVisibility(View.GONE);
            // The hidden times are still read by validate and the time picker, so they are filled
            // in from the stored opening too.
            OpeningHour oh = mFormstate.openings[position];
            mOpenHourTexts[position].setText(Util.intTimeToText(oh.getFrom()));
            mCloseHourTexts[position].setText(Util.intTimeToText(oh.getTo()));
        } else {
            // Wraps to the last day for position 0: with 7 days, 0 gives 6.
            int prevIndex = (mDays.length + position - 1) % mDays.length;
            corigateNextByOverlap(prevIndex);
            OpeningHour oh = mFormstate.openings[position];
            mOpenHourTexts[position].setText(Util.intTimeToText(oh.getFrom()));
            mCloseHourTexts[position].setText(Util.intTimeToText(oh.getTo()));
            mInfoTexts[position].setVisibility(View.GONE);
            mTimeWrap[position].setVisibility(View.VISIBLE);
            int nextIndex = (position + 1) % mDays.length;
            // Only a following day with hours of its own is corrected.
            if (mFormstate.states[nextIndex] == HAS_DATA) {
                boolean nextCorigated = corigateNextByOverlap(position);
                // A row not drawn yet shows the corrected opening when getView draws it.
                if (nextCorigated && mOpenHourTexts[nextIndex] != null) {
                    setLineByFormstate(nextIndex);
                }
            }
        }
    }

    /**
     * Labels start at startVal times step and go up by step, two digits each: startVal 2, step 15,
     * pcs 2 gives 30 and 45. The selection is the label equal to selection, or index 0 when none
     * matches or it is null.
     */
    private void setPickerFromToRange(NumberPicker picker, int startVal, int step, int pcs, boolean wrap, @Nullable String selection) {
        String[] vals = new String[pcs];
        int selectedVal = 0;
        for (int i = 0, nowVal = startVal * step; i < vals.length; i++, nowVal += step) {
            vals[i] = String.format("%02d", nowVal);
            if (vals[i].equals(selection)) {
                selectedVal = i;
            }
        }
        // When shrinking, the max is lowered before the shorter labels are set; when growing, the
        // labels come first. This keeps the label array at least as long as the value range at
        // each step.
        if (picker.getDisplayedValues() != null && picker.getDisplayedValues().length > vals.length) {
            picker.setMinValue(0);
            picker.setMaxValue(pcs - 1);
            picker.setDisplayedValues(vals);
        } else {
            picker.setDisplayedValues(vals);
            picker.setMinValue(0);
            picker.setMaxValue(pcs - 1);
        }
        picker.setWrapSelectorWheel(wrap);
        picker.setValue(selectedVal);
    }

    /**
     * Returns true only when the opening of the next day, wrapping to the first, moved: an overlap
     * of 120 with the next opening at 60 sets it to 120. The next day's state is not checked here.
     */
    private boolean corigateNextByOverlap(int position) {
        Integer overlap = getOverlap(position);
        OpeningHour nextOpening = mFormstate.openings[(position + 1) % mFormstate.openings.length];
        if (overlap != null && nextOpening.getFrom() < overlap) {
            nextOpening.setFrom(overlap);
            return true;
        }
        return false;
    }

    /**
     * An unticked row clears its error and passes. A ticked row is judged by the times shown in
     * its fields, not the stored openings: opening at 1440 (24:00) or later, or closing after
     * 1440, sets an error, focuses the error field and fails.
     */
    public boolean validate(int position) {
        TextView from = mOpenHourTexts[position];
        TextView to = mCloseHourTexts[position];
        EditText err = mErrText[position];
        if (!mCheckboxes[position].isChecked()) {
            Util.setError(err, null);
        } else {
            int fromTime = Util.textTimeToInt(from.getText().toString());
            int toTime = Util.textTimeToInt(to.getText().toString());
            if (fromTime >= 1440) {
                Util.setError(err, mActivity.getString(R.string.should_open_before_midnight));
                err.requestFocus();
                return false;
            } else if (toTime > 1440) {
                Util.setError(err, mActivity.getString(R.string.should_close_before_midnight));
                err.requestFocus();
                return false;
            } else {
                Util.setError(err, null);
            }
        }
        return true;
    }

    private Integer getPrevOverlap(int position) {
        // mOpenHourTexts has one entry per day, so this is the previous day, wrapping from the
        // first to the last.
        return getOverlap((mOpenHourTexts.length + position - 1) % mOpenHourTexts.length);
    }

    /**
     * Null unless the day is HAS_DATA; callers treat null as no overlap.
     */
    private Integer getOverlap(int position) {
        Integer overlap = null;
        if (mFormstate.states[position] == HAS_DATA) {
            OpeningHour oh = mFormstate.openings[position];
            overlap = OpeningHour.getOverlap(oh.getFrom(), oh.getTo());
        }
        return overlap;
    }

}
