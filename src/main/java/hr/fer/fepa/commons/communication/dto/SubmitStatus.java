/*
 * Immutable record of an ok flag, a time and a Throwable for the error.
 */
package hr.fer.fepa.commons.communication.dto;

import java.time.LocalDateTime;

public record SubmitStatus(boolean ok, LocalDateTime time, Throwable error) {
}
