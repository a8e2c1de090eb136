/*
 * Holds tab bar sizes in dp and the text styles for selected and unselected tab titles.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class AppUiConfiguration(
    val tabBarSelectedIndicatorHeightDP: Int,
    val tabBarViewTopPaddingDP: Int,
    val tabBarViewBottomPaddingDP: Int,
    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle
)
