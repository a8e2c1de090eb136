/*
 * A CardView that can draw a stroked rounded-rectangle border on top of its normal drawing. The
 * border is drawn only while both borderColor and borderWidth are set, so setting either to null
 * hides it. The setters do not trigger a redraw, so a change shows on the next draw.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.cardview.widget.CardView;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlainCardView extends CardView {
   @Nullable
   private Integer borderColor;
   @Nullable
   private Float borderWidth;
   /**
    * A single Paint, anti-aliased for the curved corners and reconfigured on every draw.
    */
   @NotNull
   private final Paint paint;

   public PlainCardView(@NotNull Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
      // Curved border edges are smoothed.
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   }

   @Override
   public void onDraw(@Nullable Canvas canvas) {
      super.onDraw(canvas);
      Number defaultColor = this.borderColor;
      Number strokeWidth = this.borderWidth;
      // If either value is null, or the canvas is null, only the card itself is drawn.
      if (defaultColor != null && strokeWidth != null && canvas != null) {
         float width = strokeWidth.floatValue();
         int color = defaultColor.intValue();
         this.paint.setColor(color);
         this.paint.setStrokeWidth(width);
         this.paint.setStyle(Paint.Style.STROKE);
         // The rectangle spans the full view bounds and uses the card's corner radius. The stroke
         // is centred on the path, so half of its width falls outside the view.
         canvas.drawRoundRect(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), this.getRadius(), this.getRadius(), this.paint);
      }

   }

   @Nullable
   public final Integer getBorderColor() {
      return this.borderColor;
   }

   @Nullable
   public final Float getBorderWidth() {
      return this.borderWidth;
   }

   @NotNull
   public final Paint getPaint() {
      return this.paint;
   }

   public final void setBorderColor(@Nullable Integer borderColor) {
      this.borderColor = borderColor;
   }

   public final void setBorderWidth(@Nullable Float borderWidth) {
      this.borderWidth = borderWidth;
   }
}
