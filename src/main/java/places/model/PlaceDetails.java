/*
 * Carries a place's phone, web site and reviews through Android parcels. writeToParcel writes
 * phone, website and the review list in that order, and the private Parcel constructor, reached
 * through CREATOR, reads them back in the same order. PlaceItem nests these details through the
 * same CREATOR.
 */
package places.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Phone, web site and reviews of a place; reviews is never null.
 */
public class PlaceDetails implements Parcelable {
    public String phone;
    public String website;
    public ArrayList<PlaceReview> reviews = new ArrayList<PlaceReview>();

    public PlaceDetails() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, since any mismatch shifts every later read.
     * readTypedList fills the list the field initialiser already created, rebuilding each review
     * through PlaceReview.CREATOR.
     */
    private PlaceDetails(Parcel in) {
        phone = in.readString();
        website = in.readString();
        in.readTypedList(reviews, PlaceReview.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeTypedList(reviews);
    }

    public static final Parcelable.Creator<PlaceDetails> CREATOR = new Parcelable.Creator<PlaceDetails>() {
        @Override
        public PlaceDetails createFromParcel(Parcel source) {
            return new PlaceDetails(source);
        }

        @Override
        public PlaceDetails[] newArray(int size) {
            return new PlaceDetails[size];
        }
    };
}
