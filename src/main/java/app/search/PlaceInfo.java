/*
 * Holds a place's name, two address strings and coordinates, built from a Business, from plain
 * values, or from a Parcel, and converted to a LocationItem for saving. writeToParcel and the
 * private Parcel constructor must keep the same field order (name, displayAddress, fullAddress,
 * longitude, latitude), or values are swapped on restore; CREATOR links the two.
 */
package app.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.marker.LocationItem;

import com.yelp.fusion.client.models.Business;

public class PlaceInfo implements Parcelable {

    public String name;
    public String displayAddress;
    public String fullAddress;
    public double latitude;
    public double longitude;

    private PlaceInfo(Parcel source) {
        name = source.readString();
        displayAddress = source.readString();
        fullAddress = source.readString();
        // Longitude before latitude, matching writeToParcel.
        longitude = source.readDouble();
        latitude = source.readDouble();
    }

    public PlaceInfo() {

    }

    /**
     * displayAddress joins the business's display lines with ", ", e.g. ["1 Main St",
     * "Springfield"] gives "1 Main St, Springfield".
     */
    public PlaceInfo(Business place) {
        this.name = place.getName();
        latitude = place.getCoordinates().getLatitude();
        longitude = place.getCoordinates().getLongitude();
        StringBuilder sb = new StringBuilder();
        for (String s : place.getLocation().getDisplayAddress()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s);
        }
        displayAddress = sb.toString();
        // Builder is reused for fullAddress; the name prefix and the second and third address
        // lines are added only when non-empty, and zip, city and country only when non-null.
        sb.setLength(0);
        // With name "Cafe", address1 "1 Main St", city "Oslo" and nothing else set, fullAddress
        // becomes "Cafe, 1 Main St, Oslo".
        if (!TextUtils.isEmpty(place.getName())) {
            sb.append(place.getName());
            sb.append(", ");
        }
        sb.append(place.getLocation().getAddress1());
        if (!TextUtils.isEmpty(place.getLocation().getAddress2())) {
            sb.append(", ");
            sb.append(place.getLocation().getAddress2());
        }
        if (!TextUtils.isEmpty(place.getLocation().getAddress3())) {
            sb.append(", ");
            sb.append(place.getLocation().getAddress3());
        }
        if (place.getLocation().getZipCode() != null) {
            sb.append(", ");
            sb.append(place.getLocation().getZipCode());
        }
        if (place.getLocation().getCity() != null) {
            sb.append(", ");
            sb.append(place.getLocation().getCity());
        }
        if (place.getLocation().getCountry() != null) {
            sb.append(", ");
            sb.append(place.getLocation().getCountry());
        }
        fullAddress = sb.toString();
    }

    /**
     * fullAddress stays null here; toString prints it as an empty string.
     */
    public PlaceInfo(String name, String addressText, double lat, double lng) {
        this.name = name;
        this.displayAddress = addressText;
        this.longitude = lng;
        this.latitude = lat;
    }

    /**
     * Only name, displayAddress and the coordinates are carried over; fullAddress is dropped.
     */
    public LocationItem toSavedLocation() {
        LocationItem result = new LocationItem();
        result.latitude = latitude;
        result.longitude = longitude;
        result.title = name;
        result.address = displayAddress;
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayAddress);
        dest.writeString(fullAddress);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
    }

    @Override
    public String toString() {
        // e.g. name "Cafe", displayAddress "1 Main St" and a null fullAddress give "Cafe, 1 Main
        // St, ".
        return name + ", " + displayAddress + ", " + (fullAddress == null ? "" : fullAddress);
    }

    public static final Parcelable.Creator<PlaceInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public PlaceInfo createFromParcel(Parcel source) {
            return new PlaceInfo(source);
        }

        @Override
        public PlaceInfo[] newArray(int size) {
            return new PlaceInfo[size];
        }
    };
}
