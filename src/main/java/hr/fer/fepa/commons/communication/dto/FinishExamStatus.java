/*
 * Immutable record that pairs a finish time with an error message string.
 */
package hr.fer.fepa.commons.communication.dto;

import java.time.LocalDateTime;

public record FinishExamStatus (LocalDateTime finishedTime, String errorMessage) { }
