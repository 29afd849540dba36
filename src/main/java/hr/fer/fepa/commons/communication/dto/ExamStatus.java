/*
 * Immutable record of an exam's id, display name, alredyStarted flag and finish time.
 */
package hr.fer.fepa.commons.communication.dto;

import java.time.LocalDateTime;

public record ExamStatus(String examId, String examDisplayName, boolean alredyStarted, LocalDateTime finishedTime) {
}
