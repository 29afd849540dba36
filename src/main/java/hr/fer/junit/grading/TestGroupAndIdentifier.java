/*
 * Pairs a test's grading group with its JUnit Platform identifier.
 */
package hr.fer.junit.grading;

import org.junit.platform.launcher.TestIdentifier;

public record TestGroupAndIdentifier(String testGroup, TestIdentifier id) {
}
