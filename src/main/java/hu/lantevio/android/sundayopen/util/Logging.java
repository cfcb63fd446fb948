/*
 * Records user events in a local client log table and uploads them in batches. Each logging helper
 * ends in log, which starts a LogDeployer. That task builds a JSON snapshot of device state and a
 * JSON copy of the event params, then stores both with the event name through ClientLogsDAO.
 * uploadIfNecessary starts a LogUploadQuery when its conditions hold, and successfulUpload clears
 * the table and stamps the time that the interval check reads. That time lives in private
 * SharedPreferences named after this class, and the single enum instance keeps the last upload
 * task.
 */
package hu.lantevio.android.sundayopen.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import hu.lantevio.android.restservice.restapi.ApiAsyncTask;
import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.queries.LogUploadQuery;
import hu.lantevio.android.sundayopen.service.FilterProvider;
import hu.lantevio.android.sundayopen.service.LocationService;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.ClientLogsDAO;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum Logging {
	/**
	 * Single enum constant, so the upload tracking in mUpload is shared across the process.
	 */
	INSTANCE;

	/** The last upload started, so a new one waits until it is no longer running. */
	private LogUploadQuery mUpload;

	/**
	 * A null context does nothing. With no stored time, the default of 0 makes the interval test
	 * pass, so the first eligible call uploads.
	 */
	public void uploadIfNecessary( Context context ) {
		if( context != null ) {
			SharedPreferences pref = context.getSharedPreferences( 
					Logging.class.getName(), 
					Context.MODE_PRIVATE 
			);
			long lastUpload = pref.getLong( LAST_UPLOAD, 0 );
			int uploadInterval = context.getResources()
			        .getInteger( R.integer.log_upload_frequency );
			// An upload needs the interval to have passed, no earlier upload to be running, Wi-Fi to
			// be connected and rows to be pending. The interval counts as milliseconds because it is
			// added to a millisecond timestamp.
			if( 
				( (lastUpload + uploadInterval) < System.currentTimeMillis() )
				&& ( mUpload == null || mUpload.getStatus() != AsyncTask.Status.RUNNING )
				&& Util.isWifiConnected( context )
				&& ClientLogsDAO.getInstance( context ).hasDataToUpload()
			) {
				LogUploadQuery logUpload = new LogUploadQuery( context );
				// Only successfulUpload records the time. Until that runs, every call that meets
				// the conditions after the running upload ends starts another upload.
				logUpload.exec();
				mUpload = logUpload;
			}
		}
	}
	
	/**
	 * Clears the uploaded local logs, then stores the upload time. Unlike the other entry points, a null
	 * context is not checked here.
	 */
	public void successfulUpload( Context context ) {
		ClientLogsDAO.getInstance( context ).clearLogs();
		context.getSharedPreferences( Logging.class.getName(), Context.MODE_PRIVATE )
		    .edit()
			.putLong( LAST_UPLOAD, System.currentTimeMillis() )
			.apply();
	}
	
	/**
	 * Returns null for a null context. Otherwise it returns the ids of the categories
	 * FilterProvider reports as active among all categories ShopProvider currently holds.
	 */
	private LogFilterParams getLogFilterParams( Context context ) {
        LogFilterParams params = null;
        if( context != null ) {
            Map<String, Category> allCats = ShopProvider.getInstance().getCategories();
            Collection<Integer> activeCats = FilterProvider.
                    getInstance().getActiveCategories( context, allCats );
            params = new LogFilterParams( activeCats );
        }
	    return params;
	}
	
	/**
	 * Attaches the active categories whichever way the filter is switched.
	 */
	public void logNowOpened( Activity activity, boolean isOpenedNowFilter ) {
	    if( activity != null ) {
	        Type type = ( isOpenedNowFilter )
	                ? Type.NOW_OPENED_ENABLED
                    : Type.NOW_OPENED_DISABLED;
            LogFilterParams fp = getLogFilterParams( activity );
            log( activity, type, fp );   
	    }
	}

    /**
     * The bare Integer is the params, so Gson writes it as a plain number: 5 becomes 5.
     */
    public void logRange( Activity activity, int rangeInKm ) {
        if( activity != null ) {
            log( activity, Type.RANGE_CHANGE, rangeInKm );
        }
    }

	public void logCategoryClick( Activity activity, boolean isShortClick ) {
	    if( activity != null ) {
	        LogFilterParams fp = getLogFilterParams( activity );
	        log( activity, 
	                ( isShortClick ) 
	                    ? Type.FILTER_CAT_CLICK 
                        : Type.FILTER_CAT_LONGCLICK,
                fp );
	    }
	}
    
    /**
     * No filter params here; Gson writes a null params object as the JSON text null.
     */
    public void logCategoryInactiveClick( Activity activity, boolean isShortClick ) {
        if( activity != null ) {
            log( activity, 
                    ( isShortClick ) 
                        ? Type.FILTER_CAT_INACTIVE_CLICK 
                        : Type.FILTER_CAT_INACTIVE_LONGCLICK,
                    null );
        }
    }
	
	/**
	 * Attaches filter params only when the filter is turned on; turning it off logs null params.
	 */
	public void logFilterToggle( Activity activity, boolean isFilterOn ) {
	    if( activity != null ) {
            Type type = ( isFilterOn )
                    ? Type.FILTER_ENABLED
                    : Type.FILTER_DISABLED;
            LogFilterParams fp = null;
            if( isFilterOn ) {
                fp = getLogFilterParams( activity );
            }
            log( activity, type , fp );
        }
	}
	
	/**
	 * Common sink for every helper above; any Gson-serializable object, or null, works as params.
	 * A null activity is ignored.
	 */
	public void log( Activity activity, Type event, Object params ) {
		if( activity != null ) {
			new LogDeployer( activity, event, params ).exec();
		}
	}
	
    /**
     * Copies the ids into a new list, so later changes to the source collection do not alter the
     * logged ids; the collection must not be null. Written to JSON as category_ids.
     */
    public static final class LogFilterParams {
        @SerializedName( "category_ids" )
        public final List<Integer> categoryIds;
        public LogFilterParams(Collection<Integer> categoryIds) {
            this.categoryIds = new LinkedList<Integer>( categoryIds );
        }
    }
    
    /**
     * Search text payload, written to JSON under search_text.
     */
    public static final class LogSearchParams {
        @SerializedName( "search_text" )
        public final String searchText;
        public LogSearchParams(String searchText) {
            this.searchText = searchText;
        }
    }

	/**
	 * Shape of one stored log entry, with extraParams named extra_params in JSON.
	 */
	public static final class LogItem {
		public final String event;
		public final String date;
		public final String params;
		@SerializedName( "extra_params" )
		public final String extraParams;

		public LogItem( String event, String date, String params, String extraParams ) {
			this.event = event;
			this.date = date;
			this.params = params;
			this.extraParams = extraParams;
		}
		
		@Override
		public String toString() {
			return "LogItem{" +
					"event='" + event + "'" +
					", date='" + date + "'" +
					", params='" + params + "'" +
					", extraParams='" + extraParams + "'" +
					"}";
		}
	}

	/**
	 * Device snapshot stored with every event under short JSON keys, e.g.
	 * {"land":false,"wifi_on":true,"3g_on":false,"loc_on":true,"gps_on":false}.
	 */
	public static final class DefaultParams {
		@SerializedName( "land" )
		public final boolean isLandscape;
		@SerializedName( "wifi_on" )
		public final boolean isWifiOn;
		@SerializedName( "3g_on" )
		public final boolean is3GOn;
		@SerializedName( "loc_on" )
		public final boolean isLocOn;
		@SerializedName( "gps_on" )
		public final boolean isGPSOn;

		public DefaultParams( 
				boolean isLandscape, 
				boolean isWifiOn, 
				boolean is3GOn, 
				boolean isLocOn, 
				boolean isGPSOn 
		) {
		    this.isLandscape = isLandscape;
			this.isWifiOn = isWifiOn;
			this.is3GOn = is3GOn;
			this.isLocOn = isLocOn;
			this.isGPSOn = isGPSOn;
		}
	}

	/**
	 * Upload response holding only result_code.
	 */
	public static final class LogResult {
		@SerializedName( "result_code" )
		public final int resultCode;

		public LogResult( int resultCode ) {
			this.resultCode = resultCode;
		}
	}

    /**
     * Background task that writes one log row. It reads the device flags when the task runs, not
     * when the event was logged, and keeps a reference to the Activity until it finishes.
     */
    private class LogDeployer extends ApiAsyncTask<Void, Void, Void> {
        private Activity mActivity;
        private Type mType;
        private Object mParams;

        private LogDeployer( Activity activity, Type type, Object params ) {
            mActivity = activity;
            mType = type;
            mParams = params;
        }

        @Override
        protected Void doInBackground( Void... params ) {
            if( mActivity != null ) {
            	// Gson turns null params into the text null, so every row gets a params string.
            	String logParams = GsonInstance.get().toJson( mParams );
		        DefaultParams defParams = new DefaultParams( 
		        		Util.isLandscape( mActivity ),
		        		Util.isWifiConnected( mActivity ),
		        		Util.is3gConnected( mActivity ),
		        		LocationService.getInstance().isLocationServiceEnabled( mActivity ),
						LocationService.getInstance().isGpsTurnedOn()
				);
            	String defaultParams = GsonInstance.get().toJson( defParams );
                // An enum's toString gives its constant name, e.g. RANGE_CHANGE, which becomes the
                // stored event name; the device snapshot and the event params follow in that
                // order.
                ClientLogsDAO.getInstance( mActivity ).
                        put( mType.toString(), defaultParams, logParams );
            }
            return null;
        }
    }

	/**
	 * SharedPreferences key for the last successful upload time, in milliseconds.
	 */
	private static final String LAST_UPLOAD = "last_upload";

	/**
	 * Names are stored through toString, so renaming a constant changes the event name written to
	 * the log table.
	 */
	public enum Type {
		MAIN_ACTIVITY_RESUMED,
        MAIN_ACTIVITY_PAUSED,
        FORM_ACTIVITY_RESUMED,
        FORM_ACTIVITY_PAUSED,
		FORM_TIME_COPY_PRESSED,
		MY_LOCATION_PRESSED,
		NAVIGATE_PRESSED,
		MANUAL_REFRESH,
		SHOW_INFO_PRESSED,
		CLICK_ON_MARKER,
        CLICK_ON_CLUSTER,
        PLACE_MY_MARKER,
        PAN_TO_SHOP,
		CLICK_ON_LIST_ITEM,
		LONG_CLICK_ON_LIST_ITEM,
		CLICK_ON_SEARCH,
		SEARCH_PERFORMED,
		VIEW_LISTVIEW,
		VIEW_MAPVIEW,
		FILTER_ENABLED,
		FILTER_DISABLED,
		NOW_OPENED_ENABLED,
		NOW_OPENED_DISABLED,
		FILTER_CAT_CLICK,
		FILTER_CAT_LONGCLICK,
		FILTER_CAT_INACTIVE_CLICK,
		FILTER_CAT_INACTIVE_LONGCLICK,
		RANGE_CHANGE
	}
	
}
