/*
 * Groups a tab bar's colour settings: background, tint, selection view and its background, and
 * title and tint colours for selected and unselected items, each as a ColorGroup.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class TabBarColorConfiguration(
    val tabBarBackgroundColor: ColorGroup,
    val tabBarTintColor: ColorGroup,
    val tabBarSelectionViewColor: ColorGroup,
    val tabBarSelectedItemTitleColor: ColorGroup,
    val tabBarSelectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTitleColor: ColorGroup,
    val tabBarSelectionViewBackgroundColor: ColorGroup,
)
