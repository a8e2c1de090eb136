package fi.selbenix.common.appconfig.n3k;

import android.os.Build;
import android.text.Layout;

import kotlin.NoWhenBranchMatchedException;

import com.google.gson.annotations.SerializedName;

/**
 * Alignment values read from JSON through their lowercase serialized names.
 */
public enum TextAlignment {
    /** Align text to left side. */
    @SerializedName("left") LEFT,
    /** Align text to center. */
    @SerializedName("center") CENTER,
    /** Align text to right side. */
    @SerializedName("right") RIGHT,
    /** Justified text. Uses the same layout alignment as left, with justification set separately
     * through {@link #getJustificationMode}. */
    @SerializedName("justified") JUSTIFIED;

    /** Gets the {@link Layout.Alignment} equivalent.
     * @return {@link Layout.Alignment} equivalent */
    public final Layout.Alignment getLayoutAlignment() {
        // RIGHT maps to ALIGN_OPPOSITE, which is the right side only in left-to-right text. These
        // are layout-direction-relative alignments and not absolute sides.
        switch (this) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case CENTER:
                return Layout.Alignment.ALIGN_CENTER;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            case JUSTIFIED:
                return Layout.Alignment.ALIGN_NORMAL;
        }
        // Cannot be reached with the four constants; the throw only satisfies the compiler's need
        // for a return.
        throw new NoWhenBranchMatchedException();
    }

    /** Gets the justification mode for {@link android.widget.TextView#setJustificationMode}.
     * @return inter-word justification for JUSTIFIED on API level 26 and above, otherwise none. */
    public final int getJustificationMode() {
        // Justification mode is only applied from API 26 onward, so older devices always get no
        // justification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Layout.JUSTIFICATION_MODE_NONE;
        }
        switch (this) {
            case JUSTIFIED:
                return Layout.JUSTIFICATION_MODE_INTER_WORD;
            case CENTER:
            case LEFT:
            case RIGHT:
                return Layout.JUSTIFICATION_MODE_NONE;
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * JUSTIFIED reports the CENTER side, not LEFT, even though its layout alignment matches LEFT.
     */
    public final TextSide getSide() {
        switch (this) {
            case CENTER:
            case JUSTIFIED:
                return TextSide.CENTER;
            case RIGHT:
                return TextSide.RIGHT;
            case LEFT:
                return TextSide.LEFT;
        }
        throw new NoWhenBranchMatchedException();
    }
}
