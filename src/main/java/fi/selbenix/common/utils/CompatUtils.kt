package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /**
     * Passes no theme, so theme attributes in the drawable stay unresolved. The result may be
     * null.
     */
    @JvmStatic
    fun getDrawableCompat(resources: Resources, @DrawableRes id: Int): Drawable? = ResourcesCompat.getDrawable(resources, id, null)

    /**
     * The manager for the fragment's own child fragments, or null while it is not attached.
     */
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.host != null) fragment.childFragmentManager else null
}
