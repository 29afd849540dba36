/*
 * Immutable record that holds a single submission time and has no behaviour of its own.
 */
package hr.fer.fepa.commons.communication.dto;

import java.time.LocalDateTime;

public record SubmissionStatus(LocalDateTime submissionTime) {
}
