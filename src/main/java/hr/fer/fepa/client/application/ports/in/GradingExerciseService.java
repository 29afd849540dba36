package hr.fer.fepa.client.application.ports.in;

import hr.fer.fepa.commons.grading.GradingResult;

import java.io.PrintWriter;

/**
 * Grading uses test jar and student's project.
 */
public interface GradingExerciseService {
    /**
     * Once method is called returns a GradingResult.
     * @param exercise java sources for an exercise
     * @param clientConsole reference to the console so that runner can print about grading progress
     */
    GradingResult grade(Exercise exercise, PrintWriter clientConsole);

    /**
     * With exactly one value, that value is returned on every call. Otherwise values are returned
     * in order, and the call after the last one throws. With zero values, the first call throws.
     */
    static GradingExerciseService createNull(GradingResult ... defaultResults) {
        return new GradingExerciseService() {
            private int index = 0;
            @Override
            public GradingResult grade(Exercise exercise, PrintWriter clientConsole) {
                if (defaultResults.length == 1) {
                    return defaultResults[0];
                }
                if (defaultResults.length == index) {
                    throw new RuntimeException("There are no more values in GradingExerciseService's nullable");
                }
                return defaultResults[index++];
            }
        };
    }
}
