package hr.fer.fepa.client.application.ports.out;

import java.io.PrintWriter;

/**
 * Outputter is used for outputting title when client is running in UI mode.
 * Also it serves for getting an access to PrintWriter to be used for output.
 * In some cases it is null(only for grading) if there is separate dialog for send exercise.
 */
public interface Outputter {
    /**
     * Sometimes it is useful to see and application name. It can be shown using this method.
     */
    void setTitle(String title);

    /**
     * If client is running in UI than clear output than writes in PrintWriter
     */
    void clearOutput();

    /**
     * returns PrintWriter or null if interface is not used or there are separate dialogs
     * e.g. for sending exercise result
     */
    PrintWriter getWriter();

    /**
     * Title and clear requests are ignored. getWriter returns null, which is the documented case
     * where no writer is available.
     */
    static Outputter createNull() {
        return new Outputter() {
            @Override
            public void setTitle(String title) {
            }

            @Override
            public void clearOutput() {
            }

            @Override
            public PrintWriter getWriter() {
                return null;
            }
        };
    }
}
