/*
 * Keeps saved map locations and recorded GPS tracks in one SQLite database. It uses three tables:
 * locations, track headers (gpslog) and track points (gpslogitem), each point pointing at its
 * header. SQLiteOpenHelper creates the tables on first use, and the instance methods then save,
 * load and delete rows. Saving a track point also adds the straight-line distance from the track's
 * previous point to the header's running total, so a track's points must be saved in recording
 * order.
 */
package app.marker;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import app.distance.MapUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String dbName = "offlinenavigator.db";
    private static final String locationTable = "[location]";
    private static final String locationColumnRowId = "id";
    private static final String locationColumnTitle = "title";
    private static final String locationColumnLocation = "location";
    private static final String locationColumnLongitude = "longitude";
    private static final String locationColumnLatitude = "latitude";
    private static final String locationColumnNotes = "notes";
    private static final String locationColumnPhotoUrl = "photourl";
    private static final String locationColumnThumbnail = "thumbnail";
    private static final String locationColumnMarker = "marker";
    /**
     * Same order as the columns in createLocationTable, which loadLocations reads by position
     * after SELECT *.
     */
    public static final String[] locationColumns = { locationColumnRowId, locationColumnTitle, locationColumnLocation, locationColumnLongitude, locationColumnLatitude, locationColumnNotes, locationColumnPhotoUrl, locationColumnThumbnail,
            locationColumnMarker };
    private static final String createLocationTable =
        "create table " + locationTable +
            " ([" + locationColumnRowId + "] INTEGER PRIMARY KEY," +
            "[" + locationColumnTitle + "] TEXT NOT NULL," +
            "[" + locationColumnLocation + "] TEXT," +
            "[" + locationColumnLongitude + "] REAL NOT NULL," +
            "[" + locationColumnLatitude + "] REAL NOT NULL," +
            "[" + locationColumnNotes + "] TEXT, "+
            "[" + locationColumnPhotoUrl + "] TEXT, "+
            "[" + locationColumnThumbnail + "] BLOB, "+
            "[" + locationColumnMarker + "] INTEGER NOT NULL);";

    private static final String gpsLogTable = "[gpslog]";
    private static final String gpsLogColumnRowId = "id";
    private static final String gpsLogColumnName = "name";
    /**
     * distance is NOT NULL with no default, so a new gpslog row must be given a starting value;
     * saveLogItem only adds to it.
     */
    private static final String createGpsLogTable = "create table " + gpsLogTable + " ([" + gpsLogColumnRowId + "] INTEGER PRIMARY KEY,[" + gpsLogColumnName + "] TEXT NOT NULL,[distance] REAL NOT NULL,[time] DATETIME DEFAULT CURRENT_TIMESTAMP);";

    private static final String gpsLogColumnDistance = "distance";
    private static final String gpsLogColumnTime = "time";
    public static final String[] gpsLogColumns = { gpsLogColumnRowId, gpsLogColumnName, gpsLogColumnDistance, gpsLogColumnTime  };

    private static final String gpsLogItemTable = "[gpslogitem]";
    /**
     * When foreign keys are enabled in onConfigure, deleting a gpslog row also deletes its points.
     * saveLogItem writes time as epoch milliseconds, not the DATETIME default, and loadLogItems
     * reads these columns by position in this order.
     */
    private static final String gpsLogItemCreate = "create table "+gpsLogItemTable+" ("+
        "[id] INTEGER PRIMARY KEY, "+
        "[logid] INTEGER, "+
        "[longitude]REAL NOT NULL, "+
        "[latitude] REAL NOT NULL, "+
        "[time] DATETIME DEFAULT CURRENT_TIMESTAMP, "+
        "[speed] REAL NOT NULL, "+
        "[altitude] REAL NOT NULL, "+
        "[accuracy] REAL NOT NULL, "+
        "[bearing] REAL NOT NULL, "+
        "FOREIGN KEY ([logid]) REFERENCES "+gpsLogTable+"([id]) ON DELETE CASCADE"+
        ");";


    /**
     * Removes the whole database file through the context; the next helper use runs onCreate again
     * and gets empty tables.
     */
    public static void deleteDatabase(Context pContext){
        pContext.deleteDatabase(dbName);
    }

    public DatabaseHelper(Context pContext){
        // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which discards all
        // stored rows.
        super(pContext, dbName, null, 1);
    }

    @Override
    @SuppressLint("NewApi")
    public void onConfigure(SQLiteDatabase aDatabase) {
        // Without this, SQLite leaves foreign-key enforcement off on the connection and the ON
        // DELETE CASCADE on gpslogitem would not run.
        aDatabase.setForeignKeyConstraintsEnabled(true);
        super.onConfigure(aDatabase);
    }

    @Override
    public void onCreate(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(createLocationTable);
        aDatabase.execSQL(createGpsLogTable);
        aDatabase.execSQL(gpsLogItemCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase aDatabase, int aFrom, int aTo) {
        // Every table is dropped and recreated empty, so an upgrade loses all locations and
        // tracks.
        aDatabase.execSQL("DROP TABLE IF EXISTS location");
        aDatabase.execSQL("DROP TABLE IF EXISTS gpslogitem");
        aDatabase.execSQL("DROP TABLE IF EXISTS gpslog");
        onCreate(aDatabase);
    }

    /**
     * Always inserts a new row, then stores the returned id in pItem.rowId and marks the item
     * saved.
     */
    public void saveLocation(LocationItem pItem) {
        SQLiteDatabase Db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(locationColumnTitle, pItem.title);
        values.put(locationColumnLocation, pItem.address);
        values.put(locationColumnLongitude, pItem.longitude);
        values.put(locationColumnLatitude, pItem.latitude);
        if (pItem.notes != null) {
            values.put(locationColumnNotes, pItem.notes);
        } else {
            values.putNull(locationColumnNotes);
        }

        if (pItem.photoUrl != null) {
            values.put(locationColumnPhotoUrl, pItem.photoUrl);
        } else {
            values.putNull(locationColumnPhotoUrl);
        }

        if (pItem.thumbnail != null) {
            // The Bitmap is stored as PNG bytes; loadLocations skips this column, so thumbnails do
            // not come back on load.
            values.put(locationColumnThumbnail, MapUtils.bitmapToPng(pItem.thumbnail));
        } else {
            values.putNull(locationColumnThumbnail);
        }
        
        values.put(locationColumnMarker, pItem.marker);
        // insert returns the new row id, or -1 when the row cannot be inserted, for example with a
        // null title in the NOT NULL column.
        pItem.rowId = Db.insert("location", null, values);
        pItem.saved = true;
    }

    public int deleteLocation(LocationItem pItem) {
        SQLiteDatabase Db = getWritableDatabase();
        // Matches on rowId only and returns the number of rows removed, 0 for an item whose rowId
        // is -1.
        return Db.delete("location", locationColumnRowId + " = ?", new String[]{ String.valueOf(pItem.rowId)});
    }

    public List<GpsLogItem> loadLogItems(long pRowId){
        List<GpsLogItem> items = new ArrayList<GpsLogItem>();
        SQLiteDatabase Db = getReadableDatabase();
        // SELECT * yields id, logid, longitude, latitude, time, speed, altitude, accuracy and
        // bearing, which the getters below read by index; a track with no points gives an empty
        // list.
        Cursor Cur = Db.rawQuery("SELECT  * FROM "+GpsLogItem.SQL_TABLE+" WHERE ["+GpsLogItem.COL_LOGID+"]=?", new String[]{ String.valueOf(pRowId) });
        if(Cur.moveToFirst()){
            do{
                GpsLogItem item = new GpsLogItem();
                item.itemId = Cur.getLong(0);
                item.logId = Cur.getLong(1);
                item.longitude = Cur.getDouble(2);
                item.latitude = Cur.getDouble(3);
                // The column holds epoch milliseconds as written by saveLogItem; java.sql.Date
                // extends java.util.Date, so it fits the field.
                item.time = new Date(Cur.getLong(4));
                item.speed = Cur.getFloat(5);
                item.altitude = Cur.getDouble(6);
                item.accuracy = Cur.getFloat(7);
                item.bearing = Cur.getFloat(8);
                items.add(item);
            }while(Cur.moveToNext());
        }
        Cur.close();

        return items;
    }

    /**
     * Every row becomes an item with saved set true and thumbnail left null; an empty table gives
     * an empty list.
     */
    public List<LocationItem> loadLocations() {
        List<LocationItem> LocationList = new LinkedList<LocationItem>();
        String SelectQuery = "SELECT  * FROM " + locationTable;
        SQLiteDatabase Db = getReadableDatabase();
        Cursor Cur = Db.rawQuery(SelectQuery, null);
        if (Cur.moveToFirst()) {
            do {
                LocationItem Loc = new LocationItem();
                int Index = 0;
                Loc.rowId = Cur.getLong(Index++);
                Loc.title = Cur.getString(Index++);
                Loc.address = Cur.getString(Index++);
                Loc.longitude = Cur.getDouble(Index++);
                Loc.latitude = Cur.getDouble(Index++);
                Loc.notes = Cur.getString(Index++);
                Loc.photoUrl = Cur.getString(Index++);
                // Position 7 is the thumbnail blob, skipped.
                Index++;//thumb
                Loc.marker = Cur.getInt(Index++);
                Loc.saved = true;
                LocationList.add(Loc);
            } while (Cur.moveToNext());
        }
        Cur.close();
        return LocationList;
    }




    /**
     * Returns the new point's id. It finds the track's last stored point, inserts the new point,
     * then adds the distance between the two to the track's total.
     */
    public long saveLogItem(GpsLogItem pLogItem){
        LatLng lastPoint = null;
        //przeliczamy odległość
        {
            // The highest id of this track counts as the previous point. The lookup must run
            // before the insert, or it would find the new point itself and add a distance of zero.
            String query = "SELECT ["+GpsLogItem.COL_ID+"],["+GpsLogItem.COL_LATITUDE+"],["+GpsLogItem.COL_LONGITUDE+"] FROM "+GpsLogItem.SQL_TABLE;
            query += " WHERE ["+GpsLogItem.COL_LOGID+"]="+Long.toString(pLogItem.logId);
            query += " ORDER BY [" + GpsLogItem.COL_ID + "]  DESC LIMIT 1";

            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery(query, null);
            if(c.moveToFirst()) {
                double dbLatitude = c.getDouble(1);
                double dbLongitude = c.getDouble(2);
                lastPoint = new LatLng(dbLatitude, dbLongitude);
            }
            c.close();
        }

        SQLiteDatabase Db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GpsLogItem.COL_LOGID, pLogItem.logId);
        values.put(GpsLogItem.COL_LONGITUDE, pLogItem.longitude);
        values.put(GpsLogItem.COL_LATITUDE, pLogItem.latitude);
        values.put(GpsLogItem.COL_TIME, pLogItem.time.getTime());
        values.put(GpsLogItem.COL_SPEED, pLogItem.speed);
        values.put(GpsLogItem.COL_ALTITUDE, pLogItem.altitude);
        values.put(GpsLogItem.COL_ACCURACY, pLogItem.accuracy);
        values.put(GpsLogItem.COL_BEARING, pLogItem.bearing);
        pLogItem.itemId = Db.insert(GpsLogItem.SQL_TABLE, null, values);
        // adding wrote item to db

        if(lastPoint !=  null) {
            LatLng cur = new LatLng(pLogItem.latitude, pLogItem.longitude);
            long logId = pLogItem.logId;
            Location l1 = new Location("previous");
            Location l2 = new Location("current");
            l1.setLatitude(lastPoint.latitude);
            l1.setLongitude(lastPoint.longitude);
            l2.setLatitude(cur.latitude);
            l2.setLongitude(cur.longitude);
            // Meters on the WGS84 ellipsoid, as computed by android.location.Location.
            float distance = l1.distanceTo(l2);

            // Only the database row grows; GpsLog objects already in memory keep their old
            // distance.
            String query = "UPDATE "+gpsLogTable+" SET ["+gpsLogColumnDistance+"] = ["+gpsLogColumnDistance+"] + "+
                Float.toString(distance)+" WHERE ["+gpsLogColumnRowId+"] = "+Long.toString(logId);
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query);
        }
        return pLogItem.itemId;
    }
}
