/*
 * A FrameLayout subclass that adds no behaviour and can be built only from a Context, without XML
 * attributes.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.widget.FrameLayout;


import org.jetbrains.annotations.NotNull;

public final class PlainFrameLayout extends FrameLayout {
   public PlainFrameLayout(@NotNull Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
   }
}
