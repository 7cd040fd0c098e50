/*
 * Describes one recorded track: its id, name, date, counts, total distance and, when loaded, its
 * points. It can be passed between Android components as a Parcelable. Two logs are equal when
 * their logId matches, so hash-based collections treat copies of one track as a single entry.
 */
package app.marker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GpsLog implements Parcelable {
    public static final String COL_NAME = "name";

    /**
     * equals and hashCode use only this id, so any two logs still holding -1 compare equal.
     */
    public long logId = -1;
    public String name;
    public Date date;
    public boolean selected = false;
    public int pointCount = -1;
    public int itemCount = 0;
    /**
     * logItems and selected are not parcelled. A log that passes through a Parcel arrives with an
     * empty list and selected false.
     */
    public List<GpsLogItem> logItems = new ArrayList<GpsLogItem>();
    public float distance;

    public GpsLog(){

    }

    /**
     * Reads the fields in the order writeToParcel writes them: id, date as milliseconds, name,
     * point count, item count, distance. Any change must be made in both places.
     */
    private GpsLog(Parcel pIn){
        logId = pIn.readLong();
        date = new Date(pIn.readLong());
        name = pIn.readString();
        pointCount = pIn.readInt();
        itemCount = pIn.readInt();
        distance = pIn.readFloat();
    }

    @Override
    public boolean equals(Object pO) {
        if (pO == null)
            return false;
        if (pO == this)
            return true;
        if (!(pO instanceof GpsLog))
            return false;
        GpsLog Other = (GpsLog)pO;
        return (Other.logId == this.logId);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(logId);
    }

    @Override
    public String toString(){
        return "GpsLog [id="+logId+", name="+name+", date="+date.toString()+ "], distance = "+Float.toString(distance) ;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlags) {
        pParcel.writeLong(logId);
        // date must be set before parcelling because its time is read directly; toString needs it
        // too.
        pParcel.writeLong(date.getTime());
        pParcel.writeString(name);
        pParcel.writeInt(pointCount);
        pParcel.writeInt(itemCount);
        pParcel.writeFloat(distance);
    }
    public static final Creator<GpsLog> CREATOR = new Creator<GpsLog>() {
        @Override
        public GpsLog createFromParcel(Parcel pIn) {
            return new GpsLog(pIn);
        }

        @Override
        public GpsLog[] newArray(int size) {
            return new GpsLog[size];
        }
    };
}
