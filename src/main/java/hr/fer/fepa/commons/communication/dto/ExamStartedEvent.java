/*
 * Immutable record that pairs an exam identifier with a client directory string.
 */
package hr.fer.fepa.commons.communication.dto;

public record ExamStartedEvent(String examId, String clientDirectory) {
}
