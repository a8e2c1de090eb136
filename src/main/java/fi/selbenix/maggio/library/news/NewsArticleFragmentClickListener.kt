package fi.selbenix.maggio.library.news

import android.view.View

class NewsArticleFragmentClickListener(
  private val fragment: NewsArticleFragment,
  private val classId: Int
) : View.OnClickListener {
  override fun onClick(view: View) {
    // Any classId other than 0 to 3, including negative values, falls through to handleClick4.
    when(classId) {
      0 -> fragment.handleClick0(view)
      1 -> fragment.handleClick1(view)
      2 -> fragment.handleClick2(view)
      3 -> fragment.handleClick3(view)
      else -> fragment.handleClick4(view)
    }
  }
}
