/*
 * Models the possible outcomes of parsing a universal link: a section tab, a section URL with
 * query parameters, an article, an edition page, or nothing. Only SectionFrontUrl is Parcelable.
 * Its writeToParcel and parcel constructor share one layout: the path, then the entry count, then
 * each key followed by its value. It can also rebuild a full URL from an optional base.
 */
package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

sealed class UniversalLinkParserResult {

    class SectionFront(
        val tabId: String,
    ) : UniversalLinkParserResult()

    class SectionFrontUrl(
        val path: String,
        val params: Map<String, Any>
    ) : UniversalLinkParserResult(), Parcelable {

        /**
         * Reads in the same order writeToParcel writes. The count is read once to bound the loop,
         * and the map is cast to non-null types after reading. The path must have been written
         * non-null, or the assertion throws.
         */
        @Suppress("UNCHECKED_CAST")
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            mutableMapOf<String?, Any?>().apply {
                for (i in 0 until parcel.readInt()) {
                    put(parcel.readString(), parcel.readValue(SectionFrontUrl::class.java.classLoader))
                }
            } as Map<String, Any>
        )

        /**
         * With a base, path is appended to it without re-encoding. Without one, path is parsed as
         * the whole URI. Each parameter is then added as an encoded query pair using its toString,
         * so params {page=2} add page=2 to the query.
         */
        fun urlWithBase(base: String?): String {
            val uriBuilder = base?.let {
                Uri.parse(it).buildUpon()
                    .appendEncodedPath(path)
            } ?: Uri.parse(path).buildUpon()

            params.forEach {
                uriBuilder.appendQueryParameter(it.key, it.value.toString())
            }

            return uriBuilder.build().toString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeInt(params.size)
            params.forEach {
                parcel.writeString(it.key)
                // writeValue only supports the value types Parcel knows how to write, so params
                // must hold such values to be parcelled.
                parcel.writeValue(it.value)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SectionFrontUrl> {
                override fun createFromParcel(parcel: Parcel): SectionFrontUrl {
                    return SectionFrontUrl(parcel)
                }

                override fun newArray(size: Int): Array<SectionFrontUrl?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class Article(
        val id: String,
    ) : UniversalLinkParserResult()

    class Edition(
        val id: String,
        val page: Int
    ) : UniversalLinkParserResult()

    object None : UniversalLinkParserResult()
}
