/*
 * Immutable record that pairs an exam identifier with a list of exercise specification records.
 */
package hr.fer.fepa.commons.communication.dto;

import java.util.List;

public record ExamSpecificationData(String examId, List<ExerciseSpecificationData> exercises) {
}
