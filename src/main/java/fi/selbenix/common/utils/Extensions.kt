package fi.selbenix.common.utils

import android.content.Context
import android.os.Handler

// Kotlin forms of the functions in the *Kt facades beside this file.

fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) = HandlerExtensionsKt.postDelayed(this, delayMillis, block)

fun Context.isDarkModeEnabled(): Boolean = DarkModeKt.isDarkModeEnabled(this)

/**
 * URLDownloadMemoryResponse.responseHeader relies on this, and its header names match in any case.
 */
fun <T> Map<String, T>.getCaseInsensitive(key: String): T? = MapExtensionsKt.getCaseInsensitive(this, key)

fun richieSdkGitCommitHash(): String = RichieSdkUtilsKt.richieSdkGitCommitHash()
