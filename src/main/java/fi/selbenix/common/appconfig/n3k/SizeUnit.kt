package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Unit of a size in the layout configuration: points, pixels or scaled (font) pixels.
 */
enum class SizeUnit {
    /**
     * Gson maps the lowercase strings; an unknown unit becomes null.
     */
    @SerializedName("pt") PT,
    @SerializedName("px") PX,
    @SerializedName("sp") SP,
}
