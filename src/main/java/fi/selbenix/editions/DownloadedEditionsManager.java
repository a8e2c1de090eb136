package fi.selbenix.editions;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface DownloadedEditionsManager {

    /**
     * The callback runs after the edition with the given id is deleted.
     */
    void deleteEdition(UUID editionId, Function0 function0);

    void deleteAllDownloadedEditions(Function1 function1, Function0 function0);
}
