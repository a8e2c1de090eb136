/*
 * A singleton that stamps an event in place with a fresh random UUID under the EventId attribute,
 * so each decorated event gets its own id.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.common.analytics.Event;

import java.util.UUID;

public final class EventIdDecorator {
    public static final EventIdDecorator INSTANCE = new EventIdDecorator();

    private EventIdDecorator() {
    }

    public final void decorateEvent(Event event) {
        event.setAttribute("EventId", UUID.randomUUID().toString());
    }
}
