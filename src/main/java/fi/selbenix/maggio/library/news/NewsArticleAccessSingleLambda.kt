/*
 * Callback receiver that immediately passes the stored access string to success and never calls
 * onFailure.
 */
package fi.selbenix.maggio.library.news

class NewsArticleAccessSingleLambda(private val articleAccess: String) :
  Function2<Function1<String, Unit>, Function1<Throwable, Unit>, Unit> {
  override fun invoke(success: Function1<String, Unit>, onFailure: Function1<Throwable, Unit>) {
    success.invoke(articleAccess)
  }
}
