/*
 * Opens the application's SQLite database at version 4 and hands out one shared writable
 * connection, counting getDatabase against closeDatabase calls. A new database gets the category,
 * shop and log tables with their indexes from each SQLTable. An upgrade runs each version between
 * the old and new one on every table in turn, and a downgrade drops and rebuilds all tables.
 * getInClosure formats a collection as an SQL IN list.
 */
package hu.lantevio.android.sundayopen.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sundayopen";
    private static final int DATABASE_VERSION = 4;

    private static SQLHelper instance = null;

    private SQLiteDatabase mDatabase;
    /**
     * Number of current getDatabase holders; the first one opens the connection and the matching
     * final closeDatabase closes it.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    synchronized public static SQLHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLHelper(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Only the first holder opens the database; later holders share the same object. instance
        // is this object, because getInstance must have created it first.
        if(mOpenCounter.incrementAndGet() == 1) {
            mDatabase = instance.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // The connection closes only when every getDatabase call has been matched by a close.
        if(mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAll(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Foreign key enforcement is turned on for every writable connection.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: from version 2 to 4, steps 3 and 4 run in that order. In the DAOs shown here,
        // step 3 creates the log table and step 4 empties the category table.
        for(int i = (oldVersion + 1); i <= newVersion; i++) {
            // The DAOs are built around the db passed here because the helper is still inside
            // getWritableDatabase. Their singletons keep this handle for later Context calls.
            ShopsDAO.getInstance(db).upgradeStep(i, oldVersion, newVersion);
            CategoryDAO.getInstance(db).upgradeStep(i, oldVersion, newVersion);
            ClientLogsDAO.getInstance(db).upgradeStep(i, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade deletes all stored data before recreating the tables.
        dropAll(db);
        onCreate(db);
    }

    private void dropIndex(SQLiteDatabase db, List<String> indexes) {
        if(indexes != null) {
            for(String index : indexes) {
                db.execSQL("DROP INDEX IF EXISTS " + index);
            }
        }
    }

    private void dropAll(SQLiteDatabase db) {
        dropTable(db, ShopsDAO.getInstance(db));
        dropTable(db, CategoryDAO.getInstance(db));
        dropTable(db, ClientLogsDAO.getInstance(db));
    }

    private void createAll(SQLiteDatabase db) {
        createTable(db, CategoryDAO.getInstance(db));
        createTable(db, ShopsDAO.getInstance(db));
        createTable(db, ClientLogsDAO.getInstance(db));
    }

    private void createTable(SQLiteDatabase db, SQLTable sqlTable) {
        db.execSQL(sqlTable.getTableCreate());
        createIndex(db, sqlTable.getIndexesCreate());
    }

    private void dropTable(SQLiteDatabase db, SQLTable sqlTable) {
        db.execSQL("DROP TABLE IF EXISTS " + sqlTable.getTableName());
        dropIndex(db, sqlTable.getIndexesName());
    }

    private void createIndex(SQLiteDatabase db, List<String> indexes) {
        if(indexes != null) {
            for(String index : indexes) {
                db.execSQL(index);
            }
        }
    }

    public static <T> String getInClosure(Collection<T> c) {
        final StringBuilder sb = new StringBuilder();
        // Example: [1, 2, 3] becomes "(1,2,3)", and an empty collection gives "" rather than "()".
        // Elements are written through String.valueOf with no quoting, so the list only works for
        // numeric values.
        if(!c.isEmpty()) {
            int i = 0;
            sb.append("(");
            for(T t : c) {
                if(i != 0) {
                    sb.append(",");
                }
                sb.append(String.valueOf(t));
                i++;
            }
            sb.append(")");
        }
        return sb.toString();
    }
}
