/*
 * Keeps server data in a local SQLite file as tables whose columns are all VARCHAR plus a trailing
 * status_sync column. The tables are made at run time by create or recreate, not by onCreate. The
 * bulk loaders copy a JSONArray of objects into a table inside one transaction. Most write methods
 * open the writable database and close it again themselves, so callers just call them in turn:
 * create, then insert, then select. DB2String is the exception: it always reads the "marketing"
 * database through HomeActivity.appContext, whatever name this instance was opened with.
 */
package com.dalnevio.nutrimaxstolite.moduleumum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalnevio.nutrimaxstolite.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class datalocal extends SQLiteOpenHelper {

    /**
     * The schema version stays at 1. If it is raised, Android calls onUpgrade, which does nothing,
     * so existing tables would be kept as they are.
     */
    private static final int DB_VERSION = 1;

    public datalocal(Context context, String namaDB) {
        super(context, namaDB, null, DB_VERSION);
    }

    /**
     * Returns the distinct values of one column, in two passes: a COUNT(DISTINCT) query sizes the
     * array, then a SELECT DISTINCT fills it. The where text is appended after the table name as
     * it stands, so it must hold its own WHERE keyword, and args bind its ? marks. For example,
     * value "kode", table "t", where "WHERE area=?" and args {"A"} give "Select Distinct kode From
     * t WHERE area=?".
     */
    public String[] DB2String(String value, String table, String where, String... args) {
        try {
            String[] hasil;
            Integer jml;
            // A second helper is opened on the "marketing" database, so this reads that file even
            // when this instance points elsewhere.
            datalocal dta = new datalocal(HomeActivity.appContext, "marketing");
            Cursor ret = dta.getWritableDatabase().rawQuery("Select Count(Distinct " + value + ") As QTY From " + table + " " + where, args);
            jml = 0;
            if (ret.moveToFirst()) {
                jml = ret.getInt(0);
            }
            hasil = new String[jml];
            // With a count of zero the empty array is returned at once and the second query is
            // skipped.
            if (jml == 0) {
                return hasil;
            }
            ret = dta.getWritableDatabase().rawQuery("Select Distinct " + value + " From " + table + " " + where, args);
            Integer i = 0;
            while (ret.moveToNext()) {
                hasil[i] = ret.getString(0);
                i = i + 1;
            }
            ret.close();

            return hasil;
        } catch (Exception e) {
            // Any failure, such as a missing table or column, returns an empty array, so callers
            // cannot tell it apart from "no rows".
            return new String[0];
        }
    }

    /**
     * Left empty because every table is made on demand by create(), which callers run before
     * writing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The result of db.insert is not checked, so this returns true even when the row was rejected.
     */
    public boolean insert(String TABLE_NAME, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_NAME, null, values);
        db.close();
        return true;
    }

    /**
     * Replaces only the rows whose nofaktur equals the session's "filterdata" value, then appends
     * every object in values. A column that is missing from an object is stored as 0, and each row
     * gets status_sync 1. Returns true in every case, including when a JSONException stopped the
     * load.
     */
    public boolean bulkAppend(String TABLE_NAME, JSONArray values, String[] column_name) {

        String kolom_filter = "nofaktur";

        // rows of the current filter are replaced, other rows are kept
        this.clear(TABLE_NAME,kolom_filter, new Session(HomeActivity.appContext).get("filterdata"));

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "INSERT INTO " + TABLE_NAME + " VALUES(";
        for (int u = 0; u < column_name.length; u++) {
            sql += "?,";
        }

        // One ContentValues is reused for all rows. Every column is put again on each pass, so no
        // value from an earlier row is carried over.
        ContentValues cv = new ContentValues();

        // All inserts share one transaction. If a JSONException is thrown, endTransaction runs
        // without setTransactionSuccessful and the rows added so far are not committed.
        db.beginTransaction();
        try {
            for (int i = 0; i < values.length(); i++) {
                for (int u = 0; u < column_name.length; u++) {
                    if (values.getJSONObject(i).has(column_name[u])) {
                        cv.put(column_name[u], values.getJSONObject(i).getString(column_name[u]));
                    } else {
                        cv.put(column_name[u], 0);
                    }
                }
                cv.put("status_sync", 1);
                db.insert(TABLE_NAME, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            db.close();
            e.printStackTrace();
            Log.e("ERROR", "ERROR INSERT on datalocal.bulkinsert : " + e.getMessage(), null);
        } finally {
            db.endTransaction();
        }
        db.close();
        return true;
    }


    /**
     * Same load as bulkAppend but without deleting anything first. Callers clear or recreate the
     * table before calling it.
     */
    public boolean bulkinsert(String TABLE_NAME, JSONArray values, String[] column_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "INSERT INTO " + TABLE_NAME + " VALUES(";
        for (int u = 0; u < column_name.length; u++) {
            sql += "?,";
        }

        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            for (int i = 0; i < values.length(); i++) {
                for (int u = 0; u < column_name.length; u++) {
                    if (values.getJSONObject(i).has(column_name[u])) {
                        cv.put(column_name[u], values.getJSONObject(i).getString(column_name[u]));
                    } else {
                        cv.put(column_name[u], 0);
                    }
                }
                cv.put("status_sync", 1);
                db.insert(TABLE_NAME, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            db.close();
            e.printStackTrace();
            Log.e("ERROR", "ERROR INSERT on datalocal.bulkinsert : " + e.getMessage(), null);
        } finally {
            db.endTransaction();
        }
        db.close();
        return true;
    }

    /**
     * Runs caller-written SQL with bound args. Returns null if the query throws, so callers must
     * check for null, and they own and close the returned cursor.
     */
    public Cursor select_ori(String sql, String... args) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.rawQuery(sql, args);
        } catch (Exception e) {
            Log.e("datalocal.java", "select_ori: "+e.toString(), null);
            return null;
        }
    }

    /**
     * Builds the column list and always appends status_sync. When nama_pk is "kodeoutlet", that
     * column is aliased as _id, the column Android's CursorAdapter expects. For example, columns
     * {"kodeoutlet","nama"}, where "" and order "ORDER BY nama" give "SELECT kodeoutlet _id, nama,
     * status_sync FROM t ORDER BY nama;" (spaces trimmed). The where and order texts must include
     * their own keywords.
     */
    public Cursor select(String TABLE_NAME, String[] column_name, String where, String order, String nama_pk) {

        String sql = "SELECT ";
        for (int i = 0; i < column_name.length; i++) {
            if ("kodeoutlet".equals(nama_pk) && nama_pk.equals(column_name[i])) {
                sql = sql + "   " + column_name[i] + " _id, ";
            } else {
                sql = sql + "   " + column_name[i] + ", ";
            }
        }
        sql = sql + "   status_sync" + " FROM " + TABLE_NAME + " " + where + " " + order + ";";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public boolean update(String TABLE_NAME, ContentValues values, String where_column, String where) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The where value is joined into the clause without quoting, so text values must arrive
        // already quoted. Returns true only when at least one row changed.
        return (db.update(TABLE_NAME, values, where_column + " = " + where, null) > 0);
    }

    /**
     * Every listed column becomes VARCHAR, with status_sync added last. Because of IF NOT EXISTS,
     * an existing table keeps its old columns even if column_name has changed.
     */
    public boolean create(String TABLE_NAME, String[] column_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( ";
        for (int i = 0; i < column_name.length; i++) {
            sql = sql + "   " + column_name[i] + " VARCHAR, ";
        }
        sql = sql + " status_sync VARCHAR ";
        sql = sql + " ); ";
        db.execSQL(sql);
        db.close();
        return true;
    }

    /**
     * Drops the table with all of its rows, then builds it again through create.
     */
    public boolean recreate(String TABLE_NAME, String[] column_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.close();
        return create(TABLE_NAME, column_name);
    }

    public void clear(String TABLE_NAME, String kolom, String nilai) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The value is bound as a parameter. A null nilai becomes the text "null" through
        // String.valueOf, so only rows holding that text are deleted.
        db.delete(TABLE_NAME, kolom + "=?", new String[]{String.valueOf(nilai)});
        db.close();
    }

    /**
     * Empties the table but keeps its structure, unlike recreate.
     */
    public void reset(String TABLE_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + " ");
        db.close();
    }
}
