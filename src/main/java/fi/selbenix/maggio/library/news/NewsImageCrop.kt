package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/** How an article's list image is cropped (image_crop); no value means no crop. */
enum class NewsImageCrop {
    /**
     * Gson maps the string "circle" here; other strings give null.
     */
    @SerializedName("circle")
    CIRCLE,
}
