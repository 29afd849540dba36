/*
 * Immutable record that carries only a client version string and nothing else.
 */
package hr.fer.fepa.commons.communication.dto;

public record GetExamStatusesCommand(String clientVersion) {
}
