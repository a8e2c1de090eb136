/*
 * Maps a font name to a Typeface: "default" returns the platform default, otherwise the current
 * pack's font file, else the given default.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

@JvmOverloads
fun typeface(fontName: String, default: Typeface = Typeface.DEFAULT): Typeface {
    if (fontName == "default") {
        return Typeface.DEFAULT
    }

    val customFont = AssetPackHolder.getAssetPack()?.fontFile(fontName)?.let { Typeface.createFromFile(it) } ?: default

    return customFont
}
