package hr.fer.junit.grading;

/**
 * Thrown when a grading run finishes without a single test.
 */
public class NoTestsFoundException extends RuntimeException {

    public NoTestsFoundException() {
        super("No tests found");
    }
}
