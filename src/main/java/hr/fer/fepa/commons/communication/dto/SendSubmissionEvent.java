/*
 * Immutable record that ties an exam id and an exercise name to a GradingResult.
 */
package hr.fer.fepa.commons.communication.dto;

import hr.fer.fepa.commons.grading.GradingResult;

public record SendSubmissionEvent(String examId, String exerciseName, GradingResult gradingResult) {
}
