/*
 * Holds a label and a subtitle that can be passed between Android components as a Parcelable. A
 * new instance starts with a placeholder label from resources and a null subtitle. Parcelling
 * writes and reads both strings in the same order.
 */
package app.distance;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelbevik.offlinenavigator.R;

public class UnitPreferences implements Parcelable {
    public String label;
    public String subtitle;

    public static final Parcelable.Creator<UnitPreferences> CREATOR = new Parcelable.Creator() {

        public UnitPreferences createFromParcel(Parcel in) {
            return new UnitPreferences(in);
        }

        @Override
        public UnitPreferences[] newArray(int size) {
            return new UnitPreferences[size];
        }
    };

    public UnitPreferences(Context ctx) {
        this.label = ctx.getString(R.string.str_units_unknown_value);
    }

    /**
     * Fields are read in the order writeToParcel wrote them, so changing one order without the
     * other swaps the values.
     */
    public UnitPreferences(Parcel in) {
        this.label = in.readString();
        this.subtitle = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);

        out.writeString(subtitle);
    }
}
