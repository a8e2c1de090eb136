/*
 * Holds one lazily built Gson that parses Date fields with DateParser and serves as a base for
 * other parsers.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date

public object GsonProvider {
    public val defaultGson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateParser())
            .create()
    }
}
