/*
 * Unchecked exception type for internal errors; its four constructors pass the message and cause
 * straight to RuntimeException.
 */
package hr.fer.fepa.commons;

public class FepaInternalException extends RuntimeException {
    
    public FepaInternalException() {
        super();
    }

    public FepaInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    public FepaInternalException(String message) {
        super(message);
    }

    public FepaInternalException(Throwable cause) {
        super(cause);
    }
}
