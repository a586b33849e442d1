/*
 * Keeps alarm ids and their trigger times in one SQLite table behind synchronized insert, delete
 * and lookup calls that all share one writable connection. The constructor opens that connection
 * once through the inner helper, which creates the table the first time the database file is made.
 * If opening fails, the connection stays null, and every method logs and returns an empty, zero or
 * false result without touching the database. Times are stored as decimal text, and the read
 * methods return only ids. After close(), the isOpen guards turn further calls into logged no-ops.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class AlarmDatabase {

    private static final String TAG = "AlarmDatabase";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "alarm.db";
    private static final String ALARM_TABLE_NAME = "alarm";
    static final String ALARM_ID_COL = "_id";
    static final String ALARM_TIME_COL = "time";

    /**
     * Projection shared by both queries; the id is column index 0, which queryAllAlarm and
     * isAlarmed read with getInt(0).
     */
    private static final String[] ALARM_COLUMNS = {
            ALARM_ID_COL,
            ALARM_TIME_COL
    };


    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // Any failure to open is logged and swallowed, so the caller receives null instead of
            // an exception.
            SQLiteDatabase db = null;
            try {
                db = super.getWritableDatabase();
                db.setLockingEnabled(false);
            } catch (Exception ex) {
                Log.i(TAG, "Could not open the database : " + ex.getMessage());
                ex.printStackTrace();
            }
            return db;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion != DATABASE_VERSION) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                // On this path the table is dropped and rebuilt, so all stored alarms are lost.
                db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE_NAME);
                createAllTables(db);
            }
        }

        private void createAllTables(SQLiteDatabase db) {
            // INTEGER PRIMARY KEY makes _id the SQLite rowid, so each alarm id can appear at most
            // once.
            db.execSQL("CREATE TABLE " + ALARM_TABLE_NAME + "(" +
                    ALARM_ID_COL + " INTEGER PRIMARY KEY, " +
                    ALARM_TIME_COL + " TEXT)");
        }
    }


    private DatabaseHelper mDatabaseHelper;

    /**
     * Opened once in the constructor and reused by every method; null if the helper could not open
     * the database.
     */
    private SQLiteDatabase mDb = null;

    public AlarmDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public synchronized void close()
    {
        mDatabaseHelper.close();
    }

    public synchronized boolean insertAlarm(int id, long time)
    {
        return insertAlarm(id, time, true);
    }

    /**
     * With overwrite true, an existing row for the id is replaced. With overwrite false, inserting
     * an id that already exists breaks the primary key, executeInsert throws, the catch logs it,
     * and the method returns false with the old row kept.
     */
    public synchronized boolean insertAlarm(int id, long time, boolean overwrite) {

        boolean isSuccess = false;

        if (mDb!=null && mDb.isOpen()) {
            // The delete and the insert share one transaction, so a failed insert also undoes the
            // delete.
            mDb.beginTransaction();

            SQLiteStatement deleteStatement = null;
            SQLiteStatement insertStatement = null;
            try {

                if(overwrite) {
                    // delete previous if exists
                    deleteStatement = mDb.compileStatement("delete from " + ALARM_TABLE_NAME + " where " + ALARM_ID_COL + "=?;");
                    deleteStatement.bindLong(1, id);
                    deleteStatement.execute();
                }

                // insert the record
                insertStatement = mDb.compileStatement("insert into " + ALARM_TABLE_NAME + " values (?,?);");
                insertStatement.bindLong(1, id);
                // The time is stored as text, so 1500 is written as the string "1500".
                insertStatement.bindString(2, "" + time);
                insertStatement.executeInsert();

                // Reached only when every statement succeeded; without this mark, endTransaction
                // rolls the work back.
                mDb.setTransactionSuccessful();
                isSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (deleteStatement != null) {
                    deleteStatement.close();
                }
                if (insertStatement != null) {
                    insertStatement.close();
                }
                // Runs even after an exception, committing only if the transaction was marked
                // successful.
                mDb.endTransaction();
            }
        }
        else
        {
            Log.i(TAG, "Database not opened!!!");
        }

        return isSuccess;
    }

    /**
     * Returns the number of rows removed: 1 if the id existed, otherwise 0. It also returns 0 when
     * the database is not open.
     */
    public synchronized int deleteAlarm(int id) {
        int res = 0;
        if (mDb!=null && mDb.isOpen()) {
            res = mDb.delete(ALARM_TABLE_NAME, ALARM_ID_COL + "=?", new String[] {""+id});
        }
        else
        {
            Log.i(TAG, "Database not opened!!!");
        }
        return res;
    }

    public synchronized void deleteAllAlarm() {
        if (mDb!=null && mDb.isOpen()) {
            mDb.delete(ALARM_TABLE_NAME, null, null);
        }
        else
        {
            Log.i(TAG, "Database not opened!!!");
        }
    }

    public synchronized int[] queryAllAlarm() {
        if (mDb!=null && mDb.isOpen()) {
            Cursor cursor = mDb.query(ALARM_TABLE_NAME, ALARM_COLUMNS, null, null, null, null, null, null);

            if (cursor == null) {
                return new int[]{};
            }

            List<Integer> res = new LinkedList<>();

            try {
                // An empty table leaves the list empty, giving a zero-length array.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    res.add(id);
                }
            } finally {
                cursor.close();
            }

            int len = res.size();
            int[] ids = new int[len];

            // Copies the boxed list into a primitive int[] for the caller, in cursor order.
            for(int i =0 ; i<len; i++) {
                ids[i] = res.get(i);
            }

            return ids;
        }
        else
        {
            Log.i(TAG, "Database not opened!!!");
            return new int[]{};
        }
    }

    public synchronized boolean isAlarmed(int id) {

        if (mDb!=null && mDb.isOpen()) {

            Cursor cursor = mDb.query(ALARM_TABLE_NAME, ALARM_COLUMNS,
                    ALARM_ID_COL + "=?", new String[] {""+id},
                    null, null, null, null);

            if (cursor == null) {
                return false;
            }

            boolean res = false;
            try {
                if (cursor.moveToNext()) {
                    int rowId = cursor.getInt(0);
                    // The first matching row decides the answer; no row leaves res false.
                    res = (id == rowId);
                }
            } finally {
                cursor.close();
            }

            return res;
        }
        else
        {
            Log.i(TAG, "Database not opened!!!");
            return false;
        }
    }


}
