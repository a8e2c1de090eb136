/*
 * A plain FrameLayout for news items that reports the reuse identifier "newsitem".
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.widget.FrameLayout;


public final class NewsItemView extends FrameLayout implements ReusableObject {
  public NewsItemView(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public String getReuseIdentifier() {
    return "newsitem";
  }

  /**
   * Nothing is reset here, so any state a previous user left on the view stays in place when it is
   * reused.
   */
  @Override
  public void prepareForReuse() {
  }
}
