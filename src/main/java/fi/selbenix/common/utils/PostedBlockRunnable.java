/*
 * Runnable posted by HandlerExtensionsKt that holds a block and a selector id; run dispatches on
 * the id, with 0 and 1 going through HandlerExtensionsKt's bridge methods, which invoke the block.
 */
package fi.selbenix.common.utils;

import kotlin.jvm.functions.Function0;

public final class PostedBlockRunnable implements Runnable {
    public final Function0 block;
    public final int classId;

    public PostedBlockRunnable(Function0 function, int i) {
        this.classId = i;
        this.block = function;
    }

    @Override
    public final void run() {
        int i = this.classId;
        Function0 function = this.block;
        switch (i) {
            case 0:
                HandlerExtensionsKt.runPostedDelayed(function);
                return;
            case 1:
                HandlerExtensionsKt.runPostedAtTime(function);
                return;
            // Every other id runs the block directly.
            default:
                function.invoke();
                return;
        }
    }
}
