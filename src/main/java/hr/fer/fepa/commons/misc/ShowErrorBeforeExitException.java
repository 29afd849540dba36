package hr.fer.fepa.commons.misc;

/**
 * ExitException whose title and message are shown in an error dialog before the process exits;
 * getMessage returns the given message instead of "Exit code: N".
 */
public class ShowErrorBeforeExitException extends ExitException {

    private String title;
    private String message;

    public ShowErrorBeforeExitException(int code, String title, String message) {
        super(code);
        this.title = title;
        this.message = message;
    }

    public ShowErrorBeforeExitException(int code, String title, String message, Throwable cause) {
        super(code, cause);
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
