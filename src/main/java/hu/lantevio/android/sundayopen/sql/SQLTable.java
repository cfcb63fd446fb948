/*
 * Each table DAO gives SQLHelper its schema and index SQL, its names, and a per-version upgrade
 * step.
 */
package hu.lantevio.android.sundayopen.sql;

import java.util.List;

public interface SQLTable {
    void upgradeStep(int step, int oldVersion, int newVersion);
    String getTableCreate();
    List<String> getIndexesCreate();
    String getTableName();
    List<String> getIndexesName();
}
