package hr.fer.junit.grading.sample;

import static org.junit.jupiter.api.Assertions.fail;

import hr.fer.junit.grading.Grading;
import hr.fer.junit.grading.SuppressMessage;

import org.junit.jupiter.api.Test;

/**
 * Graded by the grading tests; its name keeps Surefire from running it on its own.
 */
class GradedSample {

    @Test
    @Grading(testGroup = "a")
    void passes() {
    }

    @Test
    @Grading(testGroup = "b")
    @SuppressMessage("shown instead")
    void fails() {
        fail("hidden reason");
    }
}
