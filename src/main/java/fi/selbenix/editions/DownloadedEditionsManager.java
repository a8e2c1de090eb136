/*
 * Declares removal of downloaded editions, either one by id or all of them, with callbacks passed
 * into each call.
 */
package fi.selbenix.editions;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface DownloadedEditionsManager {

    void deleteEdition(UUID editionId, Function0<Unit> function0);

    void deleteAllDownloadedEditions(Function1<? super UUID, Unit> function1, Function0<Unit> function0);
}
