/*
 * Describes how a BottomNavigationView looks and applies it in configureBottomTabBar: icon and
 * text tints by checked state, a drawn background with a separator line along the top, and either
 * hidden labels or a title font. The nullable secondary constructor and defaultConfig both fall
 * back to the DEFAULT_ colours, size 11 and visible titles. Colours are resolved against the tab
 * bar context's current theme when configureBottomTabBar runs and are not updated afterwards, so a
 * theme change needs another call.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.MaterialShapeDrawable
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_ACTIVE_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_BACKGROUND_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_INACTIVE_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_SEPARATOR_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.setTabBarFont

class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup,
    val activeColor: ColorGroup,
    val inactiveColor: ColorGroup,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: ColorGroup,
    val hideTitles: Boolean
) {

    // Missing values fall back to the defaults
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?
    ) : this(
        backgroundColor ?: DEFAULT_BACKGROUND_COLOR,
        activeColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveColor ?: DEFAULT_INACTIVE_COLOR,
        fontName,
        fontSize ?: 11f,
        separatorBarColor ?: DEFAULT_SEPARATOR_COLOR,
        hideTitles ?: false
    )

    /**
     * Gives the same values the secondary constructor uses when every argument is null.
     */
    companion object {

        fun defaultConfig(): BottomTabBarConfiguration {
            return BottomTabBarConfiguration(
                DEFAULT_BACKGROUND_COLOR,
                DEFAULT_ACTIVE_COLOR,
                DEFAULT_INACTIVE_COLOR,
                null,
                11f,
                DEFAULT_SEPARATOR_COLOR,
                false
            )
        }
    }

    private fun typeFace(): Typeface {
        // The font name is looked up in the current asset pack; a null name, no pack or no font
        // file gives DEFAULT_BOLD.
        val font = fontName?.let { AssetPackHolder.getAssetPack()?.fontFile(it)?.let { file -> Typeface.createFromFile(file) } } ?: Typeface.DEFAULT_BOLD

        return font
    }

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        val checkedState = intArrayOf(android.R.attr.state_checked)
        // The negated attribute matches any state that is not checked, so together the two entries
        // cover every state.
        val unCheckedState = intArrayOf(-android.R.attr.state_checked)

        // Entries are paired by index: checked uses activeColor and unchecked uses inactiveColor.
        val colorStateList = ColorStateList(
            arrayOf(checkedState, unCheckedState),
            intArrayOf(
                activeColor.colorForCurrentTheme(tabBar.context),
                inactiveColor.colorForCurrentTheme(tabBar.context)
            )
        )
        tabBar.itemIconTintList = colorStateList
        tabBar.itemTextColor = colorStateList

        // This draw ignores any shape and paints a plain rectangle, so the bar has no rounded
        // corners or elevation shading from this drawable.
        tabBar.background = object : MaterialShapeDrawable() {
            private val backgroundPaint = Paint()
            private val separatorPaint = Paint()
            // In dp; it is converted on every draw.
            private val separatorHeight = 1f

            init {
                backgroundPaint.color = backgroundColor.colorForCurrentTheme(tabBar.context)
                separatorPaint.color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            override fun draw(canvas: Canvas) {
                // The background fills the whole bounds first so the separator is painted on top
                // of it.
                canvas.drawRect(bounds, backgroundPaint)
                // The strip runs from the top edge down by the converted height; toInt truncates,
                // so a conversion below one pixel gives an empty strip.
                canvas.drawRect(
                    Rect(
                        bounds.left, bounds.top,
                        bounds.right, bounds.top + Helpers.convertDpToPixels(tabBar.context, separatorHeight).toInt()
                    ),
                    separatorPaint
                )
            }
        }

        // With titles hidden, the font and size are never applied.
        if (hideTitles) {
            tabBar.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_UNLABELED
        } else {
            setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }
}
