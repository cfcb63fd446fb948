/*
 * Shows the state of the shop database download. When no shops are stored, it shows a download
 * prompt, a retry button, or download and save progress; otherwise it shows only a waiting
 * message. It starts a refresh query in onCreate when connected, and again when retry is tapped.
 * displayContent redraws the screen on resume, on a local refresh-failed broadcast, and on Otto
 * state changes for the refresh query or the database state. Both listeners are registered in
 * onResume and removed in onPause, so updates arrive only while the fragment is resumed.
 */
package hu.lantevio.android.sundayopen.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.queries.ShopListRefreshQuery;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.stateprovider.StateObject;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.stateprovider.payloads.ShopTaskPayload;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;

import java.text.NumberFormat;
import java.util.Locale;

public class InfoFragment extends Fragment
{

    @Bind(R.id.info_text)
    TextView mInfo;

    @Bind(R.id.retry)
    Button mRetry;

    @Bind(R.id.db_insert_progress)
    ProgressBar mInsertProgress;

    @Bind(R.id.progress_info)
    View mProgressInfo;

    @Bind(R.id.saved_item_prog)
    TextView mSavedItems;

    @Bind(R.id.percentage)
    TextView mPercentage;

    @Bind(R.id.long_info_text_while_loading)
    View mLongInfo;

    private LocalListener mListener;

    /**
     * Shared by all instances and built with the default locale at class load. It formats the
     * processed and total counts with locale grouping.
     */
    private static NumberFormat countFormat = NumberFormat.getInstance(Locale.getDefault());

    /**
     * Format string filled by String.format with two strings, either the formatted counts or two
     * question marks.
     */
    private String mSavedItemStringShell;

    /**
     * Format string filled by String.format with one integer.
     */
    private String mPercentageStringShell;

    private String mQuestionMark;

    private final OttoListener mOttoListener = new OttoListener();

    public static InfoFragment newInstance()
    {
        return new InfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A load starts only when a connection exists; the retry path passes true instead of
        // false.
        if (Util.isConnected(getActivity())) {
            // initiate a load
            new ShopListRefreshQuery(getActivity(), false).exec();
        }

        mSavedItemStringShell = getString(R.string.number_x_per_y);
        mPercentageStringShell = getString(R.string.percentage_x);
        mQuestionMark = getString(R.string.question_mark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // A new receiver is made for each view. onResume registers it and onPause unregisters it.
        mListener = new LocalListener();
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @OnClick(R.id.retry)
    void onRetryClick()
    {
        // When offline, only a toast is shown and no query starts.
        if (!Util.isConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
        } else {
            // initiate a load
            new ShopListRefreshQuery(getActivity(), true).exec();

            // and its state
            displayContent(StateProvider.getStateObject(ShopListRefreshQuery.QUERY_ID));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Events posted while paused were not received, so the current stored state is drawn
        // before the listeners are registered again.
        displayContent(StateProvider.getStateObject(ShopListRefreshQuery.QUERY_ID));

        // register local broadcast
        IntentFilter filter = new IntentFilter(MainActivity.ACTION_REFRESH_FAILED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mListener, filter);

        Ottobus.getBus().register(mOttoListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mListener);
        Ottobus.getBus().unregister(mOttoListener);
    }

    private void displayContent(@Nullable StateObject state)
    {
        StateProvider.State dbState = ShopProvider.getInstance().getDBState();
        // The detailed download screen appears only while the database holds no shops.
        if (dbState == ShopProvider.DBState.NO_SHOP_IN_DB) {
            mInfo.setVisibility(View.VISIBLE);

            if (state != null && state.getState() == Task.TaskState.RUNNING) {
                // download in progress; show extra info
                ShopTaskPayload payload = (ShopTaskPayload) state.getPayload();
                mLongInfo.setVisibility(View.VISIBLE);

                mInfo.setText(getString(R.string.downloading_shops));
                mRetry.setVisibility(View.GONE);
                mInsertProgress.setVisibility(View.VISIBLE);
                // The bar stays indeterminate while downloading or when no payload exists. During
                // saving it shows payload.percent.
                mInsertProgress.setIndeterminate(payload == null || payload.downloading == true);

                // In the saving phase, this text replaces the downloading text set above.
                if (payload != null && payload.downloading == false) {
                    mInfo.setText(R.string.saving_shops);
                    mInsertProgress.setProgress(payload.percent);
                }

                if (payload != null) {
                    mProgressInfo.setVisibility(View.VISIBLE);

                    // update extra progress info
                    if (payload.totalCount == payload.processedCount && payload.totalCount == 0) {
                        // not yet set
                        mSavedItems.setText(String.format(mSavedItemStringShell, mQuestionMark, mQuestionMark));
                        mPercentage.setText(String.format(mPercentageStringShell, 0));
                    } else {
                        String processed = countFormat.format(payload.processedCount);
                        String count = countFormat.format(payload.totalCount);
                        mSavedItems.setText(String.format(mSavedItemStringShell, processed, count));
                        // Integer division: a percent value of 250 shows as 50. The progress bar
                        // above gets the undivided value.
                        mPercentage.setText(String.format(mPercentageStringShell, payload.percent / 5));
                    }
                } else {
                    mProgressInfo.setVisibility(View.GONE);

                }
            } else {
                // not running or null
                mLongInfo.setVisibility(View.GONE);
                mProgressInfo.setVisibility(View.GONE);

                mInsertProgress.setVisibility(View.GONE);
                mRetry.setVisibility(View.VISIBLE);
                if (Util.isConnected(getActivity())) {
                    mInfo.setText(getString(R.string.push_to_download));
                } else {
                    mInfo.setText(getString(R.string.turn_on_wifi_to_download));
                }
            }

        } else {
            // nothing to worry about its loaded
            mLongInfo.setVisibility(View.GONE);
            mProgressInfo.setVisibility(View.GONE);
            mInfo.setText(R.string.one_moment);
            mRetry.setVisibility(View.GONE);
            mInsertProgress.setVisibility(View.GONE);
        }
    }

    private class LocalListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case MainActivity.ACTION_REFRESH_FAILED:
                        // A null state always takes the not-running branch, so an empty database
                        // brings back the retry prompt.
                        displayContent(null);
                        break;
                }
            }
        }
    }

    /**
     * Registered on the Otto bus while the fragment is resumed; the bus calls its subscribed
     * method for every posted StateChange.
     */
    private class OttoListener
    {
        @Subscribe
        public void taskStateChangeReceiver(StateChange stateChange)
        {
            if (stateChange.itemName.equals(ShopListRefreshQuery.QUERY_ID)) {
                // The event carries the query's new state, so no lookup in StateProvider is
                // needed.
                displayContent(stateChange.stateObject);
            }
            else if (stateChange.itemName.equals(ShopProvider.DB_STATE_KEY)) {
                // db state changed; refresh
                displayContent(null);
            }

        }
    }

}
