package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.SelectionItemAction

/**
 * Opens a link inside the app when it is a universal link or a purchase flow callback. completion
 * is told whether the link was handled; null or NOT_HANDLED leave the link to the caller.
 */
interface IUniversalLinkOpener {
    /**
     * When completion gets false, the caller opens the link itself.
     */
    fun tryToOpenUniversalLink(url: String, completion: (Boolean) -> Unit): SelectionItemAction?

    fun isUniversalLink(url: String): Boolean
}
