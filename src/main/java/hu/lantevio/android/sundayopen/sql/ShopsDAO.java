package hu.lantevio.android.sundayopen.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import hu.lantevio.android.sundayopen.restapi.IDaoInsertListener;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.service.OnProgressChangeListener;
import hu.lantevio.android.sundayopen.util.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopsDAO implements SQLTable {
	private static final String TABLE_SHOPS = "shops";
	private static final String COL_ID = "_id";
	private static final String COL_SERVER_ID = "server_id";
	private static final String COL_LAT = "lat";
	private static final String COL_LNG = "lng";
	private static final String COL_NAME = "name";
	private static final String COL_ADDRESS = "address";
	private static final String COL_VOTEUP = "vote_up";
	private static final String COL_VOTEDOWN = "vote_down";
	private static final String COL_CATEGORY_ID = "category_id";
	private static final String COL_ZIPPED_OPENING = "zipped_opening";
	private static final String COL_VERSION = "version";
	private static final String COL_LAST_MOD = "last_mod";
	private static final String CREATE_INDEX_ON_LAST_MOD = "CREATE INDEX IF NOT EXISTS " + TABLE_SHOPS + "__last_mod__idx ON "+TABLE_SHOPS+"(last_mod);";
	private static final String CREATE_INDEX_ON_SERVER_ID = "CREATE INDEX IF NOT EXISTS " + TABLE_SHOPS + "__server_id__idx ON "+TABLE_SHOPS+"(server_id);";
	private static final String CREATE_INDEX_ON_LATLNG = "CREATE INDEX IF NOT EXISTS " + TABLE_SHOPS + "__lat_lng__idx ON "+TABLE_SHOPS+"(lat,lng)";
	private static final String INDEX_ON_SERVER_ID = TABLE_SHOPS + "__server_id__idx";
	private static final String INDEX_ON_LAST_MOD = TABLE_SHOPS + "__last_mod__idx";
	private static final String INDEX_ON_LATLNG = TABLE_SHOPS + "__lat_lng__idx";

	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_SHOPS +
			"("+COL_ID+" integer primary key autoincrement, "+
			COL_SERVER_ID+" integer NOT NULL UNIQUE, "+
			COL_LAT+" text NOT NULL, "+
			COL_LNG+" text NOT NULL, "+
			COL_NAME+" text NOT NULL, "+ 
			COL_ADDRESS+" text NOT NULL, "+ 
			COL_VOTEUP+" integer NOT NULL, "+
			COL_VOTEDOWN+" integer NOT NULL, "+
			COL_CATEGORY_ID+" integer NOT NULL, "+ 
			COL_ZIPPED_OPENING+" text NOT NULL, "+
			COL_VERSION+" integer, "+
			COL_LAST_MOD+" text, "+
			" FOREIGN KEY ("+COL_CATEGORY_ID+") REFERENCES categories ("+COL_SERVER_ID+")"+");";
					
	private static ShopsDAO instance = null;
	private SQLiteDatabase mDb = null;

	/** A cursorbol index alapjan olvasunk, ezert az oszlopok sorrendje szamit. */
	private String[] queryColumns = {COL_ID, COL_SERVER_ID, COL_LAT, COL_LNG, 
			COL_VOTEUP, COL_VOTEDOWN, COL_CATEGORY_ID, COL_ZIPPED_OPENING, 
			COL_VERSION, COL_LAST_MOD, COL_NAME, COL_ADDRESS};


	private ShopsDAO(Context context) {
		mDb = SQLHelper.getInstance(context).getDatabase();
	}


	/** Privat konstrukor beallitja a DB kezelot */
	private ShopsDAO(SQLiteDatabase db) {
		mDb = db;
	}


	/** A singleton pattern miatt ugyanazt az objektumot fogja mindig visszaadni. */
	public synchronized static ShopsDAO getInstance(SQLiteDatabase db) {
		if(instance == null) {
			instance = new ShopsDAO(db);
		}
		return instance;
	}


	/** Ugyanaz, mint a fenti, csak Context alapjan. */
	public synchronized static ShopsDAO getInstance(Context context) {
		if(instance == null) {
			instance = new ShopsDAO(context);
		}
		return instance;
	}


	/**
	 * Returns the newest last_mod value, or the fixed default when the table is empty. A
	 * descending order on this text column gives the newest value because the timestamp text sorts
	 * in time order. SQLite puts NULLs last in descending order, so a NULL comes back only if
	 * every row has one.
	 */
	public String getLatestShopMod() {
		String latestMod = Settings.DEFAULT_LATEST_UPDATE_TIME;
		String orderBy = COL_LAST_MOD + " DESC";
		Cursor c = mDb.query(TABLE_SHOPS, new String[] {COL_LAST_MOD}, null, 
				null, null, null, orderBy, "1");
		if(c.moveToFirst()) {
			latestMod = c.getString(0);
		}
		c.close();
		return latestMod;
	}


	/** Visszadja a fuggvenybe adott helyiseghez tartozo nev-cim parokat. 
	 * @return Map, kulcsa a helyiseg id-je, erteke a nev-cim par
	 */
	@NonNull
	public HashMap<Integer, Pair<String, String>> getNameAddressPair(Set<Integer> toCollect) {
		// With a threshold of 0, every non-empty set takes the batched path. An empty set takes
		// the full-scan branch, which matches nothing and returns an empty map.
		final int lengthTreshold = 0;
		// At most 500 ids go into one IN list. For example, 1200 ids run as three queries of 500,
		// 500 and 200.
		final int maxIdsPerQuery = 500;
		HashMap<Integer, Pair<String, String>> result = new HashMap<Integer, Pair<String, String>>();
		// A null set returns an empty map, never null.
		if(toCollect != null) {

			if(toCollect.size() > lengthTreshold) {
				
				List<List<Integer>> bunches = new LinkedList<List<Integer>>();
				
				List<Integer> actBunch = new LinkedList<Integer>();
				for (Iterator<Integer> iterator = toCollect.iterator(); iterator.hasNext();) {
					Integer i = iterator.next();
					
					if(actBunch.size() >= maxIdsPerQuery) {
						bunches.add(actBunch);
						actBunch = new LinkedList<Integer>();
					}
					actBunch.add(i);
				}
				if(actBunch.size() > 0) {
					bunches.add(actBunch);
				}
				
				for (Iterator<List<Integer>> iterator = bunches.iterator(); iterator
						.hasNext();) {
					List<Integer> cBunch = iterator.next();
					if(cBunch == null || cBunch.size() == 0) { Log.d("lantevio", "Unwanted log event."); continue; }
					
					String closure = SQLHelper.getInClosure(cBunch);
					String query = "SELECT "+COL_SERVER_ID+", "+COL_NAME+", "+COL_ADDRESS+" FROM "+TABLE_SHOPS +" WHERE "+COL_SERVER_ID+" IN "+closure;
					Cursor c = mDb.rawQuery(query, null);
					c.moveToFirst();
					while(!c.isAfterLast()) {
						int id = c.getInt(0);
						String name = c.getString(1);
						String address = c.getString(2);
						result.put(id, new Pair<String, String>(name, address));
						c.moveToNext();
					}
					c.close();
				}
			} else {
				String query = "SELECT "+COL_SERVER_ID+", "+COL_NAME+", "+COL_ADDRESS+" FROM "+TABLE_SHOPS;
				Cursor c = mDb.rawQuery(query, null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					int id = c.getInt(0);
					if(toCollect.contains(id)) {
						String name = c.getString(1);
						String address = c.getString(2);
						result.put(id, new Pair<String, String>(name, address));
					}
					c.moveToNext();
				}
				c.close();
			}
		}
		return result;
	}


	/**
	 * A teljes adatbazisbol felepiti a map strukturat. Persze ehhez meg kell hivja a kategoria dao-nak hasonlo fv-jet is.
	 * 
	 * @param progressListener Progress listener, melynek az onProgress fv-jet hivja.
	 * @return a beolvasott adatokat tartalmazo objektum
	 */
	public ShopsResult readUpDatabase(OnProgressChangeListener progressListener) {
		long startTime = System.currentTimeMillis();
		long catGetSum = 0, addShopsSum = 0, shopConstructSum = 0, cursorReadSum = 0, moveToNextSum = 0, onProgressSum = 0;
		
		ShopsResult shopsResult = new ShopsResult();
		Map<String, Category> categories = CategoryDAO.getInstance(mDb).getCategories();
		shopsResult.setCategories(categories);
		
		// Values are read by position below, so the index numbers must follow queryColumns. For
		// example, 7 is zipped_opening and 9 is last_mod.
		Cursor c = mDb.query(TABLE_SHOPS, queryColumns, null, null, null, null, null);
		c.moveToFirst();
		int i = 0, count = c.getCount();
		int percent = -1, prevPercent = -1;
		StringBuilder categoryKey = new StringBuilder("id");
		while(!c.isAfterLast()) {
			long start, now;
			start = System.currentTimeMillis();
			int serverId = c.getInt(1);
			// lat and lng are stored as text, and getFloat lets SQLite convert them to a number.
			float lat =  c.getFloat(2);
			float lng = c.getFloat(3);
			int voteUp = c.getInt(4);
			int voteDown = c.getInt(5);
			int categoryId = c.getInt(6);
			int version = c.getInt(8);
			String lastMod = c.getString(9);
			String zippedOpening = c.getString(7); 
			now = System.currentTimeMillis();
			cursorReadSum+=now - start;
			start = System.currentTimeMillis();
			// Cutting back to length 2 keeps the "id" prefix and reuses one buffer. Category 7
			// gives the key "id7". An unknown category gives a null cat.
			categoryKey.setLength(2);
			categoryKey.append(categoryId);
			Category cat = categories.get(categoryKey.toString());
			now = System.currentTimeMillis();
			catGetSum += (now - start);
			
			start = System.currentTimeMillis();
			Shop shop = new Shop(serverId, lat, lng, null, null, voteUp, voteDown, cat, zippedOpening, version, lastMod);
			now = System.currentTimeMillis();
			shopConstructSum += now - start;
			
			start = System.currentTimeMillis();
			shopsResult.addShop(shop);
			now = System.currentTimeMillis();
			addShopsSum += (now - start);
			start = System.currentTimeMillis();
			c.moveToNext();
			now = System.currentTimeMillis();
			moveToNextSum += now - start;
			
			start = System.currentTimeMillis();
			// A row counts toward progress only when a listener exists. The listener is called
			// only when the whole percent goes up, so it gets at most 101 calls. With 250 rows,
			// row 1 reports 0 and row 3 reports 1. An empty table never enters the loop, so there
			// is no division by zero.
			if (progressListener != null) {
				i++;
				percent = (int) (100f * i / count);
				if (percent > prevPercent) {
					prevPercent = percent;
					progressListener.onProgress(percent);
				}
			}
			now = System.currentTimeMillis();
			onProgressSum += now - start;
		}
		c.close();
		return shopsResult;
	}

	/**
	 * A megadott hatarokon beluli helyisegekbol epiti fel a map strukturat. Persze ehhez meg kell hivja a kategoria dao-nak hasonlo fv-jet is.
	 * 
	 * @return a beolvasott adatokat tartalmazo objektum
	 */
	public ShopsResult readUpDatabaseByBounds(LatLngBounds bounds) {
		
		long startTime = System.currentTimeMillis();
		long catGetSum = 0, addShopsSum = 0, shopConstructSum = 0, cursorReadSum = 0, moveToNextSum = 0;
		
		ShopsResult shopsResult = new ShopsResult();

		startTime = System.currentTimeMillis();
		Map<String, Category> categories = CategoryDAO.getInstance(mDb).getCategories();
		shopsResult.setCategories(categories);
		
		// The comparisons are strict, so shops exactly on a boundary line are left out. The text
		// columns and arguments are cast to numbers, so 9.5 lies between 8.5 and 10.5. The
		// argument order must follow the placeholders: north lat, south lat, east lng, west lng.
		String selection = "CAST("+COL_LAT+" AS REAL) < CAST(? AS REAL) AND CAST("+COL_LAT+" AS REAL) > CAST(? AS REAL)"
				+" AND CAST("+COL_LNG+" AS REAL) < CAST(? AS REAL) AND CAST("+COL_LNG+" AS REAL) > CAST(? AS REAL)";
		String[] selectionArgs = {String.valueOf(bounds.northeast.latitude), String.valueOf(bounds.southwest.latitude), 
				String.valueOf(bounds.northeast.longitude), String.valueOf(bounds.southwest.longitude)}; 
		Cursor c = mDb.query(TABLE_SHOPS, queryColumns, selection, selectionArgs, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast()) {
			long start, now;
			start = System.currentTimeMillis();
			int serverId = c.getInt(1);
			// The text columns are parsed here; a value that is not a number throws
			// NumberFormatException.
			float lat = Float.parseFloat(c.getString(2));
			float lng = Float.parseFloat(c.getString(3));
			int voteUp = c.getInt(4);
			int voteDown = c.getInt(5);
			int categoryId = c.getInt(6);
			int version = c.getInt(8);
			String lastMod = c.getString(9);
			String zippedOpening = c.getString(7); 
			now = System.currentTimeMillis();
			cursorReadSum+=now - start;
			start = System.currentTimeMillis();
			Category cat = categories.get("id"+categoryId);
			now = System.currentTimeMillis();
			catGetSum += (now - start);
			
			start = System.currentTimeMillis();
			Shop shop = new Shop(serverId, lat, lng, null, null, voteUp, voteDown, cat, zippedOpening, version, lastMod);
			now = System.currentTimeMillis();
			shopConstructSum += now - start;
			
			start = System.currentTimeMillis();
			shopsResult.addShop(shop);
			now = System.currentTimeMillis();
			addShopsSum += (now - start);
			start = System.currentTimeMillis();
			c.moveToNext();
			now = System.currentTimeMillis();
			moveToNextSum += now - start;
		}
		c.close();
		return shopsResult;
	}
	

	/** Frissiti a kategoriakat, majd a helyisegeket (update, insert vagy delete). */
	public synchronized void updateShops(ShopsResult shopsResult, IDaoInsertListener insertListener) {
		// Categories are written before shops so each shop's category_id can refer to an existing
		// category. That is why modifyShops passes true for every shop.
		if(shopsResult != null) {
			CategoryDAO.getInstance(mDb).updateOrInsertCategories(shopsResult.getCategories());
			modifyShops(shopsResult.getShopsList(), insertListener);
		}
	}


	/** A kert ID-hez tartozo helyiseg nevet adja vissza
	 * @param serverId a helyiseg id-ja az adatbazisban
	 * @return a helyiseg neve, vagy null ha nem talalt ilyen helyiseget */
	public String getShopName(int serverId) {
		return getShopField(serverId, COL_NAME);
	}


	/** A kert ID-hez tartozo helyiseg egy mezojenek erteket adja vissza.
	 * @param serverId a helyiseg id-ja az adatbazisban
	 * @param field a 'kivalaszto', az egyes mezokre utalo konstans
	 * @return a kivalasztott mezo erteke Stringkent, vagy null ha nem talalt ilyen helyiseget
	 * @see ShopsDAO#getShopName(int), ShopsDAO#getShopAddress(int) */
	private String getShopField(int serverId, String field) {
		String fieldValue = null;
		String selectClosure = COL_SERVER_ID+" = ?";
		// server_id is UNIQUE, so at most one row matches.
		Cursor c = mDb.query(TABLE_SHOPS, new String[] {field}, selectClosure, new String[] {String.valueOf(serverId)}, null, null, null);
		c.moveToFirst();
		if(!c.isAfterLast()) {
			fieldValue = c.getString(0);
		}
		c.close();
		return fieldValue;
	}


	/** Visszaadja a helyiseg cimet.
	 * @param serverId a helyiseg id-ja az adatbazisban
	 * @return a cim Stringkent, vagy null ha nem talalt ilyen helyiseget 
	 * @see ShopsDAO#getShopName(int) */
	public String getShopAddress(int serverId) {
		return getShopField(serverId, COL_ADDRESS);
	}


	/** Visszaadja az adatbazis aktualis sorainak szamat.
	 * @return sorok szama*/
	public int getShopsCount() {
		String query = "SELECT COUNT(*) AS cnt FROM "+TABLE_SHOPS;
		Cursor c = mDb.rawQuery(query, null);
		// COUNT(*) always returns exactly one row, even on an empty table.
		c.moveToFirst();
		int cnt = c.getInt(0);
		c.close();
		return cnt;
	}


	/** Update or insert (or delete if the shop is not good). When shops are handled (not single shop), then categories are updated/inserted beforehand,
	 *  so they don't have to be checked for each shop.
	 * @param shop the shop itself
	 * @param areCategoriesHandled whether the category of this shop has already been inserted/updated
	 */
	private synchronized void modifyShop(Shop shop, boolean areCategoriesHandled) {
		// A shop that is not good is deleted instead of stored, so an incoming record can remove a
		// local row.
		if(shop.isGood()) {
			updateOrInsertShop(shop, areCategoriesHandled);
		} else {
			deleteShop(shop);
		}
	}


	/** Single update or insert. It's ready-to-use, but the method modifyShop best suits the application's logic (if multiple shop comes at once)
	 * @param shop - the shop object
	 * @param categoryChecked - whether the category of this shop has already been inserted/updated; if false, it is inserted/updated here
	 */
	public synchronized void updateOrInsertShop(Shop shop, boolean categoryChecked) {
		if(!categoryChecked) { CategoryDAO.getInstance(mDb).updateOrInsertCategory(shop.getCategory()); }
		ContentValues cv = new ContentValues();
		cv.put(COL_LAT, String.valueOf(shop.getLat()));
		cv.put(COL_LNG, String.valueOf(shop.getLng()));
		cv.put(COL_NAME, shop.getName());
		cv.put(COL_ADDRESS, shop.getAddress());
		cv.put(COL_VOTEUP, shop.getVoteUp());
		cv.put(COL_VOTEDOWN, shop.getVoteDown());
		cv.put(COL_CATEGORY_ID, shop.getCategory().getServerId());
		cv.put(COL_VERSION, shop.getVersion());
		cv.put(COL_LAST_MOD, shop.getLastMod());
		cv.put(COL_ZIPPED_OPENING, shop.getOpeningHoursZipped()); 
		String whereClause = COL_SERVER_ID+" = ?";
		String[] whereArgs = {String.valueOf(shop.getServerId())}; 
		// The update tries the existing row first, matched by server_id. server_id is not in cv at
		// this point because it is only the match key here.
		int actualized = mDb.update(TABLE_SHOPS, cv, whereClause, whereArgs);
		if(actualized == 0) {
			// No existing row was updated, so insert it as a new one
			cv.put(COL_SERVER_ID, shop.getServerId());
			mDb.insert(TABLE_SHOPS, null, cv);
		}
	}


	/** Deletes the requested shop from the database. Please note that this gives no feedback for now.
	 */
	public void deleteShop(Shop shop) {
		String whereClause = COL_SERVER_ID+" = ?";
		String[] whereArgs = {String.valueOf(shop.getServerId())};
		// Deleting an id that is not present changes nothing.
		mDb.delete(TABLE_SHOPS, whereClause, whereArgs);
	}


	/** Insert/update/delete all shops at once (per Shop's isGood status), within a single transaction. */
	private void modifyShops(List<Shop> shops, IDaoInsertListener insertListener) {
		if(shops != null && !shops.isEmpty()) {

			// All shops share one transaction. Any exception is logged, skips
			// setTransactionSuccessful, so endTransaction rolls back every change in the batch, and
			// is thrown on to the caller. The category update done beforehand is not part of this
			// transaction.
			mDb.beginTransaction();
			try {
				for(Shop s: shops) {
					modifyShop(s, true);
					// The listener is called once per shop and must not be null when shops is
					// non-empty.
					insertListener.onInsert();
				}
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d("lantevio", "", e);
				throw e;
			} finally {
				mDb.endTransaction();
			}
		}
	}


	@Override
	public void upgradeStep(int step, int oldVersion, int newVersion) {
		switch (step) {
			// At upgrade step 4 every shop row is removed, so the next sync fills the table again.
			// The case then falls through to default, which only breaks.
			case 4:
				mDb.delete(TABLE_SHOPS, null, null);
		
			default:
				break;
		}
		
	}


	@Override
	public String getTableCreate() {
		return TABLE_CREATE;
	}


	@Override
	public List<String> getIndexesCreate() {
		List<String> l = new LinkedList<String>();
		l.add(CREATE_INDEX_ON_LAST_MOD);
		l.add(CREATE_INDEX_ON_SERVER_ID);
		l.add(CREATE_INDEX_ON_LATLNG);
		return l;
	}


	@Override
	public String getTableName() {
		return TABLE_SHOPS;
	}


	@Override
	public List<String> getIndexesName() {
		// The index names follow the same order as getIndexesCreate, and each name must match the
		// one used in its CREATE INDEX statement.
		List<String> l = new LinkedList<String>();
		l.add(INDEX_ON_LAST_MOD);
		l.add(INDEX_ON_SERVER_ID);
		l.add(INDEX_ON_LATLNG);
		return l;
	}
}
