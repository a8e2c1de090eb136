/*
 * Keeps one styling controller per string key in a static map and creates each one lazily from a
 * factory. setFactory must be called before the first lookup of a key not yet stored. Invalidating
 * a key makes the next lookup for it build a fresh controller from the current factory.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.Log;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;

public final class FeedStylingControllerHolder {
    public static final FeedStylingControllerHolder INSTANCE = new FeedStylingControllerHolder();

    private static Function0<FeedStylingController> factory;
    /**
     * Static, so every user of INSTANCE shares the same controller for a given key.
     */
    private static final HashMap<String, FeedStylingController> store = new HashMap<>();

    private FeedStylingControllerHolder() {
    }

    public final FeedStylingController getFeedStylingController(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        FeedStylingController existing = store.get(key);
        if (existing == null) {
            if (factory == null) {
                throw new IllegalStateException("FeedStylingControllerHolder factory not set");
            }
            Function0<FeedStylingController> currentFactory = factory;
            FeedStylingController controller = currentFactory.invoke();
            // A factory that returns null gets the same message as a missing factory, and nothing
            // is stored for the key.
            if (controller == null) {
                throw new IllegalStateException("FeedStylingControllerHolder factory not set");
            }
            Log.debug("creating new FeedStylingController");
            // The controller is stored before it is returned so later calls reuse it. For example,
            // two lookups of key "a" invoke the factory only once.
            store.put(key, controller);
            return controller;
        }
        return existing;
    }

    public final void setFactory(Function0<FeedStylingController> factory) {
        Intrinsics.checkNotNullParameter(factory, "factory");
        FeedStylingControllerHolder.factory = factory;
    }

    public final void invalidateFeedStylingController(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Removing a key that is not stored does nothing.
        store.remove(key);
    }
}
