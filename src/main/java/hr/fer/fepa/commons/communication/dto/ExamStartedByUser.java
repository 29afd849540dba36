/*
 * Immutable record holding three strings: a user display name, a jmbag and a picture URL.
 */
package hr.fer.fepa.commons.communication.dto;

public record ExamStartedByUser(String userDisplayName, String jmbag, String pictureUrl) {
}
