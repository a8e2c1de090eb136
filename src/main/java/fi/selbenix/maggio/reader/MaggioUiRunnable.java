/*
 * Wraps one of four deferred HTML-loading calls in a single Runnable, chosen by classId, with five
 * Object slots and one String slot as arguments that run casts back to the types each case
 * expects. Each constructor fills the slots in the layout its id's case reads.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.library.localnews.LocalNewsEditorPresenter;
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;

import java.io.File;

public final class MaggioUiRunnable implements Runnable {
    public final int classId;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final String sixth;

    /**
     * Id 1 form: the file goes into the fifth slot, and the fixed content type "text/html;
     * charset=UTF-8" and encoding "UTF-8" go into the third and fourth slots.
     */
    public MaggioUiRunnable(File file, LocalNewsEditorPresenter localNewsEditorPresenter, MraidWebViewWrapper mraidWebViewWrapper, String str) {
        this.classId = 1;
        this.fifth = file;
        this.first = localNewsEditorPresenter;
        this.second = mraidWebViewWrapper;
        this.sixth = str;
        this.third = "text/html; charset=UTF-8";
        this.fourth = "UTF-8";
    }

    /**
     * Fits id 2 and any id outside 1 to 3: the content type and encoding land in the fourth and
     * fifth slots, where case 2 and the default case read them, so passing 1 or 3 here makes those
     * cases cast the wrong slots.
     */
    public MaggioUiRunnable(Object obj, Object obj2, MraidWebViewWrapper mraidWebViewWrapper, String str, int i) {
        this.classId = i;
        this.first = obj;
        this.second = obj2;
        this.third = mraidWebViewWrapper;
        this.sixth = str;
        this.fourth = "text/html; charset=UTF-8";
        this.fifth = "UTF-8";
    }

    public MaggioUiRunnable(String str, MraidWebViewWrapper mraidWebViewWrapper, String str2, String str3, String str4, PurchaseFlowViewPresenter purchaseFlowViewPresenter) {
        // Id 3 form: the leading string goes into the String slot and the presenter into the fifth
        // slot, with the caller supplying the remaining three strings.
        this.classId = 3;
        this.sixth = str;
        this.first = mraidWebViewWrapper;
        this.second = str2;
        this.third = str3;
        this.fourth = str4;
        this.fifth = purchaseFlowViewPresenter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            // Any id other than 1, 2 or 3, including 0, calls loadHtmlFileInBackground on the
            // presenter in the first slot with the asset file in the second.
            default:
                ((PurchaseFlowViewPresenter) this.first).loadHtmlFileInBackground((AssetPackHtmlFile) this.second, (MraidWebViewWrapper) this.third, this.sixth, (String) this.fourth, (String) this.fifth);
                return;
            case 1:
                ((LocalNewsEditorPresenter) this.first).postHtmlToUiExecutor((File) this.fifth, (MraidWebViewWrapper) this.second, this.sixth, (String) this.third, (String) this.fourth);
                return;
            case 2:
                AssetPackHtmlFile assetPackHtmlFile = (AssetPackHtmlFile) this.first;
                ((PaywallMeterOverlay) this.second).loadOverlayHtml(assetPackHtmlFile, (MraidWebViewWrapper) this.third, this.sixth, (String) this.fourth, (String) this.fifth);
                return;
            case 3:
                String str = this.sixth;
                ((PurchaseFlowViewPresenter) this.fifth).loadHtmlFileOnUi(str, (MraidWebViewWrapper) this.first, (String) this.second, (String) this.third, (String) this.fourth);
                return;
        }
    }
}
