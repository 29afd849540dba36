/*
 * Immutable record pairing a client directory with exercise statuses keyed by string.
 */
package hr.fer.fepa.commons.communication.dto;

import java.util.Map;

public record StudentExamStatusDetails(String clientDirectory, Map<String, ExerciseStatus> exerciseStatuses) {
}
