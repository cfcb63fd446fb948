/*
 * Shows a form for creating or editing a shop: name, address, category, and opening hours for each
 * day. The host activity must implement both IShopFormActivity and IToolbarActivity. The setters
 * (setEditShop, setShopLocation, setGeocodeResult, injectOpenHourSettings) take effect only if
 * they are called before the view is built or resumed. Done runs validateForm and then
 * collectShopDataAndSend, which builds a Shop and passes it to the host's postShop. Both buttons
 * stay disabled until a local SHOP_QUERY_DONE broadcast arrives, and onPause hands the current
 * hour state back to the host.
 */
package hu.lantevio.android.sundayopen.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.adapters.ShopFormOpenHourAdapter;
import hu.lantevio.android.sundayopen.beans.IShopFormActivity;
import hu.lantevio.android.sundayopen.beans.IToolbarActivity;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.queries.ShopPostQuery;
import hu.lantevio.android.sundayopen.service.ReverseGeocoder;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.extension.LinearListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ShopFormFragment extends Fragment {

	/**
	 * Filled by ButterKnife.bind in onCreateView, so these fields are null before the view exists.
	 */
	@Bind(R.id.form_scroll) ScrollView mForm;
	@Bind(R.id.shop_name) EditText mShopName;
	@Bind(R.id.shop_address) TextView mShopAddress;
	@Bind(R.id.category_spinner) Spinner mCategorySpinner;
	@Bind(R.id.button_negative) Button mNegative;
    @Bind(R.id.button_positive) Button mPositive;
    
	/**
	 * When it has a city, it overrides the stored address shown in onResume.
	 */
	private ReverseGeocoder.GeocodeResult mGeoResult;
	private IToolbarActivity mTitleActivity;
	private IShopFormActivity mFormActivity;
	private LocalListener mListener;
	private Activity mActivity;

	private ShopFormOpenHourAdapter mAdapter = null;
	/**
	 * Shared with mAdapter. validateForm replaces it with the adapter's state, and
	 * collectShopDataAndSend reads states and openings from it by day index.
	 */
	private OpenHourSettings mOpenHourSettings = null;
	private Shop mShopToEdit;
	/**
	 * Must be non-null for validateForm to pass, because collectShopDataAndSend reads its latitude
	 * and longitude.
	 */
	private LatLng mShopPosition = null;
	
	public ShopFormFragment() {
	}

    public static ShopFormFragment newInstance() {
        return new ShopFormFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One receiver per fragment instance. It is registered in onResume and unregistered in
		// onPause.
		mListener = new LocalListener();
	}

    @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
		// Both casts throw ClassCastException if the host is missing either interface.
		mFormActivity = (IShopFormActivity)activity;
		mTitleActivity = (IToolbarActivity)activity;
		mActivity = activity;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_form, container, false);
        ButterKnife.bind(this, rootView);
        
        // Returning false hides the keyboard while still letting the scroll view, and the spinner
        // below, handle the touch.
        mForm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if(mActivity != null) {
					Util.hideSoftKeyboard(mActivity, mShopName);
				}
				return false;
			}
		});
		mCategorySpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if(mActivity != null) {
					Util.hideSoftKeyboard(mActivity, mShopName);
				}
				return false;
			}
		});
        
        LinearListView list = ButterKnife.findById(rootView, R.id.open_hour_list);
        
        mNegative.setText(R.string.back);
		mPositive.setText(R.string.done);
		
		mNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFormActivity.stepBack(IShopFormActivity.StepBack.TO_MAP);
			}
		});
		
		mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                	collectShopDataAndSend();
                }
            }
        });
		
		// If there are no categories, the spinner is left without an adapter.
		Map<String, Category> categories = ShopProvider.getInstance().getCategories();
        if(categories != null) {        	
        	mCategorySpinner.setAdapter(new CustomArrayAdapter(categories.values()));
        }

        String[] days = Util.getDaysArray(getActivity());
        
        // Must run before the adapter is created, because it creates mOpenHourSettings when none
        // was injected and the adapter receives that object.
        initByEditShop(categories, days.length);
        
        mAdapter = new ShopFormOpenHourAdapter(getActivity(), days, mOpenHourSettings);
        list.setAdapter(mAdapter);
        
        return rootView;
    }

	/**
	 * Settings injected or kept from an earlier view are left as they are; otherwise every day
	 * starts as NO_DATA and the edited shop's opening hours are applied by position, where a null
	 * entry leaves that day as it was.
	 */
	private void initByEditShop(Map<String, Category> categories, int weekLength) {
		// When settings already exist (injected or from an earlier view), the edited shop's hours
		// must not overwrite the user's changes.
		boolean freshSettings = mOpenHourSettings == null;
		if(freshSettings) {
			mOpenHourSettings = new OpenHourSettings(getActivity(), weekLength, null);
		}
		if(mShopToEdit != null) {
			// pos is the day index, so the i-th opening hour of the shop fills the i-th day slot.
			int pos = 0;
			for(OpeningHour oh : mShopToEdit.getOpeningHours()) {
				if(oh == null || !freshSettings) {
					// nothing: no hours that day, or the user's hours are kept
				} else {
					if(!oh.isClosed()) {
						// This overload decides CLOSED or HAS_DATA from the hours themselves.
						mOpenHourSettings.setState(pos, oh.getFrom(), oh.getTo());
					} else {
						mOpenHourSettings.setState(pos, OpenHourSettings.State.CLOSED);	
					}
				}
				pos++;
			}
			mShopName.setText(ShopsDAO.getInstance(getActivity()).getShopName(mShopToEdit.getServerId()));
			// Finds the spinner position of the shop's category by walking categories.values() in
			// the same order CustomArrayAdapter copies them. For example, with server ids 3, 7, 9
			// and a shop category of 7, index becomes 1. If categories is null, index stays 0.
			int index = 0;
			if(categories != null) {
				for(Category c : categories.values()) {
					if(c.getServerId() == mShopToEdit.getCategory().getServerId()) {
						break;
					}
					index++;
				}	
			}
			mCategorySpinner.setSelection(index);
		}
	}
    
	@Override
	public void onResume() {
		super.onResume();
		int titleRes = (mShopToEdit != null) ? R.string.editing : R.string.new_shop;
		mTitleActivity.setTitle(getString(titleRes));
		mTitleActivity.setSubtitle(getString(R.string.datas));
		
		IntentFilter filter = new IntentFilter(ShopPostQuery.SHOP_QUERY_DONE);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mListener, filter);
		
		// Geocoder city and street take precedence over the stored address: city "C" with street
		// "S" gives "C, S", city alone gives "C", and with no city the stored address (or "") is
		// kept.
		String shopAddress = "";
		if(mShopToEdit != null) {
			shopAddress = ShopsDAO.getInstance(getActivity()).getShopAddress(mShopToEdit.getServerId());
		}
		if(mGeoResult != null && mGeoResult.city != null) {
			shopAddress = mGeoResult.city;
			if(mGeoResult.street != null) {
				shopAddress += ", " + mGeoResult.street;
			}
		} 
		mShopAddress.setText(shopAddress);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mAdapter != null) {
			// Passes the user's current hours to the host before the fragment goes away.
			mFormActivity.setOpeningsSettings(mAdapter.getFormState());
		}
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mListener);
	}
	
	/**
	 * Two parallel arrays indexed by day. openings start at the default open and close minutes
	 * from resources, and states start as NO_DATA. geoResult rides along so injectOpenHourSettings
	 * can restore the address too.
	 */
	public static class OpenHourSettings {
		public enum State {
			NO_DATA, CLOSED, HAS_DATA
		}
		public final OpeningHour[] openings;
		public final State[] states;
		public ReverseGeocoder.GeocodeResult geoResult;

		private OpenHourSettings(Context context, int size, ReverseGeocoder.GeocodeResult geoResult) {
			int openMin = context.getResources().getInteger(R.integer.default_open_time_in_min);
			int closeMin = context.getResources().getInteger(R.integer.default_close_time_in_min);
			
			openings = new OpeningHour[size];
			for(int i = 0; i < openings.length; i++) {
				openings[i] = new OpeningHour(openMin, closeMin);
			}
			
			states = new State[size];
			Arrays.fill(states, State.NO_DATA);
			
			this.geoResult = geoResult;
		}
		
		/**
		 * Converts the text times with Util.textTimeToInt and stores the given state as is,
		 * without deriving it from the hours.
		 */
		public void setState(int pos, State state, String open, String close) {
			states[pos] = state;
			openings[pos] = new OpeningHour(Util.textTimeToInt(open), Util.textTimeToInt(close));
		}
		
		public void setState(int pos, int open, int close) {
			openings[pos] = new OpeningHour(open, close);
			// A closed OpeningHour gives CLOSED; otherwise HAS_DATA.
			states[pos] = openings[pos].isClosed() ? State.CLOSED : State.HAS_DATA;
		}
		
		/**
		 * Leaves openings[pos] unchanged, so the default or earlier hours stay in place for when
		 * the day is reopened.
		 */
		public void setState(int pos, State state) {
			states[pos] = state;
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: name empty or too long, then
	 * address empty or too long, then at least one open day, then each adapter row, then the shop
	 * position. For example, an empty name marks only the name field, and the address is not
	 * checked.
	 */
	private boolean validateForm() {
		boolean valid = false;

        String shopName, shopAddress;
    	
    	updateOpenHourSettingsObject();
    	
    	shopName = mShopName.getText().toString().trim();
		shopAddress = mShopAddress.getText().toString().trim();

		if(mAdapter != null) {
			mOpenHourSettings = mAdapter.getFormState();	
		}
		
		if(shopName.length() == 0) {
			Util.setError(mShopName, getResources().getString(R.string.empty_field));
			
		} else if(shopName.length() > Settings.MAX_SHOPNAME_LENGTH ) {
			Util.setError(mShopName, String.format(getResources().getString(R.string.too_long_field_max_length_x), Settings.MAX_SHOPNAME_LENGTH));
				
		} else {
			Util.setError(mShopName, null);
			
			if(shopAddress.length() == 0) {
				Util.setError(mShopAddress, getResources().getString(R.string.empty_field));
				
			} else if(shopAddress.length() > Settings.MAX_SHOPADDRESS_LENGTH) {
				Util.setError(mShopAddress, String.format(getResources().getString(R.string.too_long_field_max_length_x), Settings.MAX_SHOPADDRESS_LENGTH));
				
			} else {
				Util.setError(mShopAddress, null);
				
				int i;
				boolean atLeastOneOpened = false;
				// Only HAS_DATA counts; a week of CLOSED and NO_DATA days fails, and the error is
				// shown on the first error text.
				for(i = 0; i < mOpenHourSettings.states.length; i++) {
					if(mOpenHourSettings.states[i] == OpenHourSettings.State.HAS_DATA) {
						atLeastOneOpened = true;
						break;
					}
				}
				if(!atLeastOneOpened) {
					Util.setError(mAdapter.getErrorTexts()[0], getResources().getString(R.string.set_at_least_one_day_openhour));
					mAdapter.getErrorTexts()[0].requestFocus();
					return valid;
				} else {
					Util.setError(mAdapter.getErrorTexts()[0], null);
				}
				
				boolean allGood = true;
				// Stops at the first row whose validate returns false.
				for(i = 0; i < mAdapter.getCount(); i++) {
					allGood = mAdapter.validate(i);
					if(!allGood) {
						break;
					}
				}
				if(allGood) {
					// Position is checked last and reported with a toast, because no form field
					// holds it.
					if(mShopPosition == null) {
						Toast.makeText(getActivity(), R.string.no_position_for_shop, Toast.LENGTH_SHORT).show();
						return valid;
					}
					valid = true;
				}
			}
		}
		
		return valid;
	}

	/**
	 * With no connection, only a toast is shown and the buttons stay enabled. When editing,
	 * mShopToEdit itself is changed in place; a new shop gets id -1.
	 */
	private void collectShopDataAndSend() {
		if(!Util.isConnected(getActivity())) {
			Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
		} else {
			Category category = (Category)mCategorySpinner.getSelectedItem();
			String name = mShopName.getText().toString().trim();
			String address = mShopAddress.getText().toString().trim();
			final Shop shop;
			if(mShopToEdit != null) {
				shop = mShopToEdit; 
				shop.setLat((float)mShopPosition.latitude);
				shop.setLng((float)mShopPosition.longitude);
				shop.setName(name);
				shop.setAddress(address);
				shop.setCategory(category);
			} else {
				shop = new Shop(-1, (float)mShopPosition.latitude, (float)mShopPosition.longitude, name, address, category);
			}
			
			OpeningHour[] openings = new OpeningHour[mAdapter.getCount()];
			for(int i = 0; i < mAdapter.getCount(); i++) {
				OpenHourSettings.State state = mOpenHourSettings.states[i];
				// Mirrors initByEditShop: NO_DATA becomes null, CLOSED becomes a closed marker,
				// and HAS_DATA uses the stored hours.
				if(state == OpenHourSettings.State.NO_DATA) {
					openings[i] = null;
				} else if(state == OpenHourSettings.State.CLOSED) {
					openings[i] = OpeningHour.createClosed();
				} else {
					openings[i] = mOpenHourSettings.openings[i];
				}
			}
			shop.setOpeningHours(openings);
			
			// Blocks a second submit until the SHOP_QUERY_DONE broadcast re-enables both buttons.
			mNegative.setEnabled(false);
			mPositive.setEnabled(false);
			
			mFormActivity.postShop(shop);
		}
	}
	
	/**
	 * Copies the category values into a list so that positions match the index found in
	 * initByEditShop; an item's id is its position.
	 */
	private class CustomArrayAdapter extends BaseAdapter {
		private List<Category> list;
		
		public CustomArrayAdapter(Collection<Category> categories) {
			list = new ArrayList<>(categories);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return customView(position, convertView, parent);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return customView(position, convertView, parent);
		}

		/**
		 * Reuses convertView when given, and picks the image by the category's server id through
		 * Settings.
		 */
		public View customView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.category_item, parent, false);
			}

			ImageView img = (ImageView)convertView.findViewById(R.id.category_image);
			img.setImageResource(Settings.getResourceToCategoryId(list.get(position).getServerId()));
			
			TextView txt = (TextView)convertView.findViewById(R.id.category_text);
			txt.setText(list.get(position).getName());

			return convertView;
		}
	}

	private void updateOpenHourSettingsObject() {
		if(mAdapter != null) {
			mOpenHourSettings = mAdapter.getFormState();
		}
	}

	/**
	 * Must be called before onCreateView to be used by initByEditShop. Passing null makes a fresh
	 * default set next time, but keeps the current mGeoResult.
	 */
	public void injectOpenHourSettings(OpenHourSettings openHourSettings) {
		Log.d("lantevio", "INJECT OPEN HOUR SETTINGS");
		this.mOpenHourSettings = openHourSettings;
		if(openHourSettings != null) {
			this.mGeoResult = openHourSettings.geoResult;	
		}
	}

	/**
	 * A non-null shop switches the title, pre-fills the name, category and hours, and makes
	 * collectShopDataAndSend modify this object.
	 */
	public void setEditShop(Shop shopToEdit) {
		this.mShopToEdit = shopToEdit;
	}
	
	public void setShopLocation(LatLng shopPosition) {
		this.mShopPosition = shopPosition;
	}

	private class LocalListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to SHOP_QUERY_DONE, without looking at the result, by re-enabling both
			// buttons.
			if(intent != null && intent.getAction() != null) {
				switch(intent.getAction()) {
					case ShopPostQuery.SHOP_QUERY_DONE: {
						mPositive.setEnabled(true);
						mNegative.setEnabled(true);
						break;
					}
				}
			}	
		}
	}

	/**
	 * Read in onResume to build the address text.
	 */
	public void setGeocodeResult(ReverseGeocoder.GeocodeResult geoResult) {
		mGeoResult = geoResult;
	}
	
}
