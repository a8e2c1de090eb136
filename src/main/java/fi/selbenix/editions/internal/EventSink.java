/*
 * Forwards generic analytics events to an AnalyticsListener, but only those whose name equals the
 * id of an AnalyticsEventId constant. All other events are dropped without notice. The attributes
 * are copied into a string map and passed on together with the event's activity.
 */
package fi.selbenix.editions.internal;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.AnalyticsEvent;
import fi.selbenix.editions.AnalyticsEventId;
import fi.selbenix.editions.AnalyticsListener;
import fi.selbenix.editions.internal.event.EventWriter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;

public final class EventSink implements EventWriter {
    private final AnalyticsListener analyticsListener;

    public EventSink(AnalyticsListener analyticsListener) {
        Intrinsics.checkNotNullParameter(analyticsListener, "analyticsListener");
        this.analyticsListener = analyticsListener;
    }

    @Override
    public void write(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        AnalyticsEventId[] eventIds = AnalyticsEventId.values();
        int length = eventIds.length;
        int i = 0;
        AnalyticsEventId matchedId;
        // A linear scan over the enum constants. The first constant whose id equals the event name
        // wins, and matchedId stays null when none does.
        while (true) {
            if (i >= length) {
                matchedId = null;
                break;
            }
            AnalyticsEventId analyticsEventId = eventIds[i];
            if (Intrinsics.areEqual(analyticsEventId.getId(), event.getName())) {
                matchedId = analyticsEventId;
                break;
            }
            i++;
        }
        if (matchedId == null) {
            return;
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, Object> attributes = event.getAttributes();
        // Null attributes are treated as an empty map, so a matching event is still forwarded,
        // just without attributes.
        if (attributes == null) {
            attributes = MapsKt.emptyMap();
        }
        Set<Map.Entry<String, Object>> entries = attributes.entrySet();
        Iterator<Map.Entry<String, Object>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // String.valueOf turns a null value into the text "null" instead of leaving it out.
            // The LinkedHashMap keeps the attributes in their iteration order.
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        AnalyticsEvent event2 = new AnalyticsEvent(matchedId, map, event.getActivity());
        this.analyticsListener.onAnalyticsEvent(event2);
    }
}
