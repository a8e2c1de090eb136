/*
 * Process-wide singleton cache that maps a feed URL to the last NewsFeed stored for it.
 * setResponse replaces any earlier feed for the same URL, and getResponse returns null for a URL
 * never stored.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import java.util.HashMap;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NewsResponseStore {
   public static final NewsResponseStore INSTANCE = new NewsResponseStore();

   @NotNull
   private static final HashMap<String, NewsFeed> responses;

   private NewsResponseStore() {
   }

   @Nullable
   public final NewsFeed getResponse(@NotNull String url) {
      Intrinsics.checkNotNullParameter(url, "url");
      // Keys match by exact string equality, so URLs that differ in any character are separate
      // entries.
      return responses.get(url);
   }

   public final void setResponse(@NotNull String url, @NotNull NewsFeed feed) {
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(feed, "feed");
      responses.put(url, feed);
   }

   static {
      responses = new HashMap<>();
   }
}
