/*
 * Immutable record grouping exam statuses with a server version comment and a canClientContinue
 * flag.
 */
package hr.fer.fepa.commons.communication.dto;

import java.util.List;

public record ExamStatuses(List<ExamStatus> statuses, String serverVersionComment, boolean canClientContinue) {
}
