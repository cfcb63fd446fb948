/*
 * Shows the shops produced by ShopFilter in a RecyclerView, or an info text when the list is empty
 * and no collection is running. Each time the fragment resumes, the adapter is loaded with the
 * filter's current result. While resumed, an Otto listener buffers single shops posted as payload
 * changes and flushes them into the adapter on a running filter-task update without a percent
 * change, or when collection finishes. Touches on the list are passed to the master fragment,
 * which must be set through setParentFragment before the view is created.
 */
package hu.lantevio.android.sundayopen.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.adapters.ShopListAdapter;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopFilterResource;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.stateprovider.StateObject;
import hu.lantevio.android.sundayopen.stateprovider.StatePayloadChange;
import hu.lantevio.android.sundayopen.stateprovider.payloads.PercentPayload;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.view.extension.DividerItemDecorator;

import java.util.LinkedList;
import java.util.List;

public class ListFragment extends Fragment
{
    @Bind(R.id.shops_list)
    RecyclerView mListView;

    @Bind(R.id.shoplist_info_text)
    TextView mInfoText;

    private ShopListAdapter mAdapter;

    /**
     * Passed to the adapter and called on every list touch, so it must be set before onCreateView;
     * if it is null, the touch listener throws.
     */
    private MasterFragment mMasterFragment;

    private OttoListener mOttoListener;

    public static ListFragment newInstance()
    {
        return new ListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Made once per fragment, so the buffer survives pause and resume cycles and is cleared in
        // onResume.
        mOttoListener = new OttoListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        ButterKnife.bind(this, v);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new ShopListAdapter(getActivity(), mMasterFragment, mListView);

        mListView.setAdapter(mAdapter);
        mListView.addItemDecoration(new DividerItemDecorator(getActivity()));
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // notify the master that the content was touched
                mMasterFragment.fragmentContentTouched();
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // items still get touches.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The buffer may still hold shops from before the pause. They are dropped because the
        // initial update below reloads the filter's full shop collection.
        mOttoListener.shopBuffer.clear();
        Ottobus.getBus().register(mOttoListener);
        updateAdapter(true);

        setContentViews();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Ottobus.getBus().unregister(mOttoListener);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The adapter holds the list view as well, so it is dropped with the bound views; the next
        // onCreateView builds a new one.
        ButterKnife.unbind(this);
        mAdapter = null;
    }

    void setParentFragment(MasterFragment parent)
    {
        mMasterFragment = parent;
    }

    /**
     * Switch between list visibility and info visibility depending on state of adapter
     */
    private void setContentViews()
    {
        // While the filter is collecting, an empty list hides both views, because results may
        // still arrive.
        if (mAdapter.getItemCount() == 0) {
            // check if we shouldn't even display some info text...
            boolean running = ShopFilter.getInstance().isCollecting();
            if (running) {
                mInfoText.setVisibility(View.GONE);
            } else {
                mInfoText.setVisibility(View.VISIBLE);
            }
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mInfoText.setVisibility(View.GONE);
        }
    }

    private void updateAdapter(boolean initialUpdate)
    {
        StateObject stateObj = ShopFilter.getInstance().getFilterResourceStateObject();
        ShopFilterResource filterResource = null;
        String searchText = null;
        if (stateObj != null && stateObj.getPayload() != null) {
            // The filter resource travels as the state payload, and its search text goes to the
            // adapter with the shops.
            filterResource = (ShopFilterResource) stateObj.getPayload();
            searchText = filterResource.originalSearchText;
        }

        if (filterResource != null) {
            boolean collecting = ShopFilter.getInstance().isCollecting();
            boolean collected = ShopFilter.getInstance().isCollected();

            // replace data on initial update, while collecting, or when a quick search is done
            if (initialUpdate || collecting || (filterResource.isQuickSearch && collected == true)) {
                // In other cases the adapter keeps its data and grows only through dumpBuffer. For
                // example, when a search that is not a quick search finishes, the COLLECTED
                // handler flushes the buffer first and this call only refreshes the list.
                mAdapter.setData(filterResource.getShopsCollectionClone().values(), searchText);
            }

        } else {
            //nothing
            mAdapter.setData(null);
        }

        // Called even when the data was not replaced, so the views are redrawn.
        mAdapter.notifyDataSetChanged();

        // never display info and the list at the same time
        setContentViews();
    }

    private class OttoListener
    {
        /**
         * Holds shops posted since the last flush. It is cleared on resume, when collection
         * starts, and after each flush.
         */
        private List<Shop> shopBuffer = new LinkedList<>();

        @Subscribe
        public void getOttoStateChange(StateChange stateChange)
        {
            if (stateChange.itemName.equals(ShopFilter.FILTER_RESOURCE)) {
                // The adapter is updated before the buffer is cleared, so shops posted before this
                // collection run are dropped instead of being added later.
                if (stateChange.stateObject.getState() == ShopFilter.FilterState.COLLECTING) {
                    // update; with old data for now
                    updateAdapter(false);
                    shopBuffer.clear();
                } else if (stateChange.stateObject.getState() == ShopFilter.FilterState.COLLECTED) {
                    // flush remaining buffered shops
                    dumpBuffer();
                    // update adapter for data set refresh purpose
                    updateAdapter(false);
                }
            }
            else if (stateChange.itemName.equals(ShopFilter.FILTER_TASK) &&
                    stateChange.stateObject.getState() == Task.TaskState.RUNNING) {

                // The payload may be null. Only updates that are not percent changes flush the
                // buffer, so percent-only progress events leave it alone.
                PercentPayload percentPayload = (PercentPayload) stateChange.stateObject.getPayload();
                if (percentPayload != null && percentPayload.percentChange == false) {
                    // flush buffered shops into the adapter
                    dumpBuffer();
                }
            }
        }

        @Subscribe
        public void getOttoPayloadChange(StatePayloadChange payloadChange)
        {
            if (payloadChange.key.equals(ShopFilter.FILTER_RESOURCE)) {

                // Each payload change for the filter resource carries one Shop. It is buffered
                // instead of added at once, so adapter changes come in batches.
                Shop payload = (Shop) payloadChange.payload;
                // buffer this
                shopBuffer.add(payload);
            }

        }

        private void dumpBuffer()
        {
            for (Shop s : shopBuffer) {
                // Shops are added one by one, then a single notify redraws the list.
                mAdapter.addShop(s);
            }

            shopBuffer.clear();
            mAdapter.notifyDataSetChanged();
            // The flush may have made the list non-empty, so the choice between the list and the
            // info text is made again.
            setContentViews();
        }

    }
}
