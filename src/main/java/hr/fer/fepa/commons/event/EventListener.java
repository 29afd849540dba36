package hr.fer.fepa.commons.event;

/**
 * Listener called whenever an event is emitted by the {@link EventEmitter} it is registered with.
 */
public interface EventListener<T> {

    /**
     * Called synchronously from EventEmitter.emit, once per emitted event.
     */
    public void handleEvent(T event);
}
