/*
 * Records analytics events for a photo gallery: opening it, closing it and viewing a slide. Each
 * public entry point checks its arguments, names the event and delegates to sendGalleryEvent. That
 * method adds the navigation source and gesture, copies every article attribute, appends the photo
 * attributes and writes the event to LibraryAnalytics. The photo attributes are the fixed photo
 * fields plus each top-level entry of the photo's stored analytics JSON, under a
 * photo.analytics_data. prefix.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.model.NewsPhoto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


import org.jetbrains.annotations.NotNull;

public final class PhotoGalleryAnalyticsKt {
   private static final Event addPhotoAttributes(Event $this$addPhotoAttributes, NewsPhoto photo) {
      // Each withAttribute result is reassigned, so the event returned at the end carries every
      // attribute. required_by_html is sent as the string "1" or "0".
      Event event = $this$addPhotoAttributes.withAttribute("photo.remote_url", photo.getUrl()).withAttribute("photo.caption", photo.getCaption()).withAttribute("photo.local_name", photo.getLocalName()).withAttribute("photo.publisher_remote_url", photo.getPublisherUrl()).withAttribute("photo.required_by_html", photo.getRequiredByHtml() ? "1" : "0");
      String data = photo.getAnalyticsData();
      if (data != null) {
         // A new ObjectMapper parses the stored text into a HashMap. Malformed text makes the
         // parse exception leave this method unwrapped, and no event is written.
         ObjectMapper mapper = new ObjectMapper();
         Map analyticsMap;
         try {
            analyticsMap = (Map)mapper.readValue(data, HashMap.class);
         } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
         }
         if (analyticsMap != null) {
            Iterator iterator = analyticsMap.entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry attribute = (Map.Entry)iterator.next();
               Object key = attribute.getKey();
               Object value = attribute.getValue();
               // Only string keys are copied: {"section":"sport"} adds
               // photo.analytics_data.section with the value sport. Nested JSON values are passed
               // on as the parsed maps or lists, not flattened.
               if (key instanceof String) {
                  event = event.withAttribute("photo.analytics_data." + key, value);
               }
            }
         }
      }

      return event;
   }

   public static final void onGalleryClose(@NotNull String navigationSource, @NotNull String gesture, @NotNull Map<String, ? extends Object> articleAttributes, @NotNull NewsPhoto photo) {
      Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
      Intrinsics.checkNotNullParameter(gesture, "gesture");
      Intrinsics.checkNotNullParameter(articleAttributes, "articleAttributes");
      Intrinsics.checkNotNullParameter(photo, "photo");
      sendGalleryEvent("Article: Close slideshow", navigationSource, gesture, articleAttributes, photo);
   }

   public static final void onGalleryOpen(@NotNull String navigationSource, @NotNull String gesture, @NotNull Map<String, ? extends Object> articleAttributes, @NotNull NewsPhoto photo) {
      Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
      Intrinsics.checkNotNullParameter(gesture, "gesture");
      Intrinsics.checkNotNullParameter(articleAttributes, "articleAttributes");
      Intrinsics.checkNotNullParameter(photo, "photo");
      sendGalleryEvent("Article: Open slideshow", navigationSource, gesture, articleAttributes, photo);
   }

   public static final void onGalleryPhotoView(@NotNull String navigationSource, @NotNull String gesture, @NotNull Map<String, ? extends Object> articleAttributes, @NotNull NewsPhoto photo) {
      Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
      Intrinsics.checkNotNullParameter(gesture, "gesture");
      Intrinsics.checkNotNullParameter(articleAttributes, "articleAttributes");
      Intrinsics.checkNotNullParameter(photo, "photo");
      sendGalleryEvent("Article: Slide view", navigationSource, gesture, articleAttributes, photo);
   }

   private static final void sendGalleryEvent(String title, String navigationSource, String gesture, Map<String, ? extends Object> articleAttributes, NewsPhoto photo) {
      // The event starts with NavigationSource and Gesture. The article attributes follow, then
      // the photo attributes.
      Event event = Event.Companion.create(title).withAttribute("NavigationSource", navigationSource).withAttribute("Gesture", gesture);
      Iterator iterator = articleAttributes.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         // The cast holds because articleAttributes is declared with String keys.
         String key = (String)entry.getKey();
         event = event.withAttribute(key, entry.getValue());
      }

      event = addPhotoAttributes(event, photo);
      LibraryAnalytics.INSTANCE.write(event);
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
