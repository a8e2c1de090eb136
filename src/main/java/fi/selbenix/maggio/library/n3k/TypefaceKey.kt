package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FontStyle

//
// Key to cache Android Typeface
//
internal data class TypefaceKey(
    val name: String,
    val weight: Int,
    val style: FontStyle,
)
