/*
 * Feeds a RecyclerView with shop rows. setData or addShop fill a private list, and each row is
 * filled from one Shop. The row shows the shop's category icon, name and address with search terms
 * highlighted, today's opening state, stars and vote count. The weekday index and the search terms
 * are both fixed when setData runs, and every later bind reads them. Taps on a row open a dialog,
 * and long presses pan the map, both through the MasterFragment.
 */
package hu.lantevio.android.sundayopen.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.MasterFragment;
import hu.lantevio.android.sundayopen.view.extension.ShopTextView;
import hu.lantevio.android.sundayopen.view.extension.StarDisplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ShopListAdapter extends HolderProviderAdapter<ShopListAdapter.ViewHolder>
{
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		@Bind(R.id.shop_icon) ImageView shopIcon;
		@Bind(R.id.shop_name) ShopTextView name;
		@Bind(R.id.shop_address) ShopTextView address;
		@Bind(R.id.category) TextView category;
		@Bind(R.id.today_opening) TextView todayOpen;
		@Bind(R.id.star_rating) ViewGroup starRating;
		@Bind(R.id.vote_count) View voteCountWrap;
		@Bind(R.id.vote_count_text) TextView voteCountText;

		final View view;
		final ShoplistItemBinding binding;

		public ViewHolder(ShoplistItemBinding binding)
		{
			super(binding.getRoot());
			// This must run before bind uses any @Bind field, or those fields would still be null.
			ButterKnife.bind(this, binding.getRoot());
			view = binding.getRoot();
			this.binding = binding;
        }
	}

	private final Activity mActivity;
	private final MasterFragment mMasterFragment;
	private final LayoutInflater mInflater;
	/**
	 * A new list replaces this one on every setData call, so the caller's collection is never
	 * changed by addShop.
	 */
	private ArrayList<Shop> mShopList;
	/**
	 * Null means no highlighting; otherwise it holds the search text split on single spaces.
	 */
	private List<String> mSearchText;
	private final int mSelectColor;
	/**
	 * Day index used to pick today's OpeningHour entry. It is only recomputed in setData, so it
	 * keeps the old day if no setData call follows midnight.
	 */
	private int mTodayIndex;
	private final View mListView;

	public ShopListAdapter(Activity context, MasterFragment master, View listView)
	{
		mActivity = context;
		mMasterFragment = master;
		mInflater = LayoutInflater.from(context);
		mSelectColor = context.getResources().getColor(R.color.accent_half_alpha);
		mListView = listView;
		setData(null, null);
	}

	public void setData(Collection<Shop> shops, String searchText)
	{
		ShopTextView.clearCache();
		if (shops == null)
		{
			mShopList = new ArrayList<Shop>();
		}
		else
		{
			mShopList = new ArrayList<>(shops);
		}
		// Calendar counts Sunday as 1 and Monday as 2, so Monday gives (2+5)%7 = 0 and Sunday
		// gives (1+5)%7 = 6.
		mTodayIndex = (Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0 ... Sunday = 6
		if ((searchText == null) || (searchText.trim().length() == 0))
		{
			mSearchText = null;
		}
		else
		{
			mSearchText = Arrays.asList(searchText.split(" "));
		}
	}

	public void setData(String searchText)
	{
		// The null collection empties the shop list, so shops must be added again with addShop
		// after this call.
		setData(null, searchText);
	}

	public void addShop(Shop shop)
	{
		// No change notification is sent here, so the caller has to refresh the view.
		mShopList.add(shop);
	}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(ShoplistItemBinding.inflate(mInflater, parent, false));
    }

	@Override
	public long getItemId(int position)
	{
		// The id is the position itself, so after the list is replaced the same id can belong to a
		// different shop.
		return position;
	}

    @Override
    public int getItemCount()
	{
        return mShopList.size();
    }

	@Override
    public void onViewHolderBind(ViewHolder holder, int position)
	{
		Shop shop = mShopList.get(position);
		holder.binding.setShop(shop);
		holder.binding.setAct(mActivity);
		holder.binding.executePendingBindings();
		// The icon is chosen by the category's server id, so a shop must have a category or this
		// line throws.
		int shopImgRes = Settings.getResourceToCategoryId(shop.getCategory().getServerId());
		holder.shopIcon.setImageResource(shopImgRes);
		ShopTextView.SetTextListener nameListener = null;
		ShopTextView.SetTextListener addressListener = null;
		// The highlighting listeners exist only while search terms are set. Otherwise null is
		// passed, so rows reused after a search get no highlighting.
		if ((mSearchText != null) && (!mSearchText.isEmpty()))
		{
			nameListener = new ShopTextView.SetTextListener()
			{
				@Override
				public void onSetText(TextView textView)
				{
					colorizeSearch(textView, Util.normalizeString(textView.getText().toString()));
				}
			};

			addressListener = new ShopTextView.SetTextListener()
			{
				@Override
				public void onSetText(TextView textView)
				{
					colorizeSearch(textView, Util.normalizeString(textView.getText().toString()));
				}
			};
		}
		holder.name.setData(Shop.FieldType.NAME, shop.getServerId(), nameListener);
		holder.address.setData(Shop.FieldType.ADDRESS, shop.getServerId(),addressListener);
		holder.category.setText(shop.getCategory().getName());
		final Calendar calendar = Calendar.getInstance();
		// Minutes since midnight, for example 14:30 gives 14*60+30 = 870.
		int currentMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		final OpeningHour.State openState = OpeningHour.getOpenStatus(shop.getOpeningHours(), mTodayIndex, currentMin);
		String shell = mActivity.getString(R.string.open_hours_x);
		String core;
		if (openState == OpeningHour.State.CLOSED)
		{
			core = mActivity.getString(R.string.closed);
			holder.shopIcon.setColorFilter(mActivity.getResources().getColor(R.color.closed_color));
		}
		else if (openState == OpeningHour.State.OPENED)
		{
			// The state is OPENED only here, and today's hour pair is formatted from the same day
			// index the state check used.
			core = Util.formatOpenHourPair(mActivity, shop.getOpeningHours()[mTodayIndex]);
			holder.shopIcon.setColorFilter(mActivity.getResources().getColor(R.color.company_light));
		}
		else
		{
			core = mActivity.getString(R.string.no_data);
			holder.shopIcon.setColorFilter(mActivity.getResources().getColor(R.color.content_text_secondary));
		}
		// The open-hours text, the no-data text or the closed text is put into the open_hours_x
		// format.
		holder.todayOpen.setText(String.format(shell, core));
		// The listener captures the state from bind time, so the toast shows that state even if
		// the time has moved on since.
		holder.shopIcon.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (openState == OpeningHour.State.CLOSED) {
						Util.toastShort(mActivity, R.string.shop_is_closed, mListView);
					} else if (openState == OpeningHour.State.OPENED) {
						Util.toastShort(mActivity, R.string.shop_is_opened, mListView);
					} else if (openState == OpeningHour.State.NO_DATA) {
						Util.toastLong(mActivity, R.string.shop_is_wether_closed_or_not, mListView);
					}
				}
			});
		StarDisplayer starDisplayer = new StarDisplayer(mActivity, holder.starRating, R.layout.star_item_layout, shop.getVoteUp(), shop.getVoteDown());
		starDisplayer.addStars();
		// If a shop has no votes, the count is hidden. GONE is used rather than INVISIBLE so the
		// row takes up no space for it.
		if (shop.getVoteUp() + shop.getVoteDown() == 0)
		{
			holder.voteCountWrap.setVisibility(View.GONE);
		}
		else
		{
			holder.voteCountWrap.setVisibility(View.VISIBLE);
			holder.voteCountText.setText(String.valueOf(shop.getVoteUp() + shop.getVoteDown()));
		}
		// Both listeners are set again on every bind, so a recycled row never keeps the previous
		// shop.
		addLongClickListener(holder.view, shop);
		addClickListener(holder.view, shop);
	}

	private void colorizeSearch(TextView textView, String normalizedString)
	{
		// Each term's index is found in the normalized text, but the span is placed on the shown
		// text. This assumes normalization keeps character positions.
		if ((normalizedString == null) || (mSearchText == null) || (mSearchText.isEmpty())) return;
		SpannableStringBuilder build = new SpannableStringBuilder(textView.getText());
		// Only the first match of each term is highlighted. Spans build up in one builder, so the
		// text set last carries every match found so far.
		for (String searchStr : mSearchText)
		{
			int locIndex = normalizedString.indexOf(searchStr);
			if (locIndex == -1) continue;
			// If a span would run past the shown text, the method returns. Terms later in the list
			// are then not highlighted.
			if ((locIndex + searchStr.length()) > textView.getText().length()) return;
			build.setSpan(new BackgroundColorSpan(mSelectColor), locIndex, locIndex + searchStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(build);
		}
	}

	private void addClickListener(View view, final Shop shop)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mMasterFragment.displayDialog(shop, MasterFragment.DialogSource.LIST);
			}
		});
	}

	private void addLongClickListener(View v, final Shop shop)
	{
		v.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// The event is logged before the map pans to the shop.
				Logging.INSTANCE.log(mActivity, Logging.Type.LONG_CLICK_ON_LIST_ITEM, null);
				mMasterFragment.panToShopOnMap(shop);
				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				return true;
			}
		});
	}
}
