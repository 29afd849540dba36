/*
 * A port that submits an exercise and its grading result and returns the server's SubmitStatus.
 * createNull gives a stub that ignores both arguments and always returns the status it was given,
 * or null when none is given.
 */
package hr.fer.fepa.client.application.ports.in;

import hr.fer.fepa.commons.communication.dto.SubmitStatus;
import hr.fer.fepa.commons.grading.GradingResult;

public interface ExerciseSubmitter {
    SubmitStatus submitExercise(Exercise exercise, GradingResult result);

    static ExerciseSubmitter createNull() { return createNull(null); }
    static ExerciseSubmitter createNull(SubmitStatus defaultResult) {
        return new ExerciseSubmitter() {
            @Override
            public SubmitStatus submitExercise(Exercise exercise, GradingResult result) {
                return defaultResult;
            }
        };
    }
}
