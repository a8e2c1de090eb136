package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment

/**
 * One tab of a [TabBarController].
 */
interface ITab {
    /**
     * Title and icon shown in the tab bar.
     */
    data class LocalInfo(val title: String, val icon: Drawable)

    /**
     * Names a tab for links that open it.
     */
    data class IdentifierInfo(val identifier: String)

    /**
     * TabBarController reads this only when filling the menu, so later changes do not show there.
     */
    val localInfo: LocalInfo

    /**
     * Unique among the controller's tabs; also the id of the tab's menu item.
     */
    val id: Int

    /**
     * Null when no link can name this tab.
     */
    val identifierInfo: IdentifierInfo?

    /**
     * Makes the tab's content; called when the tab is first shown.
     */
    fun fragment(): Fragment
}
