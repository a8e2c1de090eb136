package fi.selbenix.maggio.library.n3k

import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.util.Locale

/** What the standard functions need from their surroundings. */
interface FunctionEnvironment {
    val locale: Locale
}

/** Reads the app's current locale on each use, so a language change is picked up at once. */
object DynamicFunctionEnvironment : FunctionEnvironment {
    /**
     * Values computed earlier keep the locale they were made with.
     */
    override val locale: Locale
        get() = LocaleContextHolder.INSTANCE.getLocaleContext().locale
}
