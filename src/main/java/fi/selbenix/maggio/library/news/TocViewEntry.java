/*
 * A Parcelable table-of-contents row holding a title, an indentation level and an optional page
 * number. writeToParcel and Creator.createFromParcel must keep the same field order.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.os.Parcel;
import android.os.Parcelable;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TocViewEntry implements Parcelable {
   @NotNull
   private final String title;
   /**
    * 0 marks a top-level entry, and TocViewAdapter indents each level above that.
    */
   private final int indentationLevel;
   @Nullable
   private final Integer pageNumber;
   @NotNull
   public static final Parcelable.Creator<TocViewEntry> CREATOR = new Creator();

   public TocViewEntry(@NotNull String title, int indentationLevel, @Nullable Integer pageNumber) {
      Intrinsics.checkNotNullParameter(title, "title");
      this.title = title;
      this.indentationLevel = indentationLevel;
      this.pageNumber = pageNumber;
   }

   public int describeContents() {
      // No file descriptors are written, so no content flags are reported.
      return 0;
   }

   public final int getIndentationLevel() {
      return this.indentationLevel;
   }

   @Nullable
   public final Integer getPageNumber() {
      return this.pageNumber;
   }

   @NotNull
   public final String getTitle() {
      return this.title;
   }

   @NotNull
   public String toString() {
      return "TocViewEntry{title='" + this.title + "', indentationLevel=" + this.indentationLevel + ", pageNumber=" + this.pageNumber + "}";
   }

   public void writeToParcel(@NotNull Parcel out, int flags) {
      Intrinsics.checkNotNullParameter(out, "out");
      out.writeString(this.title);
      out.writeInt(this.indentationLevel);
      Integer pageNumber = this.pageNumber;
      // A presence flag precedes the optional page number
      if (pageNumber == null) {
         out.writeInt(0);
      } else {
         out.writeInt(1);
         out.writeInt(pageNumber);
      }

   }

   public static final class Creator implements Parcelable.Creator<TocViewEntry> {
      @NotNull
      public TocViewEntry createFromParcel(@NotNull Parcel parcel) {
         Intrinsics.checkNotNullParameter(parcel, "parcel");
         // Reads the title, the level and then the presence flag. A third readInt happens only
         // when the flag is non-zero: flag 1 then 12 gives page 12, and flag 0 gives null. Java
         // evaluates the arguments left to right, which keeps this order.
         return new TocViewEntry(parcel.readString(), parcel.readInt(), parcel.readInt() == 0 ? null : parcel.readInt());
      }

      @NotNull
      public TocViewEntry[] newArray(int parcelSize) {
         // Returns an array of null slots of the requested size.
         return new TocViewEntry[parcelSize];
      }
   }
}
