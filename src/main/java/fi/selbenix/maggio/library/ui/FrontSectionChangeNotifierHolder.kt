package fi.selbenix.maggio.library.ui

/**
 * The one notifier every library swiper reports its selected page to.
 */
object FrontSectionChangeNotifierHolder {
    /**
     * Created on first access of the holder, so every swiper reports to this one notifier.
     */
    val frontSectionChangeNotifier: FrontSectionChangeNotifier = FrontSectionChangeNotifier()
}
