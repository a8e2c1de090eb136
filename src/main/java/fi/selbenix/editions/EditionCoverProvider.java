package fi.selbenix.editions;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.interfaces.Cancelable;

import kotlin.jvm.functions.Function2;

public interface EditionCoverProvider {

    /**
     * The callback receives the result; the returned handle cancels the request.
     */
    Cancelable coverBitmapForEdition(Edition edition, IntSize intSize, Function2 function2);
}
