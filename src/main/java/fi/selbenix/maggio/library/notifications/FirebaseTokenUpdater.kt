/*
 * Asks FirebaseMessaging for the current token and passes either the token or the exception to the
 * caller's callbacks on the main thread. The pending task is kept in instanceIdTask until one of
 * the listeners clears it.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

internal class FirebaseTokenUpdater {

    private var instanceIdTask: Task<*>? = null

    fun updateToken(completion: (String?) -> Unit, error: (Exception) -> Unit) {
        val task = FirebaseMessaging.getInstance().token

        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
            completion(it)
            instanceIdTask = null
        }

        task.addOnFailureListener(TaskExecutors.MAIN_THREAD) { e ->
            Librarian.reportError("Error getting Firebase ID", e)
            // The error is reported to Librarian before the caller's callback runs.
            error(e)
            instanceIdTask = null
        }

        instanceIdTask = task
    }
}
