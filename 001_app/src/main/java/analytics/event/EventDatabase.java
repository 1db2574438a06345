/*
 * Keeps the analytics state in a SQLite database with two tables: one row per app id holding
 * header JSON, config JSON and a cipher flag, and event rows tagged by tid. saveConfig and
 * saveHeader each fill only their own columns and pass them to saveRow. saveRow updates the row or
 * inserts it, so a header and a config with the same id share one row. Failures come back as a
 * TrackException carrying the given event id string.
 */
package analytics.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.List;

import app.athena.TrackException;
import app.config.model.ConfigSet;

/**
 * The analytics database: per app id its header and config (APPID_CONFIG), and event rows (EVENTS).
 */
public class EventDatabase {

    public enum Table {
        APPID_CONFIG("appid_config"),
        EVENTS("events");

        public final String tableName;

        Table(String tableName) {
            this.tableName = tableName;
        }
    }

    public final OpenHelper openHelper;

    public EventDatabase(Context context, String name) {
        this.openHelper = new OpenHelper(context, name);
    }

    public void saveConfig(Table table, ConfigSet configSet, boolean cipher) throws TrackException {
        ContentValues values = new ContentValues();
        values.put("config", configSet.toJson());
        values.put("cipher", cipher ? 1 : 0);
        // The config set's configId is the row key, so this row is the one a header with an equal
        // app id also writes.
        saveRow(table, configSet.configId, values, "sql_saveConfig");
    }

    public void saveHeader(Table table, EventHeader header) throws TrackException {
        ContentValues values = new ContentValues();
        values.put("header", header.json);
        // Only the header column is written, so an existing row keeps its config and cipher
        // values.
        saveRow(table, header.appId, values, "sql_saveHeader");
    }

    /**
     * Headers are saved one by one with no transaction; if one throws, the loop stops and the
     * earlier ones stay saved.
     */
    public void saveHeaders(Table table, List<EventHeader> headers) throws TrackException {
        for (EventHeader header : headers) {
            saveHeader(table, header);
        }
    }

    /**
     * Deletes the rows of the given tids and tells the callback how many went.
     */
    public void deleteEvents(Table table, List<Long> tids, ResultCallback<String> callback) throws TrackException {
        int deleted = 0;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            for (Long tid : tids) {
                // Sums the rows removed per tid: with three rows of tid 5 and tids [5, 5], the
                // first pass deletes 3 and the second 0, giving 3.
                deleted += db.delete(table.tableName, "tid = ?", new String[]{String.valueOf(tid)});
            }
        } catch (Exception e) {
            throw new TrackException("sql_deleteEvents", e);
        }
        // Reached only when every delete succeeded; on an exception the callback is not called.
        if (callback != null) {
            callback.onResult(String.valueOf(deleted));
        }
    }

    /**
     * Updates the app id's row, or inserts it when there is none.
     */
    public void saveRow(Table table, int appId, ContentValues values, String eventId) throws TrackException {
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String[] args = {String.valueOf(appId)};
            // update returns the number of rows changed, and 0 means the app id has no row yet.
            // Only then is "appid" added to the caller's values, which keeps it afterwards.
            if (db.update(table.tableName, values, "appid = ?", args) == 0) {
                values.put("appid", appId);
                db.insertOrThrow(table.tableName, null, values);
            }
        } catch (Exception e) {
            throw new TrackException(eventId, e);
        }
    }

    public static class OpenHelper extends SQLiteOpenHelper {

        public final File dbFile;

        public OpenHelper(Context context, String name) {
            super(context, name, null, 1);
            // The path is computed whether or not the database file exists yet.
            this.dbFile = context.getDatabasePath(name);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // appid is the primary key, which keeps one row per app id.
            db.execSQL("CREATE TABLE appid_config (appid INTEGER PRIMARY KEY, header TEXT, config TEXT, cipher INTEGER)");
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, tid INTEGER, event TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
