/*
 * Wraps the app's SQLite database, callblocker.db, behind raw SQL helpers. Callers must call
 * open() first. Until then `database` is null, so the query methods return empty lists and execute
 * does nothing. Query results come back as flat string lists, with the row's columns placed one
 * after another. The inner DatabaseHelper creates the user_black_list and log tables the first
 * time the file is opened.
 */
package com.prirolor.callblocker.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseManager {

    private final Context context;
    private final Cursor cursor = null;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Returns two entries per row, hits then dates. For example, two rows give [h1, d1, h2, d2],
     * so callers must read the list in steps of two.
     */
    public ArrayList<String> queryHitStats(String query, Boolean oneShot) {

        String hits, dates;
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = null;

        if (database != null) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                hits = cursor.getString(cursor.getColumnIndex("hits"));
                dates = cursor.getString(cursor.getColumnIndex("dates"));
                list.add(hits);
                list.add(dates);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Collects one named column from every row. The column name must appear in the query's result,
     * or getColumnIndex won't find it.
     */
    public ArrayList<String> queryColumn(String query, String tag) {

        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = null;

        if (database != null) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(cursor.getColumnIndex(tag)));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Closes the helper before the database handle. A later query needs another open() call.
     */
    public void close() {

        if (dbHelper != null) {
            dbHelper.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        if (database != null) {
            database.close();
        }
    }

    public void execute(String query) {

        if (database != null) {
            database.execSQL(query);
        }
    }

    /**
     * Each call makes a new helper and replaces the previous handle without closing it. Version 3
     * is passed to SQLiteOpenHelper to decide between creating and upgrading.
     */
    public DatabaseManager open() {

        dbHelper = new DatabaseHelper(context, "callblocker.db", null, 3);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns five entries per row, in the order date, numbers, category, hits, dates. Two rows
     * give a list of ten.
     */
    public ArrayList<String> queryLogEntries(String query) {

        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = null;

        if (database != null) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String numbers = cursor.getString(cursor.getColumnIndex("numbers"));
                String category = cursor.getString(cursor.getColumnIndex("category"));
                String hits = cursor.getString(cursor.getColumnIndex("hits"));
                String dates = cursor.getString(cursor.getColumnIndex("dates"));
                list.add(date);
                list.add(numbers);
                list.add(category);
                list.add(hits);
                list.add(dates);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * True when the query returns at least one row. Only the first row is checked.
     */
    public Boolean hasRows(String query) {

        Cursor cursor = null;

        if (database != null) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public Boolean hasEntries(String query) {

        Cursor cursor = null;

        if (database != null) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

            // Opens the database file once, creating it if necessary, and closes it again
            try {
                // Opening with CREATE_IF_NECESSARY leaves an empty file at version 0.
                // getWritableDatabase then treats it as new and runs onCreate. This assigns the
                // outer `database` field, which open() replaces right after.
                String myPath = context.getDatabasePath(name).toString();
                database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            } catch (SQLiteException e) {
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL("PRAGMA foreign_keys = ON;");
            try {
                // Both tables store numbers, hits and dates as TEXT. The query methods above read
                // them back by these exact column names.
                db.execSQL("CREATE TABLE user_black_list ( id INTEGER PRIMARY KEY, numbers TEXT)");
                db.execSQL("CREATE TABLE log ( id INTEGER PRIMARY KEY, date TEXT, numbers TEXT, category TEXT, hits TEXT, dates TEXT)");
            } catch (Exception ignored) {
            }
        }
    }
}
