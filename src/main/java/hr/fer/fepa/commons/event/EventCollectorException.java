/*
 * Unchecked exception that carries only a message, so throwing methods need not declare it.
 */
package hr.fer.fepa.commons.event;

public class EventCollectorException extends RuntimeException {

    public EventCollectorException(String message) {
        super(message);
    }    
}
