/*
 * Builds one merged local news feed from the feeds of several tabs and reports the outcome to
 * registered listeners. Each update() reads the tab ids from the id list manager, turns them into
 * feed providers through the factory, and resolves the merge script's path in the asset pack. It
 * then builds a new LocalNewsFeedProvider and forwards its asynchronous success or error to every
 * listener that is still alive. A missing id list, an empty id list, a missing merge asset or a
 * missing script path makes it report a failure at once and stop.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import java.io.File
import java.lang.ref.WeakReference

public class LocalNewsFeedInteractor(private val tabGroupConfig: TabGroupConfig) {

    public interface LocalNewsFeedInteractorListener {
        public fun onUpdateContent(newsFeed: NewsFeed)
        public fun onFailUpdatingContent(exception: Exception)
    }

    /**
     * Replaced on each update() that gets past the checks, so only the latest provider stays
     * referenced.
     */
    private var localNewsFeedProvider: LocalNewsFeedProvider? = null

    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager>
    private val feedProviderFactory: NewsFeedProviderFactory?
    private val listeners = mutableListOf<WeakReference<LocalNewsFeedInteractorListener>>()
    private val assetPack : AssetPack?

    init {
        localNewsFeedIdListManager = Provider.getLocalNewsFeedIdListManager()
        feedProviderFactory = NewsFeedProviderFactoryHolder.factory
        assetPack = AssetPackHolder.getAssetPack()
    }

    private fun notifyListenersOnFailUpdatingContent(exception: java.lang.Exception) {
        listeners.forEach {
            it.get()?.onFailUpdatingContent(exception)
        }
    }

    private fun notifyListenersOnUpdateContent(newsFeed: NewsFeed) {
        listeners.forEach {
            it.get()?.onUpdateContent(newsFeed)
        }
    }

    public fun addListener(listener: LocalNewsFeedInteractorListener) {
        // Duplicates are detected by equality with the live referent, and a cleared entry never
        // matches, so a listener is added at most once while it is alive.
        if (listeners.find { it.get() == listener } == null) {
            listeners.add(WeakReference(listener))
        }
    }

    public fun removeListener(listener: LocalNewsFeedInteractorListener) {
        val item : WeakReference<LocalNewsFeedInteractorListener>? = listeners.find { it.get() == listener }
        if (item != null) {
            listeners.remove(item)
        }
    }

    public fun update() {
        val ids = localNewsFeedIdListManager.get()?.ids
        if (ids == null) {
            notifyListenersOnFailUpdatingContent(java.lang.Exception("Unable to get local feeds ids"))
            return
        }
        if (ids.isEmpty()) {
            notifyListenersOnFailUpdatingContent(java.lang.Exception("Empty ids"))
            return
        }

        // Ids that have no provider are dropped silently, and so are all ids when the factory is
        // null, so the provider list can be empty even for non-empty ids.
        val providers = ids.mapNotNull { feedProviderFactory?.getNewsFeedProviderFromTabId(it) }.toList()
        val dataProvider = FeedsDataProvider(providers)

        val mergeFunctionAsset = tabGroupConfig.feedMergeFunctionAsset
        if (mergeFunctionAsset == null) {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return
        }

        // Null when no asset pack is available or when the pack cannot resolve the asset.
        val mergeFunctionFilePath = assetPack?.getFilePath(mergeFunctionAsset)
        if (mergeFunctionFilePath == null) {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return
        }

        // The script is read from disk only when merge() runs, which is on the provider's executor
        // thread and not on the caller's.
        val merger = LocalNewsFeedsMerger {
            Helpers.loadStringFromDisk(File(mergeFunctionFilePath))
        }
        // May be null; it is passed on to the transformer and used in error messages.
        val localFeedId = tabGroupConfig.feedMergeFunctionFeedIdentifier

        val transformer = feedProviderFactory?.feedTransformer
        localNewsFeedProvider = LocalNewsFeedProvider(localFeedId, dataProvider, merger, transformer)

        // Results arrive later; an error is wrapped in a new Exception before listeners see it.
        localNewsFeedProvider?.apply {
            update().success {
                notifyListenersOnUpdateContent(it)
            }.error {
                notifyListenersOnFailUpdatingContent(java.lang.Exception(it))
            }
        }
    }
}
