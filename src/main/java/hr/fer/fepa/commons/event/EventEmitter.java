package hr.fer.fepa.commons.event;

import java.util.HashSet;
import java.util.Set;

/**
 * The {@code EventEmitter} class is responsible for managing event listeners
 * and broadcasting events to them. It allows listeners to subscribe to and
 * remove themselves from event notifications, and provides a method for
 * emitting events to all registered listeners.
 *
 * @param <T> the type of event that this emitter will handle
 */
public class EventEmitter<T> {
    /**
     * A HashSet, so a listener added twice is notified only once, by equals and hashCode.
     * Notification order is unspecified, and there is no synchronization.
     */
    private final Set<EventListener<T>> listeners = new HashSet<>();


    /**
     * Adds an {@link EventListener} to the emitter's list of listeners.
     * The listener will be notified whenever an event is emitted.
     *
     * @param eventListener the listener to be added
     */
    public void addListener(EventListener<T> eventListener) {
        listeners.add(eventListener);
    }


    /**
     * Removes an {@link EventListener} from the emitter's list of listeners.
     * The listener will no longer be notified of emitted events.
     *
     * @param eventListener the listener to be removed
     */
    public void removeListener(EventListener<T> eventListener) {
        listeners.remove(eventListener);
    }

    /**
     * Emits an event to all registered listeners. Each listener
     * will have their {@link EventListener#handleEvent(Object)}
     * method called with the emitted event.
     *
     * @param event the event to be emitted
     */
    public void emit(T event) {
        // Listeners run synchronously on the caller's thread. A listener that adds or removes
        // listeners during emit, such as a collector pausing itself, triggers
        // ConcurrentModificationException. A listener that throws stops delivery to the rest.
        listeners.forEach(l -> l.handleEvent(event));
    }


    /**
     * Creates a new {@link EventCollector} that is bound to this emitter.
     * The collector will start receiving events as soon as it is registered
     * with this emitter.
     *
     * @return a new EventCollector instance configured to listen to this emitter
     */
    public EventCollector<T> createCollector() {
        // The returned collector is already subscribed and receives only events emitted after this
        // call.
        return EventCollector.create(this);
    }
}
