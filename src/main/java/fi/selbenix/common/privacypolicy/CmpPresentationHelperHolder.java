/*
 * A single shared CmpPresentationHelper that forwards showView and removeView to whichever helper
 * was last passed to setPresentationHelper. Until a helper is set, or after it is set back to
 * null, both calls do nothing beyond the null check on the view. The helper lives in a static
 * field, so every user of INSTANCE sees the same one.
 */
package fi.selbenix.common.privacypolicy;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CmpPresentationHelperHolder implements CmpPresentationHelper {
    public static final CmpPresentationHelperHolder INSTANCE = new CmpPresentationHelperHolder();
    private static CmpPresentationHelper presentationHelper;

    @Override // fi.selbenix.common.privacypolicy.CmpPresentationHelper
    public void removeView(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Reads the field once into a local, so the null check and the call use the same helper
        // even if it is replaced in between.
        CmpPresentationHelper cmpPresentationHelper = presentationHelper;
        if (cmpPresentationHelper != null) {
            cmpPresentationHelper.removeView(view);
        }
    }

    @Override // fi.selbenix.common.privacypolicy.CmpPresentationHelper
    public void showView(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        CmpPresentationHelper cmpPresentationHelper = presentationHelper;
        if (cmpPresentationHelper != null) {
            cmpPresentationHelper.showView(view);
        }
    }

    private CmpPresentationHelperHolder() {
    }

    public final CmpPresentationHelper getPresentationHelper() {
        return presentationHelper;
    }

    public final void setPresentationHelper(CmpPresentationHelper cmpPresentationHelper) {
        presentationHelper = cmpPresentationHelper;
    }
}
