/*
 * A queue of client log events in SQLite. put appends a row stamped with the current local time.
 * getLocalLogs returns every row in id order and remembers the highest id it saw, and clearLogs
 * then deletes the rows up to that id. clearLogs must run after getLocalLogs: before any read the
 * mark is 0, and since AUTOINCREMENT ids start at 1 nothing is deleted. hasDataToUpload reports
 * whether any row remains.
 */
package hu.lantevio.android.sundayopen.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import hu.lantevio.android.sundayopen.util.Logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Local queue of client log events, read back in insertion order and cleared up to the last read.
 */
public class ClientLogsDAO implements SQLTable {

    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    ClientLogsDAO.TABLE_LOGS +
                    "(" +
                    ClientLogsDAO.COL_ID + " integer primary key autoincrement, " +
                    ClientLogsDAO.COL_DATE + " text NOT NULL, " +
                    ClientLogsDAO.COL_EVENT + " text NOT NULL, " +
                    ClientLogsDAO.COL_PARAMS + " text NOT NULL," +
                    ClientLogsDAO.COL_EXTRA_PARAMS + " text" +
                    ");";
    /**
     * The US locale keeps the digits in the stamp ASCII whatever the device locale is; the time is
     * in the default time zone.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Created by the first getInstance call of either kind; later calls ignore their argument.
     */
    private static ClientLogsDAO instance = null;
    private SQLiteDatabase mDb = null;
    /** The highest _id the last getLocalLogs read; clearLogs removes no row stored after it. */
    private volatile long mLastReadId = 0;

    private ClientLogsDAO(Context context) {
        mDb = SQLHelper.getInstance(context).getDatabase();
    }

    private ClientLogsDAO(SQLiteDatabase db) {
        Log.d("lantevio", "logs constructor...");
        mDb = db;
    }

    public static synchronized ClientLogsDAO getInstance(SQLiteDatabase db) {
        if (instance == null) {
            instance = new ClientLogsDAO(db);
        }
        return instance;
    }

    public static synchronized ClientLogsDAO getInstance(Context context) {
        if (instance == null) {
            instance = new ClientLogsDAO(context);
        }
        return instance;
    }

    /**
     * extraParams may be null because its column allows it. Event and defaultParams are NOT NULL
     * columns, so a null in either fails the insert and stores no row.
     */
    public void put(String event, String defaultParams, String extraParams) {
        String sqlDate = sDateFormat.format(new Date());
        ContentValues cv = new ContentValues(4);
        cv.put(ClientLogsDAO.COL_DATE, sqlDate);
        cv.put(ClientLogsDAO.COL_EVENT, event);
        cv.put(ClientLogsDAO.COL_PARAMS, defaultParams);
        cv.put(ClientLogsDAO.COL_EXTRA_PARAMS, extraParams);
        mDb.insert(ClientLogsDAO.TABLE_LOGS, null, cv);
    }

    public List<Logging.LogItem> getLocalLogs() {
        List<Logging.LogItem> logs = new ArrayList<>();
        // Ordering by _id returns the rows in insertion order, so the last row read carries the
        // highest id.
        Cursor c = mDb.query(
                ClientLogsDAO.TABLE_LOGS,
                new String[]{
                        ClientLogsDAO.COL_EVENT,
                        ClientLogsDAO.COL_DATE,
                        ClientLogsDAO.COL_PARAMS,
                        ClientLogsDAO.COL_EXTRA_PARAMS,
                        ClientLogsDAO.COL_ID
                },
                null,
                null,
                null,
                null,
                ClientLogsDAO.COL_ID);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Logging.LogItem item = new Logging.LogItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
            logs.add(item);
            // Overwritten on each row, so after the loop it holds the last id; an empty table
            // leaves the previous mark unchanged.
            mLastReadId = c.getLong(4);
            c.moveToNext();
        }
        c.close();
        return logs;
    }

    private int getLogCount() {
        // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even on
        // an empty table.
        Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_LOGS, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public boolean hasDataToUpload() {
        return getLogCount() != 0;
    }

    public void clearLogs() {
        // Removes the rows up to the last one read, so events stored during an upload stay for the
        // next one. AUTOINCREMENT ids keep growing after this.
        mDb.delete(TABLE_LOGS, COL_ID + " <= ?", new String[]{String.valueOf(mLastReadId)});
    }

    private static final String TABLE_LOGS = "client_logs";

    private static final String COL_ID = "_id";

    private static final String COL_DATE = "date";
    private static final String COL_EVENT = "event";
    private static final String COL_PARAMS = "params";
    private static final String COL_EXTRA_PARAMS = "extra_params";

    @Override
    public void upgradeStep(int step, int oldVersion, int newVersion) {
        // Step 3 creates the table for databases that are older than version 3. IF NOT EXISTS
        // keeps this harmless when the table is already there.
        if(step == 3) {
            mDb.execSQL(TABLE_CREATE);
        }
    }

    @Override
    public String getTableCreate() {
        return TABLE_CREATE;
    }

    @Override
    public List<String> getIndexesCreate() {
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_LOGS;
    }

    @Override
    public List<String> getIndexesName() {
        return null;
    }
}
