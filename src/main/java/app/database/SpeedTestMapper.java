/*
 * Turns rows of the speed-test table into SpeedTestObject instances, reading each column by the
 * names defined in SpeedTestDbHelper.SpeedTestTable.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import objects.SpeedTestObject;

public class SpeedTestMapper {

    public Context context;

    public SpeedTestMapper(Context context) {
        this.context = context;
    }

    /**
     * Consumes and closes the cursor, so callers must not use it afterwards. An empty cursor
     * yields an empty list. Column indices are looked up by name on each row, so a query that
     * leaves out a column makes getColumnIndex return -1 for it.
     */
    public final ArrayList<SpeedTestObject> cursorToList(Cursor cursor) {
        ArrayList<SpeedTestObject> objects = new ArrayList<>();

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    SpeedTestObject obj = new SpeedTestObject();
                    obj.id = cursor.getInt(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_ID));
                    obj.sid = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_SID));
                    obj.linkSpeed = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_LINK_SPEED));
                    obj.type = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_TYPE));
                    obj.ping = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_PING));
                    obj.download = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_DOWNLOAD));
                    obj.upload = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_UPLOAD));
                    obj.createdAt = cursor.getString(cursor.getColumnIndex(SpeedTestDbHelper.SpeedTestTable.COL_DATE));
                    objects.add(obj);
                } while (cursor.moveToNext());
            }
        }

        // Closed even when there were no rows.
        cursor.close();

        return objects;
    }
}
