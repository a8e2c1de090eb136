package fi.selbenix.ads;

import java.io.File;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * One Function0 class that serves several call sites; $r8$classId picks the body, and f$0 and f$1
 * hold that call's captured values.
 */
public final /* synthetic */ class AdBackgroundTask implements Function0 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ AdBackgroundTask(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$r8$classId) {
            // Case 0 is the background copy step of copyMraidAndStartLoading.
            case 0:
                AdManagerInternal adManagerInternal = (AdManagerInternal) this.f$0;
                Ad ad = (Ad) this.f$1;
                adManagerInternal.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                return null;
            case 1:
                File file = (File) this.f$1;
                return AdDiskMapper.mapContainer((Map) this.f$0, file);
            case 2:
                ((MraidManager) this.f$0).mMraidFiles.saveMraid((String) this.f$1);
                return null;
            case 3:
                return ((NativeImageLayer) this.f$0).decodeImage((String) this.f$1);
            // Every unlisted id runs the native config load that loadAdView starts in the
            // background.
            default:
                return ((AdView) this.f$0).loadNativeAdConfigIfNotDisposed((Ad) this.f$1);
        }
    }
}
