/*
 * Shows one shop in a dialog: name, address, category, distance, weekly opening hours and a vote
 * rating, with buttons to pan the map, navigate, vote, edit or report a duplicate. The shop
 * travels as Gson JSON, first in the arguments set by newInstance and later in saved state.
 * onCreateView decodes it, binds the views, wires the buttons and fills the content through
 * setContentsByShop. While resumed, a bus listener takes SingleShopNotifier events, replaces mShop
 * and fades the rating row out and back in with the new counts. updateShop lets the owner push a
 * new shop and redraw everything.
 */
package hu.lantevio.android.sundayopen.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.queries.DuplicateReportQuery;
import hu.lantevio.android.sundayopen.restapi.queries.VoteQuery;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.extension.LinearListView;
import hu.lantevio.android.sundayopen.view.extension.StarDisplayer;

import java.util.Calendar;

public class ShopDialogFragment extends DialogFragment {
    @Bind(R.id.shop_name) TextView shopName;
    @Bind(R.id.shop_address) TextView shopAddress;
    @Bind(R.id.category_name) TextView category;
    @Bind(R.id.distance) TextView distance;
    @Bind(R.id.openings) LinearListView mOpenings;
    @Bind(R.id.stars_holder) LinearLayout mStarsHolder;
    @Bind(R.id.vote_count_text) TextView mVoteCount;
    @Bind(R.id.vote_count) View mVoteCountWrap;
    @Bind(R.id.pan_to_shop) View panToShop;
    @Bind(R.id.navi) View naviButton;
    @Bind(R.id.rate_down) View rateDownButton;
    @Bind(R.id.rate_up) View rateUpButton;
    @Bind(R.id.more_menu) View moreButton;
    @Bind(R.id.rating_row) View ratingRow;

    /**
     * Shop on display. It stays null until onCreateView decodes it and is later replaced by
     * updateShop or bus events. Every content method reads it, so they need it to be set.
     */
    private Shop mShop = null;
    /**
     * Read only by the pan-to-shop click, so setParent must be called before that button can work.
     */
    private MasterFragment mParent;
    /**
     * Created in onCreateView only when a shop was decoded. It is registered on the bus in
     * onResume and unregistered in onPause.
     */
    private OttoListener mOttoListener;
    private PopupMenuClickListener mPopupMenuClickListener;

    private static final String SHOP_KEY = "shop_key";
    private static final String SOURCE_KEY = "source_key";

    /**
     * The shop is stored as JSON and the source as its enum name. onCreateView turns them back
     * with Gson and DialogSource.valueOf.
     */
    public static ShopDialogFragment newInstance(Shop shop, MasterFragment.DialogSource source) {
        final ShopDialogFragment fragment = new ShopDialogFragment();
        final Bundle args = new Bundle();
        args.putString(SHOP_KEY, GsonInstance.get().toJson(shop));
        args.putString(SOURCE_KEY, source.toString());
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog without a title bar. It takes its window enter and exit animations from
        // the DialogAnimation style.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = null;

        // Saved state wins over the arguments. That way a shop changed by a vote or by updateShop
        // survives recreation instead of reverting to the one first passed in.
        mShop = getShopObjectFromParam(savedInstanceState);
        // Without a shop, no view is inflated and no listeners are made, so the method returns
        // null.
        if (mShop == null) {
            Log.d("shopdialog", "SHOP IS NULL!");
        } else {
            mOttoListener = new OttoListener();
            mPopupMenuClickListener = new PopupMenuClickListener();

            // The no-title feature has to be requested before the layout gives the window its
            // content, so this comes before inflating.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            view = inflater.inflate(R.layout.shop_item_dialog, container, false);
            ButterKnife.bind(this, view);

            // A LIST source shows the pan-to-map button and hides navigation; any other source
            // does the reverse.
            final MasterFragment.DialogSource source = MasterFragment.DialogSource.valueOf(getArguments().getString(SOURCE_KEY));
            if (source == MasterFragment.DialogSource.LIST) {
                panToShop.setVisibility(View.VISIBLE);
                naviButton.setVisibility(View.GONE);
            } else {
                panToShop.setVisibility(View.GONE);
                naviButton.setVisibility(View.VISIBLE);
            }

            // This must follow ButterKnife.bind, because it writes into the bound views.
            setContentsByShop();

            panToShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is logged, the parent map is centred on the shop, and the dialog
                    // closes.
                    Logging.INSTANCE.log(getActivity(), Logging.Type.PAN_TO_SHOP, null);
                    mParent.panToShopOnMap(mShop);
                    dismiss();
                }
            });

            panToShop.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Each long click only shows a hint toast. Returning true consumes the event,
                    // so no normal click fires after it.
                    Util.toastShort(getActivity(), R.string.show_shop_on_map, getView());
                    return true;
                }
            });

            rateDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Votes are sent only when online. The third VoteQuery argument is -1 for a
                    // down vote and 1 for an up vote.
                    if (Util.isConnected(getActivity())) {
                        new VoteQuery(getActivity(), mShop, -1, getView()).exec();
                    } else {
                        Util.toastShort(getActivity(), R.string.not_connected, getView());
                    }
                }
            });

            rateDownButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Util.toastShort(getActivity(), R.string.negative_rate, getView());
                    return true;
                }
            });

            rateUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.isConnected(getActivity())) {
                        new VoteQuery(getActivity(), mShop, 1, getView()).exec();
                    } else {
                        Util.toastShort(getActivity(), R.string.not_connected, getView());
                    }
                }
            });

            rateUpButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Util.toastShort(getActivity(), R.string.positive_rate, getView());
                    return true;
                }
            });


            naviButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a Google Maps navigation URI from the coordinates; for example, lat
                    // 47.5 and lng 19.04 give "google.navigation:q=47.5,19.04". setPackage limits
                    // the intent to that app, so if it is missing, startActivity throws
                    // ActivityNotFoundException and a toast is shown instead.
                    final String uriString = "google.navigation:q=" + mShop.getLat() + "," + mShop.getLng();
                    final Uri uri = Uri.parse(uriString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Util.toastShort(getActivity(), R.string.navi_app_not_found, getView());
                    }
                }
            });

            naviButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Util.toastShort(getActivity(), R.string.open_in_navi, getView());
                    return true;
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup anchored to the more button is built on each click, and all of
                    // them share one item listener.
                    PopupMenu popup = new PopupMenu(getActivity(), moreButton);
                    popup.setOnMenuItemClickListener(mPopupMenuClickListener);
                    popup.inflate(R.menu.shop_dialog_more_actions);
                    popup.show();
                }
            });


        }

        return view;
    }

    private void setContentsByShop() {
        // Name and address come from the local ShopsDAO by server id, not from the mShop fields.
        // Category and distance come straight from mShop.
        shopName.setText(ShopsDAO.getInstance(getActivity()).getShopName(mShop.getServerId()));
        shopAddress.setText(ShopsDAO.getInstance(getActivity()).getShopAddress(mShop.getServerId()));
        category.setText(mShop.getCategory().getName());
        distance.setText(Util.formatDistance(getActivity(), mShop.getDistance()));
        setDialogOpeningHours();
        // Passing false draws the rating at once, with no fade.
        reAnimRatingPart(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens only while resumed, so bus events that arrive while paused never
        // touch the dialog.
        Ottobus.getBus().register(mOttoListener);

        // The width from Util.getDialogWidth and a wrap-content height are applied on every
        // resume, since the dialog window sizes itself otherwise.
        final int width = Util.getDialogWidth(getActivity());
        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onPause() {
        super.onPause();
        Ottobus.getBus().unregister(mOttoListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current mShop, which may differ from the argument copy after updates.
        // getShopObjectFromParam prefers this saved copy.
        outState.putString(SHOP_KEY, GsonInstance.get().toJson(mShop));
    }

    private Shop getShopObjectFromParam(Bundle savedState) {
        // Saved state is used if it holds the key, then the arguments. The result is null only if
        // neither has it.
        return (savedState != null && savedState.containsKey(SHOP_KEY)) ? GsonInstance.get().fromJson(savedState.getString(SHOP_KEY), Shop.class)
                : (getArguments().containsKey(SHOP_KEY) ? GsonInstance.get().fromJson(getArguments().getString(SHOP_KEY), Shop.class) : null);
    }

    protected void setParent(MasterFragment parent) {
        mParent = parent;
    }

    /**
     * The views must already be bound, which happens in onCreateView, because setContentsByShop
     * writes to them directly.
     */
    protected void updateShop(Shop shop) {
        mShop = shop;
        setContentsByShop();
    }

    private void setDialogOpeningHours() {
        mOpenings.setAdapter(new ShopDialogOpeningAdapter(mShop.getOpeningHours(), getActivity()));
    }

    /**
     * With onVote true, ratingRow fades from opaque to transparent over the platform short
     * animation time. At the end, the stars and count are redrawn and the row fades back in.
     */
    private void reAnimRatingPart(boolean onVote) {
        if (!onVote) {
            setRatingPart(mShop);
        } else {
            final AlphaAnimation anim = new AlphaAnimation(1, 0);
            // fillAfter keeps the row transparent after the fade-out, so it does not flash back to
            // the old values before the redraw.
            anim.setFillAfter(true);
            anim.setDuration(getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // mShop is read when the fade ends, so a newer shop set during the fade is the
                    // one drawn.
                    setRatingPart(mShop);
                    final AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setFillAfter(true);
                    anim.setDuration(getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
                    ratingRow.startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            ratingRow.startAnimation(anim);
        }
    }

    private void setRatingPart(Shop shop) {
        // StarDisplayer receives the up and down vote counts and puts star items into
        // mStarsHolder.
        final StarDisplayer starDisplayer = new StarDisplayer(getActivity(), mStarsHolder, R.layout.star_item_layout, shop.getVoteUp(), shop.getVoteDown());
        starDisplayer.addStars();

        // The count shown is up plus down votes; for example, 3 up and 1 down show "4". With no
        // votes at all, the count is hidden.
        if (shop.getVoteUp() + shop.getVoteDown() == 0) {
            mVoteCountWrap.setVisibility(View.GONE);
        } else {
            mVoteCountWrap.setVisibility(View.VISIBLE);
            mVoteCount.setText("" + (shop.getVoteUp() + shop.getVoteDown()));
        }
    }

    private class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Unknown item ids return false so the menu can pass them on.
            boolean handled = true;

            switch (item.getItemId()) {
                case R.id.edit_shop:
                    if (Util.isConnected(getActivity())) {
                        final Intent i = new Intent(getActivity(), ShopFormActivity.class);
                        // Editing needs a connection. The full shop goes to ShopFormActivity as
                        // JSON under EXTRA_MAP.
                        i.putExtra(ShopFormActivity.EXTRA_MAP, GsonInstance.get().toJson(mShop));
                        getActivity().startActivity(i);
                    } else {
                        Util.toastShort(getActivity(), R.string.not_connected, getView());
                    }

                    break;
                case R.id.report_duplicate:
                    if (Util.isConnected(getActivity())) {
                        new DuplicateReportQuery(getActivity(), mShop, getView()).exec();
                    } else {
                        Util.toastShort(getActivity(), R.string.not_connected, getView());
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    }

    private class OttoListener {
        @Subscribe
        public void getOttoSingleShopNotifier(SingleShopNotifier shopNotifier) {
            // Once the fragment is detached, getActivity is null and reAnimRatingPart could not
            // read resources, so the event is ignored.
            if (getActivity() != null) {
                mShop = shopNotifier.shop;
                reAnimRatingPart(true);
            }
        }
    }

    private class ShopDialogOpeningAdapter extends BaseAdapter {
        private final OpeningHour[] openings;
        private final LayoutInflater inflater;
        private final String[] days;
        /**
         * Today's index and the minute of the day are captured once, when the adapter is built. A
         * list left open past midnight keeps the old day.
         */
        private final int currentDay;
        private final int currentMin;

        public ShopDialogOpeningAdapter(OpeningHour[] openings, Context context) {
            this.openings = openings;
            inflater = LayoutInflater.from(context);
            days = context.getResources().getStringArray(R.array.days_long);
            final Calendar calendar = Calendar.getInstance();
            // Calendar gives Sunday as 1 and Saturday as 7. So Monday (2) maps to (2+5)%7 = 0,
            // Saturday (7) maps to 12%7 = 5, and Sunday (1) maps to 6.
            currentDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; //days are indexed from Monday (0) to Sunday (6)
            // Minutes since midnight; for example, 14:30 gives 14*60+30 = 870.
            currentMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        }

        @Override
        public int getCount() {
            // One row per opening entry. Position also indexes the days array, so there must not
            // be more entries than day names.
            return openings.length;
        }

        @Override
        public Object getItem(int position) {
            return openings[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, which is why the
            // ViewHolder lint warning is suppressed.
            final View v = inflater.inflate(R.layout.shop_dialog_opening_row, parent, false);

            // The open state is computed from mShop's opening hours, not this adapter's array,
            // using the row position as the day and the current minute. Only today's row uses it.
            final OpeningHour.State openState = OpeningHour.getOpenStatus(mShop.getOpeningHours(), position, currentMin);
            final OpeningHour opening = (OpeningHour) getItem(position);
            final TextView day = ButterKnife.findById(v, R.id.day);
            final TextView op = ButterKnife.findById(v, R.id.opening);
            final ImageView circle = ButterKnife.findById(v, R.id.active_circle);

            // Only today's row gets the darker background and the circle. Its icon shows unknown,
            // closed or open from the open state; other rows are left as inflated.
            if (currentDay == position) {
                v.setBackgroundResource(R.color.content_background_slightly_darker);
                circle.setVisibility(View.VISIBLE);

                if (openState == OpeningHour.State.NO_DATA) {
                    circle.setImageResource(R.mipmap.ic_active_day_unknown);
                } else if (openState == OpeningHour.State.CLOSED) {
                    circle.setImageResource(R.mipmap.ic_active_day_closed);
                } else {
                    circle.setImageResource(R.mipmap.ic_active_day_opened);
                }
            }

            day.setText(days[position] + ":");
            // A null entry shows as unknown, and a closed entry as closed. Otherwise the formatted
            // from and to hours fill the open_close string.
            if (opening == null) {
                op.setText(R.string.unknown);
            } else if (opening.isClosed()) {
                op.setText(R.string.closed);
            } else {
                final String open = Util.formatOpenHour(opening.getFrom());
                final String close = Util.formatOpenHour(opening.getTo());
                op.setText(String.format(getActivity().getString(R.string.open_close), open, close));
            }

            return v;
        }
    }
}
