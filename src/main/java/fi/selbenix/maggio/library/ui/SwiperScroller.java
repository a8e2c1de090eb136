/*
 * Asks a tab host to show the tab with a given identifier, optionally with a UUID and a completion
 * callback.
 */
package fi.selbenix.maggio.library.ui;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SwiperScroller {
    void showTabFor(String identifier);

    void showTabFor(String identifier, UUID uuid, Function0<Unit> completion);
}
