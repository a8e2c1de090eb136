/*
 * Builds springboard content from editions and republishes it whenever the editions source signals
 * an update. Construction subscribes to that update flow in the given scope. Each signal runs a
 * refresh on the fs context that fetches the first edition for each product tag and the editorial
 * editions when a config exists, then emits one combined value.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EditionsSpringboardContentProvider(
    private val productTags: List<String>,
    private val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {

    /**
     * With default settings there is no replay or buffer, so emit waits for active collectors and
     * a value emitted with none is dropped.
     */
    private val contentMutableFlow: MutableSharedFlow<SpringboardContent> = MutableSharedFlow()
    val contentFlow: SharedFlow<SpringboardContent> = contentMutableFlow.asSharedFlow()

    // region Init

    init {
        // Content is built only on update signals, so nothing is emitted before the first one.
        editionsStandalone.updateFlow
            .onEach { updateContent() }
            .launchIn(scope)
    }

    // endregion

    // region Private

    private suspend fun editionsForProducts(products: List<String>): List<Edition> = suspendCoroutine { telephone ->
        editionsStandalone.editions.editionProvider.editions(products).next { callback ->
            val editions = callback.getOrNull()?.editions.orEmpty()
            // A failed or empty fetch resumes with an empty list instead of throwing.
            telephone.resume(editions)
        }
    }

    private suspend fun latestEditionForProduct(product: String): Edition? = suspendCoroutine { telephone ->
        editionsStandalone.editions.editionProvider.editions(tags = listOf(product)).next { callback ->
            val editions = callback.getOrNull()?.editions.orEmpty()
            telephone.resume(editions.firstOrNull())
        }
    }

    private suspend fun updateContent() = withContext(CoroutineContexts.fs) {
        val editionProducts = mutableListOf<Edition>()
        // Tags are queried in order, skipping those without editions: tags a, b, c with b empty
        // give the editions of a and c.
        productTags.forEach { productTag ->
            latestEditionForProduct(productTag)?.let(editionProducts::add)
        }

        // A null config leaves the editorial section null.
        val editorialProductsContent = editorialProductsConfig
            ?.run {
                val editions = editionsForProducts(products)
                EditorialProductsContent(title, titleColor, editions)
            }

        val newContent = SpringboardContent(editionProducts, editorialProductsContent)
        contentMutableFlow.emit(newContent)
    }

    // endregion

}
