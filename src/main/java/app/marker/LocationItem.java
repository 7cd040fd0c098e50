/*
 * Represents one map location, built from a device fix, a map marker, a Parcel, a copy or a
 * database row. DatabaseHelper sets rowId and saved when it stores or loads an item. distance,
 * selected, timestamp and thumbnail do not travel through a Parcel. equals and hashCode use rowId
 * plus exact coordinates, while compareTo only reports whether the visible content differs.
 */
package app.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelbevik.offlinenavigator.R;

import com.google.android.gms.maps.model.Marker;

public class LocationItem implements Parcelable, Comparable<LocationItem> {

    public String title;
    public String address;
    public double longitude;
    public double latitude;
    public String notes;
    public long rowId = -1;
    public String photoUrl;
    public Bitmap thumbnail;
    public boolean saved = false;
    public float distance;
    /**
     * Stored in a NOT NULL integer column; reset() sets it to 0.
     */
    public int marker;
    public int sortIndex = -1;
    public boolean selected = false;
    public long timestamp = 0;

    public LocationItem() {
        reset();
    }
    
    public LocationItem(Context context, Location location){
    	// super() reaches only Object, so reset() does not run here; the field initializers
    	// already give the same defaults. title is the localized current-location text and
    	// timestamp is the fix time in milliseconds.
    	super();
    	latitude = location.getLatitude();
    	longitude = location.getLongitude();
    	title = context.getString(R.string.current_location);
    	timestamp = location.getTime();
    }
    
    /**
     * Reads in the order writeToParcel writes; any nonzero saved byte means true. distance,
     * selected, timestamp and thumbnail keep their defaults.
     */
    public LocationItem(Parcel pIn) {
        rowId = pIn.readLong();
        longitude = pIn.readDouble();
        latitude = pIn.readDouble();
        title = pIn.readString();
        address = pIn.readString(); 
        notes = pIn.readString();
        photoUrl = pIn.readString();
        saved = pIn.readByte() == 0 ? false : true;
        marker = pIn.readInt();
        sortIndex = pIn.readInt();

    }
    
    /**
     * Starts from reset(), so fields not taken from aMarker keep their defaults. The address is
     * the marker's snippet.
     */
    public LocationItem(Marker aMarker) {
        reset();
        latitude = aMarker.getPosition().latitude;
        longitude = aMarker.getPosition().longitude;
        title = aMarker.getTitle();
        address = aMarker.getSnippet();
    }
    
    
    /**
     * Copies every field; the thumbnail reference is shared, so both items point at the same
     * Bitmap.
     */
    public LocationItem(LocationItem aLoc) {
        super();
        latitude = aLoc.latitude;
        longitude = aLoc.longitude;
        title = aLoc.title;
        address = aLoc.address;
        notes = aLoc.notes;
        rowId = aLoc.rowId;
        photoUrl = aLoc.photoUrl;
        saved = aLoc.saved;
        selected = aLoc.selected;
        timestamp = aLoc.timestamp;
        thumbnail = aLoc.thumbnail;
        marker = aLoc.marker;
        distance = aLoc.distance;
        sortIndex = aLoc.sortIndex;
    }

    /**
     * Returns null for null input; the title becomes the Location's provider name, and only the
     * coordinates are set.
     */
    public static Location toLocation(LocationItem aLoc){
        if(aLoc != null){
            Location l = new Location(aLoc.title);
            l.setLatitude(aLoc.latitude);
            l.setLongitude(aLoc.longitude);
            return l;
        }
        return null;
    }

    public void setLatitude(double aLatitude) {
        latitude = aLatitude;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public void setLongitude(double aLongitude) {
        longitude = aLongitude;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlags) {
        pParcel.writeLong(rowId);
        pParcel.writeDouble(longitude);
        pParcel.writeDouble(latitude);
        pParcel.writeString(title);
        pParcel.writeString(address);
        pParcel.writeString(notes);
        pParcel.writeString(photoUrl);
        // The boolean goes as one byte, 1 for true, which the Parcel constructor turns back into a
        // boolean.
        int bSaved = saved ? 1 : 0;
        pParcel.writeByte((byte) bSaved);
        pParcel.writeInt(marker);
        pParcel.writeInt(sortIndex);
    }

    public static final Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel pIn) {
            return new LocationItem(pIn);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    /**
     * Returns the stored and display fields to an unsaved state, with rowId -1; saved, selected
     * and timestamp are left unchanged.
     */
    public void reset() {
        latitude = 0f;
        longitude = 0f;
        title = null;
        address = null;
        notes = null;
        rowId = -1;
        photoUrl = null;
        thumbnail = null;
        marker = 0;
        distance = 0.0f;
        sortIndex = -1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes rowId, latitude and longitude, the same fields equals compares, so equal items get
        // equal hashes.
        result = prime * result + (int) (rowId ^ (rowId >>> 32));
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocationItem other = (LocationItem)obj;
        if (rowId != other.rowId)
            return false;
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
            return false;
        return true;
    }

    /**
     * Returns 0 only when saved, coordinates, title, notes, address and marker all match,
     * otherwise 1, never a negative value. It marks a difference, not an order.
     */
    @Override
    public int compareTo(LocationItem another) {
        if (saved != another.saved)
            return 1;
        // Plain != on doubles, unlike equals, which compares bit patterns.
        if ((latitude != another.latitude) || (longitude != another.longitude))
            return 1;
        if (!isSameText(title, another.title))
            return 1;
        if (!isSameText(notes, another.notes))
            return 1;
        if (!isSameText(address, another.address))
            return 1;
        if (marker != another.marker)
            return 1;
        return 0;
    }

    /**
     * null and empty count as the same text: (null, "") gives true, while ("a", null) gives false.
     */
    public final boolean isSameText(String aTxt1, String aTxt2) {
        if (TextUtils.isEmpty(aTxt1) && TextUtils.isEmpty(aTxt2)) {
            return true;
        } else {
            return aTxt1 != null && aTxt1.equals(aTxt2);
        }
    }
}
