/*
 * Exposes a title's fields to expression evaluation by name, returning null for unknown names.
 */
package fi.selbenix.maggio.library.n3k

public data class TitleInfo(
  val title: String,
  val subtitle: String?,
  val brandImage: String?,
  val type: TitleType,
  val articleInfo: ArticleInfo,
) : EvaluationNamespace {

    override fun get(name: String): Any? = when (name) {
        "title" -> title
        "subtitle" -> subtitle
        "brandImage" -> brandImage
        "type" -> when (type) {
          TitleType.CAROUSEL -> "carousel"
          TitleType.COLLECTION -> "collection"
          TitleType.SMALL_LIST_GROUP -> "smallListGroup"
        }
        "articleInfo" -> articleInfo
        else -> null
    }
}
