/*
 * Wraps one object in the field clazz, whose type depends on the constructor used: a JSON
 * reflection serializer, charset, scheduled executor, latch, replacement table, app bar layout,
 * handler and others. Each interface method casts clazz to the one type it needs and forwards to
 * it. An instance therefore supports only the methods matching what it was built with, and a
 * method made for another wrapped type fails its cast. serialize walks a value tree into a
 * JsonObjectWriter, recursing through serializeCollection and serializeMap.
 */
package io.sentry;

import android.content.ContentProvider;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NavUtils$$ExternalSyntheticOutline0;
import androidx.core.util.ObjectsCompat$Api19Impl;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewCompat$Api16Impl;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.shape.ShapeAppearancePathProvider$PathListener;
import com.samskivert.mustache.Mustache$Escaper;

import fi.iki.elonen.NanoHTTPD$TempFileManagerFactory;
import fi.selbenix.maggio.library.util.PicassoHolder$$ExternalSyntheticLambda0;

import io.sentry.android.core.AndroidTransactionProfiler$$ExternalSyntheticLambda0;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.transport.ReusableCountLatch$Sync;
import io.sentry.util.JsonSerializationUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

import kotlin.ExceptionsKt;

import org.apache.commons.compress.archivers.zip.ZipEncoding;

@SuppressWarnings("unchecked")
public final class OptionsContainer
    implements OnSuccessListener,
        OnFailureListener,
        OnCanceledListener,
        OnApplyWindowInsetsListener,
        ShapeAppearancePathProvider$PathListener,
        Mustache$Escaper,
        NanoHTTPD$TempFileManagerFactory,
        ICollector,
        ISentryExecutorService,
        ZipEncoding {
  public Object clazz;

  public OptionsContainer(Object target) {
    clazz = target;
  }

  /**
   * Types are checked in a fixed order and the first match wins, so a JsonSerializable that is
   * also a Collection or Map writes itself. Dates and time zones that fail to convert are logged
   * and written as null. Anything unmatched is turned by the wrapped
   * JsonReflectionObjectSerializer into a simpler value that is serialized again; if that throws,
   * the error is logged and "[OBJECT]" is written.
   */
  public final void serialize(JsonObjectWriter writer, ILogger logger, Object object)
      throws IOException {
    if (object == null) {
      writer.nullValue();
    } else if (object instanceof Character) {
      writer.value(Character.toString(((Character) object).charValue()));
    } else if (object instanceof String) {
      writer.value((String) object);
    } else if (object instanceof Boolean) {
      writer.value(((Boolean) object).booleanValue());
    } else if (object instanceof Number) {
      writer.value((Number) object);
    } else if (object instanceof Date) {
      Date date = (Date) object;
      try {
        writer.value(ExceptionsKt.getTimestamp(date));
      } catch (Exception e) {
        logger.log(SentryLevel.ERROR, "Error when serializing Date", e);
        writer.nullValue();
      }
    } else if (object instanceof TimeZone) {
      TimeZone timeZone = (TimeZone) object;
      try {
        writer.value(timeZone.getID());
      } catch (Exception e) {
        logger.log(SentryLevel.ERROR, "Error when serializing TimeZone", e);
        writer.nullValue();
      }
    } else if (object instanceof JsonSerializable) {
      ((JsonSerializable) object).serialize(writer, logger);
    } else if (object instanceof Collection) {
      serializeCollection(writer, logger, (Collection) object);
    } else if (object.getClass().isArray()) {
      serializeCollection(writer, logger, Arrays.asList((Object[]) object));
    } else if (object instanceof Map) {
      serializeMap(writer, logger, (Map) object);
    } else if (object instanceof Locale) {
      writer.value(object.toString());
    } else if (object instanceof AtomicIntegerArray) {
      AtomicIntegerArray array = (AtomicIntegerArray) object;
      int length = array.length();
      // Boxes each element into a list so the array is written like any collection of numbers.
      ArrayList list = new ArrayList<>(length);
      for (int index = 0; index < length; index++) {
        list.add(Integer.valueOf(array.get(index)));
      }
      serializeCollection(writer, logger, list);
    } else if (object instanceof AtomicBoolean) {
      writer.value(((AtomicBoolean) object).get());
    } else if (object instanceof URI) {
      writer.value(object.toString());
    } else if (object instanceof InetAddress) {
      writer.value(object.toString());
    } else if (object instanceof UUID) {
      writer.value(object.toString());
    } else if (object instanceof Currency) {
      writer.value(object.toString());
    } else if (object instanceof Calendar) {
      serializeMap(writer, logger, JsonSerializationUtils.calendarToMap((Calendar) object));
    } else if (object.getClass().isEnum()) {
      writer.value(object.toString());
    } else {
      try {
        serialize(writer, logger, ((JsonReflectionObjectSerializer) clazz).serialize(logger, object));
      } catch (Exception e) {
        logger.log(SentryLevel.ERROR, "Failed serializing unknown object.", e);
        writer.value("[OBJECT]");
      }
    }
  }

  /**
   * Opens the array through the writer's fields: it writes any pending name, prepares for a value,
   * doubles the scope stack when full (length 32 becomes 64), pushes scope 1 and writes one byte.
   * Items are serialized in iteration order and close(1, 2, ']') ends the scope.
   */
  public final void serializeCollection(
      JsonObjectWriter jsonObjectWriter, ILogger iLogger, Collection collection) throws IOException {
    jsonObjectWriter.writeDeferredName();
    jsonObjectWriter.beforeValue();
    int stackSize = jsonObjectWriter.stackSize;
    int[] stack = jsonObjectWriter.stack;
    // Growth happens before the push, so stackSize++ never indexes past the end.
    if (stackSize == stack.length) {
      jsonObjectWriter.stack = Arrays.copyOf(stack, stackSize * 2);
    }
    jsonObjectWriter.stack[jsonObjectWriter.stackSize++] = 1;
    jsonObjectWriter.out.write(91);
    for (Object item : collection) {
      serialize(jsonObjectWriter, iLogger, item);
    }
    jsonObjectWriter.close(1, 2, ']');
  }

  /**
   * Only String keys are written and others are skipped without notice: a map of "a" to 1 and 2 to
   * "b" yields an object with only the a member.
   */
  public final void serializeMap(JsonObjectWriter jsonObjectWriter, ILogger iLogger, Map map)
      throws IOException {
    jsonObjectWriter.beginObject();
    for (Object obj : map.keySet()) {
      if (obj instanceof String) {
        jsonObjectWriter.name((String) obj);
        serialize(jsonObjectWriter, iLogger, map.get(obj));
      }
    }
    jsonObjectWriter.endObject();
  }

  @Override
  public final String decode(byte[] bytes) throws CharacterCodingException {
    // Malformed or unmappable bytes throw CharacterCodingException instead of being replaced.
    return ((Charset) clazz)
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString();
  }

  @Override
  public final Future schedule(AndroidTransactionProfiler$$ExternalSyntheticLambda0 task) {
    // Runs the task once, 30000 ms (30 seconds) after the call.
    return ((ScheduledExecutorService) clazz)
        .schedule(task, 30000, TimeUnit.MILLISECONDS);
  }

  @Override
  public final Future submit(PicassoHolder$$ExternalSyntheticLambda0 task) {
    return ((ScheduledExecutorService) clazz).submit(task);
  }

  @Override
  public final Future submit(Runnable runnable) {
    return ((ScheduledExecutorService) clazz).submit(runnable);
  }

  @Override
  public final void close(long timeoutMillis) {
    // Locking on the executor lets only one close call shut it down; a later call sees isShutdown
    // and returns. Queued work gets up to timeoutMillis before shutdownNow.
    synchronized (((ScheduledExecutorService) clazz)) {
      if (!((ScheduledExecutorService) clazz).isShutdown()) {
        ((ScheduledExecutorService) clazz).shutdown();
        try {
          if (!((ScheduledExecutorService) clazz)
              .awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
            ((ScheduledExecutorService) clazz).shutdownNow();
          }
        } catch (InterruptedException unused) {
          ((ScheduledExecutorService) clazz).shutdownNow();
          // Restores the interrupt flag cleared by the caught exception so callers can still see
          // it.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Success, failure and cancellation each count the latch down, so with the count of 1 from the
   * no-argument constructor whichever callback fires first releases waiters.
   */
  @Override
  public final void onSuccess(Object obj) {
    ((CountDownLatch) clazz).countDown();
  }

  @Override
  public final String escape(String value) {

    // Pairs are applied in array order to the whole string, so later pairs also see text produced
    // by earlier ones. With & to &amp; then < to &lt;, "<&" becomes "&lt;&amp;"; in the opposite
    // order the & inside &lt; would be replaced again.
    for (String[] escape : (String[][]) clazz) {
      value = value.replace(escape[0], escape[1]);
    }
    return value;
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat rootWindowInsets) {
    AppBarLayout appBarLayout = (AppBarLayout) clazz;
    WeakHashMap weakHashMap = ViewCompat.sViewPropertyAnimatorMap;
    // The insets are kept only when the app bar fits system windows, otherwise treated as null.
    WindowInsetsCompat windowInsetsCompat =
        ViewCompat$Api16Impl.getFitsSystemWindows(appBarLayout) ? rootWindowInsets : null;
    // Acts only on a change: stores the insets, draws only when a status bar foreground exists and
    // the top inset is positive, then requests a layout.
    if (!ObjectsCompat$Api19Impl.equals(appBarLayout.lastInsets, windowInsetsCompat)) {
      appBarLayout.lastInsets = windowInsetsCompat;
      appBarLayout.setWillNotDraw(!(appBarLayout.statusBarForeground != null && appBarLayout.getTopInset() > 0));
      appBarLayout.requestLayout();
    }
    // Returned unchanged, so the insets are not consumed.
    return rootWindowInsets;
  }

  @Override
  public final void onFailure(Exception it) {
    ((CountDownLatch) clazz).countDown();
  }

  @Override
  public final void onCanceled() {
    ((CountDownLatch) clazz).countDown();
  }

  public OptionsContainer(Looper looper) {
    clazz = new Handler(looper);
  }

  public OptionsContainer(SentryStackTraceFactory sentryStackTraceFactory) {
    this.clazz = sentryStackTraceFactory;
  }

  public OptionsContainer(int value, int variant) {
    // Variant 15 builds a counting sync starting at value and rejects a negative value; any other
    // variant wraps a JsonReflectionObjectSerializer built from value.
    if (variant != 15) {
      clazz = new JsonReflectionObjectSerializer(value);

      return;
    }
    if (value < 0) {
      throw new IllegalArgumentException(
          NavUtils$$ExternalSyntheticOutline0.m(
              "negative initial count '", value, "' is not allowed"));
    }
    clazz = new ReusableCountLatch$Sync(value);
  }

  // The variant selects which kind of object this container wraps.
  public OptionsContainer(int variant) {
    // Unlisted variants wrap the Runtime; variant 15 here starts the counting sync at 0, unlike
    // the two-argument form.
    switch (variant) {
      case 12:
        clazz = Executors.newSingleThreadScheduledExecutor();
        break;
      case 13:
        clazz = new Handler(Looper.getMainLooper());
        break;
      case 14:
        clazz = new BuildInfoProvider(NoOpLogger.instance);
        break;
      case 15:
        clazz = new ReusableCountLatch$Sync(0);
        break;
      default:
        clazz = Runtime.getRuntime();
        break;
    }
  }

  public final void checkPrivilegeEscalation(ContentProvider contentProvider) {
    int sdkInt = Build.VERSION.SDK_INT;
    // Enforced only on API levels 26 to 28. On those levels a null caller or any package other
    // than this app's own throws SecurityException.
    if (sdkInt < 26 || sdkInt > 28) {
      return;
    }
    String callingPackage = contentProvider.getCallingPackage();
    String packageName = contentProvider.getContext().getPackageName();
    if (callingPackage == null || !callingPackage.equals(packageName)) {
      throw new SecurityException("Provider does not allow for granting of Uri permissions");
    }
  }

  /**
   * Configures the behavior in place, with alpha start distance 0.1 and end distance 0.6, each
   * clamped to 0 through 1, and swipe direction 0; clazz stays null.
   */
  public OptionsContainer(SwipeDismissBehavior swipeDismissBehavior) {
    swipeDismissBehavior.alphaStartSwipeDistance =
        Math.min(Math.max(0.0f, 0.1f), 1.0f);
    swipeDismissBehavior.alphaEndSwipeDistance =
        Math.min(Math.max(0.0f, 0.6f), 1.0f);
    swipeDismissBehavior.swipeDirection = 0;
  }

  public OptionsContainer() {
    clazz = new CountDownLatch(1);
  }
}
