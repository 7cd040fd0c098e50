/*
 * Holds a nearby place's id, name, address, coordinates, rating and optional details, measures its
 * distance from a location, and travels in Android parcels. writeToParcel and the private Parcel
 * constructor handle the same seven values in the same order, with details nested through
 * PlaceDetails.CREATOR.
 */
package places.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place found near a point, with its details once they have been loaded (else null).
 */
public class PlaceItem implements Parcelable {
    public String placeId;
    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public double rating;
    public PlaceDetails details;

    public PlaceItem() {
    }

    private PlaceItem(Parcel in) {
        placeId = in.readString();
        name = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        rating = in.readDouble();
        // writeParcelable also records a null, so a place whose details were never loaded reads
        // back with null details rather than failing.
        details = in.readParcelable(PlaceDetails.class.getClassLoader());
    }

    /** Metres from the given location to this place. */
    public double distanceTo(Location location) {
        // distanceBetween puts its result in this array, and index 0 receives the distance in
        // metres, so the array needs room for at least one value.
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(rating);
        dest.writeParcelable(details, flags);
    }

    public static final Parcelable.Creator<PlaceItem> CREATOR = new Parcelable.Creator<PlaceItem>() {
        @Override
        public PlaceItem createFromParcel(Parcel source) {
            return new PlaceItem(source);
        }

        @Override
        public PlaceItem[] newArray(int size) {
            return new PlaceItem[size];
        }
    };
}
