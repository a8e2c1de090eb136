/*
 * Zero-argument function that always returns null, typed as Void.
 */
package fi.selbenix.maggio.library.news

object NewsArticleNullLambda : Function0<Void?> {
  override fun invoke(): Void? = null
}
