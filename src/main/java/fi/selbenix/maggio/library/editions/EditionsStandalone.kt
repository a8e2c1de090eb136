/*
 * Wraps an Editions instance built from the constructor arguments and, once its asynchronous
 * initialization reports success, builds a download coordinator, tap handler and deleter that
 * share the Editions presenter and download managers. Each feed update result becomes UPDATED or
 * UPDATE_FAILED on a replaying shared flow. Download errors are shown as long toasts from the main
 * scope. The lateinit helpers exist only after initialize returns true, so cleanupOnLogout must
 * not run earlier.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Editions
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class EditionsStandalone(
  appId: String,
  val tokenProvider: EditionsTokenProvider,
  private val application: Application,
  adManager: AdManager,
) {
  private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
  val editions = Editions(
    appId = appId,
    tokenProvider = tokenProvider,
    analyticsListener = null,
    context = application,
    adManager = adManager,
  )
  /**
   * Assigned in the init block, which runs after updateFeedMutableFlow is created because Kotlin
   * runs initializers in declaration order.
   */
  val updateFlow: SharedFlow<UpdateState>
  /**
   * These three are set by continueInitialization; reading any of them before initialize succeeds
   * throws UninitializedPropertyAccessException.
   */
  lateinit var downloadCoordinator: EditionsDownloadCoordinator
  lateinit var editionTapHandler: EditionTapHandler
  lateinit var editionsDeleter: EditionsDeleter
  // Keeps the latest update result for new collectors; newer results are dropped while the buffer is full.
  private val updateFeedMutableFlow = MutableSharedFlow<UpdateState>(
    replay = 1,
    onBufferOverflow = BufferOverflow.DROP_LATEST,
  )

  init {
    updateFlow = updateFeedMutableFlow.asSharedFlow()
  }

  internal fun continueInitialization() {
    downloadCoordinator = EditionsDownloadCoordinator(
      editionPresenter = editions.editionPresenter,
      downloadedEditionsManager = editions.downloadedEditionsManager,
    )
    editionTapHandler = EditionTapHandler(
      application,
      downloadedEditionsProvider = editions.downloadedEditionsProvider,
      editions.editionPresenter,
      downloadCoordinator = downloadCoordinator,
    )
    editionsDeleter = EditionsDeleter(
      downloadedEditionsManager = editions.downloadedEditionsManager,
    )
    // Gives the token provider the same edition provider that cleanupOnLogout uses to resolve
    // downloaded editions.
    tokenProvider.editionProvider = editions.editionProvider

    // Started last because it reads errorFlow from the downloadCoordinator assigned above.
    listenToDownloadErrors()
  }

  private fun listenToDownloadErrors() {
    downloadCoordinator.errorFlow
      .onEach {
        // A null error message falls back to the literal text Unknown error.
        val message = localeContext.getString(
          R.string.ui_error_downloading_edition,
          it.error?.message ?: "Unknown error",
        )

        Toast.makeText(application, message, Toast.LENGTH_LONG).show()
      }
      .launchIn(Scopes.main)
  }

  fun cleanupOnLogout() {
    // Active downloads are cancelled first, and the downloaded list is read before the coroutine
    // launches, so deletion works from the list as it stood at logout.
    downloadCoordinator.activeDownloads.forEach { it.value.cancelCallback() }
    val downloadedEditions = editions.downloadedEditionsProvider.downloadedEditions()
    Scopes.main.launch {
      downloadedEditions
        .mapNotNull {
          getEditionForUuid(
            it.id,
            editions.editionProvider,
          )
        }
        .forEach {
          Log.debug("Deleting edition ${it.title}")
          editionsDeleter.deleteEdition(it)
        }
    }
  }

  /**
   * Suspends until Editions reports back; if the caller was cancelled meanwhile, the callback
   * neither continues initialization nor resumes.
   */
  suspend fun initialize(): Boolean =
    suspendCancellableCoroutine { cont ->
      editions.initialize { success ->
        if (!cont.isCancelled) {
          if (success) {
            continueInitialization()
          }

          cont.resume(success)
        }
      }
    }

  /**
   * Resumes once the feed callback runs, whether the update succeeded or failed.
   */
  suspend fun suspendUpdateFeed(): Unit =
    suspendCancellableCoroutine { cont ->
      updateFeed {
        cont.resume(Unit)
      }
    }

  fun updateFeed() {
    updateFeed { }
  }

  private fun updateFeed(completion: () -> Unit) {
    editions.updateFeed { success ->
      val isUpdated = if (success) {
        UpdateState.UPDATED
      } else {
        UpdateState.UPDATE_FAILED
      }
      // The state is emitted before completion runs, so a suspendUpdateFeed caller resumes only
      // after the result is published.
      updateFeedMutableFlow.tryEmit(isUpdated)
      completion()
    }
  }

  enum class UpdateState {
    UPDATE_FAILED,
    UPDATED,
  }
}
