/*
 * Exposes a news article to expression evaluation as named fields, mapping each known name to an
 * article property or a value derived from one, and any other name to the article's raw values.
 * Child articles are wrapped recursively, paywall access goes through its own wrapper, and "raw"
 * yields the whole raw-value map as a namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

internal class EvaluationNamespaceArticleWrapper(
    val article: NewsArticle
) : EvaluationNamespace {
    init {
        if (null == article.rawValues) {
            Log.warn("Article `rawValues` is null")
        }
    }

    /**
     * Built on the first request for "raw" and reused after that; null when the article has no raw
     * values.
     */
    private val rawValuesNamespace by lazy { article.rawValues?.let { MapNamespace(it) } }

    override operator fun get(name: String) = when (name) {
        "list_group_title" -> article.listGroupTitle
        "list_layout_style" -> article.layoutStyle
        "title" -> article.title
        "date" -> article.date
        "status_label" -> article.statusLabel
        "status_label_color" -> article.statusLabelColor()
        "publisherID" -> article.publisherId
        "lead" -> article.headlineSummary
        "kicker" -> article.kicker
        "summary" -> article.headlineSummary
        "byline" -> article.byline
        "image_url" -> {
            // With both a thumbnail crop and a list image URL, the URL is used unchanged when
            // useRawListImageUrl is true and is otherwise centered on the crop point; if either is
            // missing, the plain list URL, possibly null, is returned.
            val scaledURL = article.thumbnailCrop?.let { crop ->
                article.listImageUrl?.let { url ->
                    article.useRawListImageUrl?.takeIf { it }?.let {
                        url
                    } ?: ScaledImageUrlProvider.centeredImageUrl(
                        url,
                        crop.centerX,
                        crop.centerY,
                    )
                }
            }
            scaledURL ?: article.listImageUrl
        }
        "image_width" -> article.imageWidth
        "image_height" -> article.imageHeight
        "image_crop" -> when (article.imageCrop) {
            null -> "none"
            NewsImageCrop.CIRCLE -> "circle"
        }
        "children" -> when (val children = article.children) {
            // Missing children read as an empty list rather than null.
            null -> emptyList<Any>()
            else -> children.map { EvaluationNamespaceArticleWrapper(it) }
        }
        "collection_header_title" -> article.collectionTitle
        "collection_header_subtitle" -> article.collectionSubtitle
        "collection_header_icon_asset" -> article.collectionIconAsset
        "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(article.meteredPaywallAccessType)
        "raw" -> rawValuesNamespace
        else -> article.rawValues?.get(name)
    }
}
