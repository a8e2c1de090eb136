package fi.selbenix.maggio.library.news

import android.view.View

class NewsArticleFragmentClickListener(
  private val fragment: NewsArticleFragment,
  private val classId: Int
) : View.OnClickListener {
  override fun onClick(view: View) {
    // 0 is the share button; the close button, the back button and the title, 1 to 3, and any
    // other classId close the swiper.
    when(classId) {
      0 -> fragment.shareCurrentArticle()
      1 -> fragment.closeSwiper()
      2 -> fragment.closeSwiper()
      3 -> fragment.closeSwiper()
      else -> fragment.closeSwiper()
    }
  }
}
