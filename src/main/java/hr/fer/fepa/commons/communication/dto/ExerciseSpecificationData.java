/*
 * Immutable record of an exercise name, points and two byte arrays; record equality compares those
 * arrays by reference.
 */
package hr.fer.fepa.commons.communication.dto;

public record ExerciseSpecificationData(String name, int points, byte[] projectZip, byte[] testJar) {
}
