package fi.selbenix.maggio.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The LineHeightMode defines whether Maggio should compute the line height automatically or take
 * the exact text size for a line's height. Set <code>DEFAULT</code> to let the system use the
 * default Android line height, set <code>FONT</code> to not use any extra space.
 */
public enum LineHeightMode implements Parcelable {

    /**
     * linePadding is calculated to result in a typical spacing
     */
    DEFAULT,

    /**
     * uses linePadding = 0
     */
    FONT;

    public static final Parcelable.Creator<LineHeightMode> CREATOR = new Creator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written by constant name, so renaming or removing a constant breaks reading previously
        // written parcels.
        out.writeString(name());
    }

    public static final class Creator implements Parcelable.Creator<LineHeightMode> {

        @Override
        public final LineHeightMode createFromParcel(Parcel parcel) {
            // valueOf throws IllegalArgumentException for an unknown or null name.
            return LineHeightMode.valueOf(parcel.readString());
        }

        @Override
        public final LineHeightMode[] newArray(int size) {
            return new LineHeightMode[size];
        }
    }
}
