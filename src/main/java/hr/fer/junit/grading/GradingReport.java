/*
 * Read side of a grading run: a total percent, a pass flag, three text reports written to a
 * Writer, and the text of any precondition failure.
 */
package hr.fer.junit.grading;

import java.io.Writer;

public interface GradingReport {

    int getTotalPercent();

    void printSummaryTo(Writer stringWriter);

    void printDetailedSummaryTo(Writer stringWriter);

    void printStatisticsTo(Writer stringWriter);

    boolean isPassing();

    String getPreconditionFailure();

    /**
     * Builds a fixed report that returns the given percent and pass flag, writes nothing from any
     * of its print methods, and has a null precondition failure.
     */
    static GradingReport createNull(int percent, boolean isPassing) {
        return new GradingReport() {

            @Override
            public int getTotalPercent() {
                return percent;
            }

            @Override
            public void printSummaryTo(Writer stringWriter) {
            }

            @Override
            public void printDetailedSummaryTo(Writer stringWriter) {
            }

            @Override
            public void printStatisticsTo(Writer stringWriter) {
            }

            @Override
            public boolean isPassing() {
                return isPassing;
            }

            @Override
            public String getPreconditionFailure() {
                return null;
            }
        };
    }
}
