package fi.selbenix.editions;

import android.graphics.Bitmap;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.interfaces.Cancelable;

public interface EditionCoverProvider {

    /**
     * The callback receives the result; the returned handle cancels the request.
     */
    Cancelable coverBitmapForEdition(Edition edition, IntSize intSize, Completion completion);

    /**
     * Receives either the bitmap or the reason there is none.
     */
    interface Completion {
        void invoke(Bitmap bitmap, CoverError error);
    }
}
