/*
 * Creates an external consent tool by reflection, using the class named in a string resource and
 * its (String, Context, CmpPresentationHelper) constructor. Returns null when the name is blank or
 * when the instance's id differs from the requested one.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.maggio.library.standalone.R

fun externalCmp(
    id: String,
    jsonConfig: String,
    context: Context,
    presentationHelper: CmpPresentationHelper,
): ExternalCmp? {
    val appId = context.resources.getString(R.string.m_external_cmp)
    if (appId.isBlank()) return null
    return try {
        val clazz = Class.forName(appId)
        val constructor = clazz.getConstructor(
            String::class.java,
            Context::class.java,
            CmpPresentationHelper::class.java,
        )
        val cmp = constructor.newInstance(jsonConfig, context, presentationHelper) as ExternalCmp
        if (cmp.id != id) null else cmp
    } catch (e: Exception) {
        // Failures in class lookup, constructor lookup, instantiation or the cast are logged and
        // give null.
        Log.error(e)
        null
    }
}
