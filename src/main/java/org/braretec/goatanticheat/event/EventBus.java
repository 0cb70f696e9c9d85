package org.braretec.goatanticheat.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Minimal synchronous in-process event bus with a single topic ({@link GoatAcEvent}).
 * Subscribers are called on the publishing thread, so they should be non-blocking and thread-safe.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();
    public static EventBus getInstance() { return INSTANCE; }

    /**
     * Copy-on-write lets publish iterate a snapshot while other threads subscribe; a subscriber
     * added mid-publish misses that event.
     */
    private final List<Consumer<GoatAcEvent>> subscribers = new CopyOnWriteArrayList<>();

    private EventBus() {}

    public void subscribe(Consumer<GoatAcEvent> subscriber) {
        subscribers.add(subscriber);
    }

    public void publish(GoatAcEvent event) {
        for (Consumer<GoatAcEvent> subscriber : subscribers) {
            // An exception from a subscriber reaches the publisher and skips the remaining
            // subscribers.
            subscriber.accept(event);
        }
    }
}
