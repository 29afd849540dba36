/*
 * Unchecked exception that carries an integer exit code, with the message "Exit code: N" and an
 * optional cause.
 */
package hr.fer.fepa.commons.misc;

public class ExitException extends RuntimeException {

    private int code;

    public ExitException(int code) {
        super("Exit code: " + code);
        this.code = code;
    }

    public ExitException(int code, Throwable t) {
        super("Exit code: " + code, t);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
