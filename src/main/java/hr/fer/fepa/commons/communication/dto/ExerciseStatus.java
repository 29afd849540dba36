/*
 * Immutable record of one exercise's submission time, percent and grading time.
 */
package hr.fer.fepa.commons.communication.dto;

import hr.fer.fepa.commons.grading.GradingResult;

import java.time.LocalDateTime;
import java.util.Map;

public record ExerciseStatus(String exerciseName, LocalDateTime submissionTime, int percent, LocalDateTime gradingTime) {

    /**
     * Passes percent, the name, an empty map and gradingTime; submissionTime is not carried over.
     */
    public GradingResult toGradingResult() {
        return new GradingResult(percent, exerciseName, Map.of(), gradingTime);
    }
}
