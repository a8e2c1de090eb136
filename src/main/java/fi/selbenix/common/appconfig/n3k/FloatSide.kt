package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * The side of the columns a floated element is placed on.
 */
enum class FloatSide {
    /**
     * Gson reads only "left" and "right"; any other string becomes null.
     */
    @SerializedName("left") LEFT,
    @SerializedName("right") RIGHT,
}
