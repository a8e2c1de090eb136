/*
 * Runs one of five deferred jobs as a Function0: copying an ad's MRAID files,
 * AdDiskMapper.mapContainer, MraidManager's saveMraid, decoding an image on a NativeImageLayer, or
 * loading an AdView's native ad config.
 */
package fi.selbenix.ads;

import java.io.File;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * One Function0 class that serves several call sites; kind picks the body, and target and argument
 * hold that call's captured values.
 */
public final /* synthetic */ class AdBackgroundTask implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object target;
    public final /* synthetic */ Object argument;

    public /* synthetic */ AdBackgroundTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kinds 0 and 2 return null and the others return their call's result. target and argument
        // must hold the types cast for the chosen kind, or invoke throws ClassCastException.
        switch (this.kind) {
            case 0:
                AdManagerInternal adManagerInternal = (AdManagerInternal) this.target;
                Ad ad = (Ad) this.argument;
                adManagerInternal.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                return null;
            case 1:
                File file = (File) this.argument;
                return AdDiskMapper.mapContainer((Map) this.target, file);
            case 2:
                ((MraidManager) this.target).mMraidFiles.saveMraid((String) this.argument);
                return null;
            case 3:
                return ((NativeImageLayer) this.target).decodeImage((String) this.argument);
            default:
                // Every kind other than 0 to 3 lands here.
                return ((AdView) this.target).loadNativeAdConfigIfNotDisposed((Ad) this.argument);
        }
    }
}
