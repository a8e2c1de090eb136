/*
 * Builds a search feed URL by putting the URL-encoded query into every {{query}} placeholder of a
 * template.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import java.net.URLEncoder;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class SearchFeedURLProvider {
   @NotNull
   private final String urlTemplate;

   public SearchFeedURLProvider(@NotNull String urlTemplate) {
      Intrinsics.checkNotNullParameter(urlTemplate, "urlTemplate");
      this.urlTemplate = urlTemplate;
   }

   @NotNull
   public final String getUrl(@NotNull String queryContent) {
      try {
         Intrinsics.checkNotNullParameter(queryContent, "queryContent");
         // Form encoding turns spaces into +, so "oil price" becomes oil+price and the template
         // a?q={{query}} yields a?q=oil+price.
         String encodedQuery = URLEncoder.encode(queryContent, "utf-8");
         Intrinsics.checkNotNullExpressionValue(encodedQuery, "encode(queryContent, \"utf-8\")");
         // Matching is case-sensitive, and a template without the placeholder comes back
         // unchanged.
         return StringsKt.replace(this.urlTemplate, "{{query}}", encodedQuery, false);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
