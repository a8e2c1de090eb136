/*
 * Fetches the Play services app set ID as a Single that emits once, with task callbacks on the
 * main thread and downstream delivery on the UI scheduler. Failures never reach subscribers as
 * errors; they yield AppSetInfo.empty().
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.TaskExecutors
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single

object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single.create { emitter ->
            AppSet.getClient(context).appSetIdInfo
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
                    // Copies the ID and its scope from the task result into AppSetInfo.
                    emitter.onSuccess(AppSetInfo(it.id, it.scope))
                }
                // A failed lookup resolves to an empty AppSetInfo instead of an error
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) {
                    emitter.onSuccess(AppSetInfo.empty())
                }
        }
            .onErrorReturn { AppSetInfo.empty() }
            .observeOn(UiScheduler.scheduler)
    }
}
