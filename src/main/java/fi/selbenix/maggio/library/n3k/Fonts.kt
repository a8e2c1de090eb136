/*
 * Turns a requested font family, style, weight and size into a FontDescriptor that wraps an
 * Android Typeface. Three reserved family names go to system typefaces. Any other name must match
 * a configured family whose sources hold an exact style and weight pair, and that source's file is
 * loaded from the current asset pack. Both paths share one ConcurrentHashMap keyed by TypefaceKey,
 * so each name, weight and style combination is built once and then reused. The cache is not a
 * constructor property, so data class equality ignores it and a copy starts with an empty cache.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.util.concurrent.ConcurrentHashMap

data class Fonts(val families: List<FontFamily>) {

    private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

    private fun createTypeface(key: TypefaceKey): Typeface {
        val cached = typefaceCache[key]

        if (cached != null) {
            return cached
        }

        // When there is no asset pack, or it has no file for this name, control falls through to
        // the logged fallback below.
        val localFontFile = AssetPackHolder.getAssetPack()?.fontFile(key.name)
        if (localFontFile != null) {
            return Typeface.createFromFile(localFontFile).also { typefaceCache[key] = it }
        }

        Log.error("unable to load font file with name: $key")

        // The fallback is not cached, so every later request for the same key retries the asset
        // pack and logs again.
        return Typeface.create(key.name, Typeface.NORMAL)
    }

    private fun systemTypeface(base: Typeface, style: Int, weight: Int): Typeface {
        val wantsItalic = style and Typeface.ITALIC != 0

        val systemFontName = "sans-serif"

        // The key name follows base, so "system" and "system-monospaced-digits" at the same weight
        // keep separate cache entries.
        val keyName = if (base == Typeface.MONOSPACE) "$systemFontName:monospace" else systemFontName
        // Weight stays exact in the key, so weights 600 and 700 get separate entries even where
        // both map to the same bold flag below API P.
        val key = TypefaceKey(keyName, weight, if (wantsItalic) FontStyle.ITALIC else FontStyle.NORMAL)

        val cached = typefaceCache[key]

        if (cached != null) {
            return cached
        }

        val result =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Before API P only a bold flag is available. Weight 600 with italic gives
                // BOLD_ITALIC, while 500 stays regular. Only the family name and this flag are
                // passed, so base has no effect on the result here.
                val isStyleBold = weight > 500

                val result =
                    when {
                        wantsItalic && isStyleBold -> Typeface.BOLD_ITALIC
                        wantsItalic -> Typeface.ITALIC
                        isStyleBold -> Typeface.BOLD
                        else -> 0
                    }

                Typeface.create(systemFontName, result)
            } else {
                Typeface.create(base, weight, wantsItalic)
            }

        typefaceCache[key] = result

        return result
    }

    fun fontDescriptor(textStyleValue: TextStyleValue, size: Double): FontDescriptor? {
        return fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, size)
    }

    fun fontDescriptor(family: String, style: FontStyle, weight: Int, size: Double): FontDescriptor? {
        // For the reserved names the style argument is not consulted, and italic is chosen by the
        // family name alone.
        when (family) {
            "system" -> return systemFont(Typeface.DEFAULT, Typeface.NORMAL, weight, size)
            "system-italic" -> return systemFont(Typeface.DEFAULT, Typeface.ITALIC, weight, size)
            "system-monospaced-digits" ->
                return systemFont(Typeface.MONOSPACE, Typeface.NORMAL, weight, size)
        }

        // There is no nearest match: a family with sources at 400 and 700 returns null for a
        // request of 500.
        val fontFamily = this.families.firstOrNull { it.familyName == family } ?: return null

        val font =
            fontFamily.sources.find { it.style == style && it.weight == weight }
                ?: return null

        val typeface = createTypeface(TypefaceKey(font.file, font.weight, font.style))

        return FontDescriptor(typeface, size = size)
    }

    private fun systemFont(base: Typeface, style: Int, weight: Int, size: Double): FontDescriptor {
        val typeface = systemTypeface(base, style, weight)

        return FontDescriptor(typeface, size = size)
    }

    companion object {

        const val textSizeMultiplierName = "textSizeMultiplier"

        fun make(spec: LayoutSpecification): Fonts {
            return Fonts(spec.fonts)
        }
    }
}
