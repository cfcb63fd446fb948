/*
 * Stores categories in SQLite with one row per server id. It reads them back as a map keyed by
 * "id" plus the server id, ordered by the normalized name in the device language. Writes try an
 * update by server id and insert only when no row matched; the bulk write wraps them in one
 * transaction. Whichever getInstance runs first fixes the single instance. SQLHelper uses the
 * database variant during create and upgrade, so later Context calls get that same object. Through
 * SQLTable it supplies its schema and clears the table at upgrade step 4.
 */
package hu.lantevio.android.sundayopen.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CategoryDAO implements SQLTable {
    /**
     * Server id, Hungarian name and English name must each be unique across rows; the normalized
     * columns are used only for ordering.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    CategoryDAO.TABLE_CATEGORY +
                    "(" +
                    CategoryDAO.COL_ID + " integer primary key autoincrement, " +
                    CategoryDAO.COL_SERVER_ID + " integer NOT NULL UNIQUE, " +
                    CategoryDAO.COL_NAME + " text NOT NULL UNIQUE, " +
                    CategoryDAO.COL_NAME_EN + " text NOT NULL UNIQUE, " +
                    CategoryDAO.COL_NORMALIZED_NAME + " text NOT NULL, " +
                    CategoryDAO.COL_NORMALIZED_NAME_EN + " text NOT NULL" +
                    ");";
    /**
     * Created by the first getInstance call of either kind; later calls ignore their argument.
     */
    private static CategoryDAO instance = null;
    private SQLiteDatabase mDb = null;

    /**
     * Goes through SQLHelper.getDatabase, which adds one to that helper's open counter.
     */
    private CategoryDAO(Context context) {
        mDb = SQLHelper.getInstance(context).getDatabase();
    }

    private CategoryDAO(SQLiteDatabase db) {
        mDb = db;
    }

    public static synchronized CategoryDAO getInstance(SQLiteDatabase db) {
        if (instance == null) {
            instance = new CategoryDAO(db);
        }
        return instance;
    }

    public static synchronized CategoryDAO getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryDAO(context);
        }
        return instance;
    }

    public Map<String, Category> getCategories() {
        String orderBy = COL_NORMALIZED_NAME;
        // The Hungarian normalized name is the sort key only when the device language is "hu"; any
        // other language sorts by the English one.
        if(!Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).equals("hu")) {
            orderBy = COL_NORMALIZED_NAME_EN;
        }
        // LinkedHashMap keeps the row order from the ORDER BY.
        Map<String, Category> categories = new LinkedHashMap<>();
        Cursor c = mDb.query(
                TABLE_CATEGORY,
                new String[]{COL_SERVER_ID, COL_NAME, COL_NAME_EN},
                null,
                null,
                null,
                null,
                orderBy
        );
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty map is returned.
        c.moveToFirst();
        while(!c.isAfterLast()) {
            Category category = new Category(c.getInt(0), c.getString(1), c.getString(2));
            // Example: server id 12 is stored under the key "id12".
            categories.put("id" + c.getInt(0), category);
            c.moveToNext();
        }
        c.close();
        return categories;
    }

    public void updateOrInsertCategory(Category category) {
        ContentValues cv = new ContentValues();
        cv.put(COL_NAME, category.getNameHu());
        cv.put(COL_NAME_EN, category.getNameEn());
        // Both normalized columns pass through Util.normalizeString before storage.
        cv.put(COL_NORMALIZED_NAME, Util.normalizeString(category.getNormalized()));
        cv.put(COL_NORMALIZED_NAME_EN, Util.normalizeString(category.getNormalizedEn()));

        // Example: if category 5 is already stored, the update affects one row and nothing is
        // inserted. If it is new, the update affects 0 rows and the insert adds it with server id
        // 5.
        int affected = mDb.update(TABLE_CATEGORY, cv, COL_SERVER_ID + " = ?", new String[]{String.valueOf(category.getServerId())});
        if(affected == 0) {
            // The server id is added only for the insert; the update matches on it and leaves it
            // unchanged.
            cv.put(COL_SERVER_ID, category.getServerId());
            mDb.insert(TABLE_CATEGORY, null, cv);
        }
    }

    public void updateOrInsertCategories(Map<String, Category> categories) {
        // A null or empty map does nothing. Otherwise every category is written in one
        // transaction; any exception rolls it back and goes on to the caller.
        if(categories != null && !categories.isEmpty()) {
            // The rethrow happens before the finally block, and setTransactionSuccessful was never
            // reached, so endTransaction rolls back every category written in this call.
            mDb.beginTransaction();
            try {
                for(Category c : categories.values()) {
                    updateOrInsertCategory(c);
                }
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("lantevio", "", e);
                throw e;
            }
            finally {
                mDb.endTransaction();
            }
        }
    }

    public static final String TABLE_CATEGORY = "categories";
    public static final String COL_SERVER_ID = "server_id";

    private static final String COL_ID = "_id";
    private static final String COL_NAME = "name";
    private static final String COL_NAME_EN = "name_en";
    private static final String COL_NORMALIZED_NAME = "name_norm";
    private static final String COL_NORMALIZED_NAME_EN = "name_norm_en";

    private String[] allColumns = {
            COL_ID,
            COL_SERVER_ID,
            COL_NAME,
            COL_NAME_EN,
            COL_NORMALIZED_NAME,
            COL_NORMALIZED_NAME_EN
    };

    /**
     * At step 4 all category rows are deleted and the table is kept; the next write of categories
     * fills it again.
     */
    @Override
    public void upgradeStep(int step, int oldVersion, int newVersion) {
        if(step == 4) {
            mDb.delete(TABLE_CATEGORY, null, null);
        }
    }

    @Override
    public String getTableCreate() {
        return TABLE_CREATE;
    }

    /**
     * Null means no indexes; SQLHelper skips null lists when it creates or drops them.
     */
    @Override
    public List<String> getIndexesCreate() {
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_CATEGORY;
    }

    @Override
    public List<String> getIndexesName() {
        return null;
    }

}
