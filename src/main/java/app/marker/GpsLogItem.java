/*
 * Holds one recorded GPS fix of a track, with the table and column names DatabaseHelper uses to
 * store and query it. It can be passed between Android components as a Parcelable. The columns map
 * onto gpslogitem, and loadLogItems reads them by position in that order.
 */
package app.marker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.Date;

public class GpsLogItem implements Parcelable{
    public static final String SQL_TABLE = "[gpslogitem]";
    public static final String COL_ID = "id";
    public static final String COL_LOGID = "logid";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_TIME = "time";
    public static final String COL_SPEED = "speed";
    public static final String COL_ALTITUDE = "altitude";
    public static final String COL_ACCURACY = "accuracy";
    public static final String COL_BEARING = "bearing";

    /**
     * Set by DatabaseHelper.saveLogItem from the insert result; it is not parcelled, so an item
     * rebuilt from a Parcel has -1.
     */
    public long itemId = -1;
    public long logId = -1;
    public double longitude;
    public double latitude;
    public Date time;
    public float speed;
    public double altitude;
    public float accuracy;
    public float bearing;

    public GpsLogItem(){
    }

    /**
     * Reads in the order writeToParcel writes: longitude, latitude, time in milliseconds, logId,
     * speed, altitude, accuracy, bearing.
     */
    public GpsLogItem(Parcel pIn){
        longitude = pIn.readDouble();
        latitude = pIn.readDouble();
        time = new Date(pIn.readLong());
        logId = pIn.readLong();
        speed = pIn.readFloat();
        altitude = pIn.readDouble();
        accuracy = pIn.readFloat();
        bearing = pIn.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        StringBuilder Sb = new StringBuilder();
        Sb.append("GpsLogItem [id=");
        Sb.append(itemId);
        Sb.append(", long=");
        Sb.append(longitude);
        Sb.append(", lat=");
        Sb.append(latitude);
        Sb.append(", dt=");
        // The pattern hh is the 1–12 hour with no AM/PM marker, so 14:05 prints as 02:05; time
        // must not be null.
        Sb.append(DateFormat.format("yyyy-MM-dd hh:mm:ss", time));
        Sb.append(", logid=");
        Sb.append(logId);
        Sb.append("], speed=");
        Sb.append(speed);
        Sb.append("], alt=");
        Sb.append(altitude);
        Sb.append("],  acc=");
        Sb.append(accuracy);
        Sb.append("],  bear=");
        Sb.append(bearing);
        Sb.append("]");
        return Sb.toString();
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlags) {
        pParcel.writeDouble(longitude);
        pParcel.writeDouble(latitude);
        // time must be set before parcelling because its milliseconds are read directly.
        pParcel.writeLong(time.getTime());
        pParcel.writeLong(logId);
        pParcel.writeFloat(speed);
        pParcel.writeDouble(altitude);
        pParcel.writeFloat(accuracy);
        pParcel.writeFloat(bearing);
    }

    public static final Parcelable.Creator<GpsLogItem> CREATOR = new Parcelable.Creator<GpsLogItem>() {
        @Override
        public GpsLogItem createFromParcel(Parcel pIn) {
            return new GpsLogItem(pIn);
        }

        @Override
        public GpsLogItem[] newArray(int size) {
            return new GpsLogItem[size];
        }
    };
}
