/*
 * Groups the colors, indicator thickness, title text styles and tab bar paddings used to style a
 * tab navigator into one value.
 */
package fi.selbenix.maggio.library.ui.tabs

import androidx.annotation.ColorInt

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * As a data class it has value equality and copy() for variants that change single fields.
 */
data class TabNavigatorTheme(
    @ColorInt val backgroundColor: Int,
    @ColorInt val selectedIndicatorColor: Int,
    val selectedIndicatorThickness: Float,
    @ColorInt val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle,
    val unselectedItemTitleStyle: TextViewStyle,
    val tabBarViewTopPadding: Int,
    val tabBarViewBottomPadding: Int,
)
