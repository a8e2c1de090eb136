package fi.selbenix.common.utils;

import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.maggio.library.news.NewsFeedCache;
import fi.selbenix.maggio.library.news.NewsFeedsUpdater;

import kotlin.jvm.functions.Function0;

/**
 * One Runnable class is shared by several call sites, and classId picks which static lambda runs
 * the block. Changing any case number means changing every constructor call that passes it.
 */
public final class HandlerExtensionsKt$$ExternalSyntheticLambda0 implements Runnable {
    public final Function0 block;
    public final int classId;

    public HandlerExtensionsKt$$ExternalSyntheticLambda0(Function0 function, int i) {
        this.classId = i;
        this.block = function;
    }

    @Override
    public final void run() {
        int i = this.classId;
        Function0 function = this.block;
        switch (i) {
            case 0:
                HandlerExtensionsKt.$r8$lambda$XaEEd6v_j_dWA3BJpBRZslGByCo(function);
                return;
            case 1:
                HandlerExtensionsKt.$r8$lambda$93K4beURztdVi4U20jVTeA30bEE(function);
                return;
            case 2:
                OnDiskEditionsProvider.$r8$lambda$ucjMR_jovVXX2jvd8NI3xnzkPJw(function);
                return;
            case 3:
                NewsFeedCache.$r8$lambda$y91xZ0Dyx0rnE2NqH0TIrpz0Dgo(function);
                return;
            case 4:
                NewsFeedsUpdater.$r8$lambda$qZxTr2kpBfom5SL_Lf5SjggNNa8(function);
                return;
            // Every id not listed above, including negative ones, falls through to this
            // NewsFeedsUpdater lambda, so an unknown selector runs it instead of failing.
            default:
                NewsFeedsUpdater.$r8$lambda$_zRX4B6k_SYuFp4mbWyvaEXrI0g(function);
                return;
        }
    }
}
