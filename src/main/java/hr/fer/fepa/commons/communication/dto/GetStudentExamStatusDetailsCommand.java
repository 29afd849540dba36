/*
 * Immutable record that carries a single exam identifier string and has no behaviour of its own.
 */
package hr.fer.fepa.commons.communication.dto;

public record GetStudentExamStatusDetailsCommand(String examId) { }
