package fi.selbenix.common.extensions

import android.content.SharedPreferences
import android.widget.ImageView
import org.json.JSONObject
import kotlin.math.abs

// Kotlin forms of the functions in the *Kt facades beside this file.

fun String?.ifNotNullOrBlank(): String? = StringKt.ifNotNullOrBlank(this)

/**
 * This overload is chosen when a block is passed; it still returns the string.
 */
fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? = StringKt.ifNotNullOrBlank(this, block)

fun JSONObject.nonEmptyString(key: String): String? = JSONKt.nonEmptyString(this, key)

fun SharedPreferences.editAndApply(editBlock: SharedPreferences.Editor.() -> Unit) = SharedPreferencesKt.editAndApply(this, editBlock)

fun SharedPreferences.editAndCommit(editBlock: SharedPreferences.Editor.() -> Unit) = SharedPreferencesKt.editAndCommit(this, editBlock)

fun ImageView.setTintColorFromInt(color: Int?) = ImageViewKt.setTintColorFromInt(this, color)

/**
 * True within 1e-6 of zero, where a computed size is taken as none.
 */
fun Double.isAlmostZero(): Boolean = abs(this) < 1e-6
