package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.widget.FrameLayout;

import kotlin.ExceptionsKt;

/**
 * Plain reusable container; it holds no state, so reuse needs no reset.
 */
public final class NewsItemView extends FrameLayout implements ReusableObject {
  public NewsItemView(Context context) {
    super(context);
    ExceptionsKt.checkNotNullParameter(context, "context");
  }

  @Override
  public String getReuseIdentifier() {
    return "newsitem";
  }

  @Override
  public void prepareForReuse() {
  }
}
