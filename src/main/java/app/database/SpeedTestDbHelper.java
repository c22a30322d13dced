/*
 * Defines the SQLite schema for saved speed-test results and hands out one shared helper per
 * process through getInstance. The nested SpeedTestTable holds the table and column names that
 * SpeedTestMapper reads back, so the two must stay in step. Every result column is TEXT; only the
 * id and created_at are filled by the database itself.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SpeedTestDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "internet_speed_test.db";
    public static SpeedTestDbHelper instance;

    public SpeedTestDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads cannot both see null and build two helpers. The application
     * context is stored instead of the caller's context, so the singleton does not keep an
     * activity alive.
     */
    public static synchronized SpeedTestDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SpeedTestDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // created_at defaults to the local time at insert, formatted as year-month-day
        // hour:minute, so rows inserted without a date still get one.
        String CREATE_TABLE = "CREATE TABLE " + SpeedTestTable.TABLE_NAME + " (" +
                SpeedTestTable.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SpeedTestTable.COL_SID + " TEXT, "
                + SpeedTestTable.COL_LINK_SPEED + " TEXT, "
                + SpeedTestTable.COL_TYPE + " TEXT, "
                + SpeedTestTable.COL_PING + " TEXT, "
                + SpeedTestTable.COL_DOWNLOAD + " TEXT, "
                + SpeedTestTable.COL_UPLOAD + " TEXT, "
                + SpeedTestTable.COL_DATE + " TEXT DEFAULT (strftime('%Y-%m-%d %H:%M','now', 'localtime')) "
                + ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with every saved result and rebuilds it with the same
        // statement as onCreate, so the two CREATE strings must be kept identical.
        db.execSQL("DROP TABLE IF EXISTS '" + SpeedTestTable.TABLE_NAME + "'");
        String CREATE_TABLE = "CREATE TABLE " + SpeedTestTable.TABLE_NAME + " (" +
                SpeedTestTable.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SpeedTestTable.COL_SID + " TEXT, "
                + SpeedTestTable.COL_LINK_SPEED + " TEXT, "
                + SpeedTestTable.COL_TYPE + " TEXT, "
                + SpeedTestTable.COL_PING + " TEXT, "
                + SpeedTestTable.COL_DOWNLOAD + " TEXT, "
                + SpeedTestTable.COL_UPLOAD + " TEXT, "
                + SpeedTestTable.COL_DATE + " TEXT DEFAULT (strftime('%Y-%m-%d %H:%M','now', 'localtime')) "
                + ")";
        db.execSQL(CREATE_TABLE);
    }

    public static class SpeedTestTable {
        public static final String TABLE_NAME = "internet_speed_test";

        // primary key
        public static final String COL_ID = "id";

        // speed object fields.
        public static final String COL_SID = "sid";
        public static final String COL_LINK_SPEED = "link_speed";
        public static final String COL_TYPE = "type";
        public static final String COL_PING = "ping";
        public static final String COL_DOWNLOAD = "download";
        public static final String COL_UPLOAD = "upload";
        public static final String COL_DATE = "created_at";
    }
}
