/*
 * Supplies the rows of a category filter list: each row shows a category's name, an icon chosen
 * from its server id, and a checked mark unless that id is in the skip set. The constructor and
 * updateDataSet both copy the categories into a new list, keep the skip set as given and recompute
 * the text and tint colours, so getView only reads state fixed at that point. Rows are recycled
 * through a ViewHolder stored as the view's tag.
 */
package hu.lantevio.android.sundayopen.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.util.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class CategoryListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private ArrayList<Category> mCats;
    /**
     * Ids in this set are drawn unchecked; the set is held as passed in, so later changes to it by
     * the caller show on the next redraw.
     */
    private HashSet<Integer> mSkipCategoryList;
    private int mTextColor;
    private int mColorFilter;
    private boolean mAreElementsActive;

    public CategoryListAdapter(Context context, Collection<Category> cats, HashSet<Integer> skipCategoryList, boolean areElementsActive) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Copying any Collection into an ArrayList gives the indexed access that getItem and
        // getView need.
        mCats = new ArrayList<>(cats);
        mSkipCategoryList = skipCategoryList;
        mAreElementsActive = areElementsActive;
        setColors();
    }

    /**
     * Nothing here notifies the list, so rows already on screen keep their old content until
     * notifyDataSetChanged or another redraw.
     */
    public void updateDataSet(Collection<Category> cats, HashSet<Integer> skipCategoryList, boolean areElementsActive) {
        mCats = new ArrayList<>(cats);
        mSkipCategoryList = skipCategoryList;
        mAreElementsActive = areElementsActive;
        setColors();
    }

    @Override
    public int getCount() {
        return mCats.size();
    }

    @Override
    public Object getItem(int i) {
        return mCats.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list contents change.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; the holder kept as its tag
        // spares the findById lookups on reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.category_filter_listitem, parent, false);
            holder = new ViewHolder();
            holder.checked = ButterKnife.findById(convertView, R.id.cat_filter_checked);
            holder.filterName = ButterKnife.findById(convertView, R.id.cat_filter_name);
            holder.icon = ButterKnife.findById(convertView, R.id.cat_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Category cat = mCats.get(position);
        // Checked means not skipped, so an empty skip set shows every category checked.
        if (!mSkipCategoryList.contains(cat.getServerId())) {
            holder.checked.setImageResource(R.mipmap.ic_checked);
        } else {
            holder.checked.setImageResource(R.mipmap.ic_unchecked);
        }
        // With the active colour set to TRANSPARENT, the tint leaves the images unchanged;
        // inactive lists tint the check mark and icon with the inactive text colour.
        holder.checked.setColorFilter(mColorFilter);
        holder.filterName.setTextColor(mTextColor);
        holder.filterName.setText(cat.getName());
        holder.icon.setColorFilter(mColorFilter);
        holder.icon.setImageResource(Settings.getResourceToCategoryId(cat.getServerId()));
        return convertView;
    }

    private static class ViewHolder {
        ImageView checked;
        TextView filterName;
        ImageView icon;
    }

    /**
     * Must run after mAreElementsActive is assigned, since both colours are picked from it.
     */
    private void setColors() {
        mTextColor = mAreElementsActive ? mContext.getResources().getColor(R.color.content_text_secondary) : mContext.getResources().getColor(R.color.content_text_inactive);
        mColorFilter = mAreElementsActive ? Color.TRANSPARENT : mContext.getResources().getColor(R.color.content_text_inactive);
    }

}
