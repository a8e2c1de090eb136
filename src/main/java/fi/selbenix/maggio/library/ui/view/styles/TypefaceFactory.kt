/*
 * Resolves font names to Typeface objects. Names starting with "default" map to built-in platform
 * typefaces, and any other name is loaded from the current asset pack's font file.
 * typefaceFromName is the only public entry point and picks between the two paths. Loaded fonts go
 * into one HashMap shared by every call, so each asset font file is read at most once per name
 * once it succeeds.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

import java.util.HashMap

/**
 * Loading and accessing fonts by name.
 */

private val typeFaceCache = HashMap<String, Typeface>()

/**
 * A cache hit returns at once; otherwise the asset pack's font file is loaded and stored. With no
 * asset pack or no file for the name, an error is logged and the platform is asked for a family of
 * that name; that fallback is not cached, so the lookup and the log repeat on every call.
 */
private fun createTypeFace(typefaceName: String): Typeface {
    typeFaceCache[typefaceName]?.let { return it }

    AssetPackHolder.getAssetPack()?.fontFile(typefaceName)?.let {
        val typeface = Typeface.createFromFile(it)
        typeFaceCache[typefaceName] = typeface
        return typeface
    }
    Log.error("unable to load font file with name: $typefaceName")
    return Typeface.create(typefaceName, Typeface.NORMAL)
}

/**
 * Names without a matching branch, such as "default-italic", fall through to Typeface.DEFAULT.
 */
private fun defaultTypefaceFromName(fontName: String): Typeface {
    return when (fontName) {
        "default" -> Typeface.DEFAULT
        "default-bold" -> Typeface.DEFAULT_BOLD
        "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)

        "system" -> Typeface.DEFAULT
        "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)
        "default-monospaced-digits", "system-monospaced-digits" -> Typeface.MONOSPACE
        else -> Typeface.DEFAULT
    }
}

/**
 * This is a prefix match, so any name beginning with "default" takes the built-in path.
 */
private fun isDefaultFontName(fontName: String) = fontName.startsWith("default")

fun typefaceFromName(fontName: String) =
        if (isDefaultFontName(fontName)) defaultTypefaceFromName(fontName)
        else createTypeFace(fontName)
