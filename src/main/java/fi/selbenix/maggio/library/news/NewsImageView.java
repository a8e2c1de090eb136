/*
 * A card view holding one image view that fills it. A CancelToken serves as the Picasso tag for
 * image loads into the view. cancel() stops pending loads for the current token and swaps in a
 * fresh one, so later loads carry a new tag.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.util.PicassoHolder;


public final class NewsImageView extends CardView {
  private final ImageView imageView;
  private CancelToken cancelToken;

  public NewsImageView(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
    this.imageView = new ImageView(context);
    // Seeded with a random int, so tokens from different views are unlikely to share a value.
    this.cancelToken = new CancelToken(kotlin.random.Random.Default.nextInt());
    this.addView(this.imageView);
    ViewGroup.LayoutParams layoutParams = this.imageView.getLayoutParams();
    // The image fills the card.
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
  }

  public final void cancel() {
    this.cancelToken.cancel();
    // blockingGet makes the calling thread wait until the shared Picasso instance is available.
    Picasso picasso = PicassoHolder.INSTANCE.getPicasso().blockingGet();
    picasso.cancelTag(this.cancelToken);
    // A new token replaces the cancelled one, so loads started after this call are not tied to the
    // old tag.
    this.cancelToken = new CancelToken(kotlin.random.Random.Default.nextInt());
  }

  public final CancelToken getCancelToken() {
    return this.cancelToken;
  }

  public final ImageView getImageView() {
    return this.imageView;
  }
}
