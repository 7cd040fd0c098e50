/*
 * Carries one review's rating, author, text and time through Android parcels, with writeToParcel
 * and the private Parcel constructor handling those four values in the same order.
 */
package places.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One review of a place; time is in seconds since the epoch, -1 when unknown.
 */
public class PlaceReview implements Parcelable {
    public float rating;
    public String author;
    public String text;
    public long time = -1;

    public PlaceReview() {
    }

    /**
     * Types and order must match writeToParcel exactly (float, string, string, long), or every
     * later read shifts. The parcelled time replaces the -1 default.
     */
    private PlaceReview(Parcel in) {
        rating = in.readFloat();
        author = in.readString();
        text = in.readString();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(rating);
        dest.writeString(author);
        dest.writeString(text);
        dest.writeLong(time);
    }

    public static final Parcelable.Creator<PlaceReview> CREATOR = new Parcelable.Creator<PlaceReview>() {
        @Override
        public PlaceReview createFromParcel(Parcel source) {
            return new PlaceReview(source);
        }

        @Override
        public PlaceReview[] newArray(int size) {
            return new PlaceReview[size];
        }
    };
}
