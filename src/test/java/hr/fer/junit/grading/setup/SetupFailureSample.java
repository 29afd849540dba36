package hr.fer.junit.grading.setup;

import static org.junit.jupiter.api.Assertions.fail;

import hr.fer.junit.grading.Grading;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Graded by the grading tests: its tests fail in @BeforeEach, one of them without a group, while
 * another test of the same group passes.
 */
class SetupFailureSample {

    @BeforeEach
    void setUp() {
        fail("setup failed");
    }

    @Test
    @Grading(testGroup = "a")
    void needsSetup() {
    }

    @Test
    void withoutGroup() {
    }

    static class SameGroup {

        @Test
        @Grading(testGroup = "a")
        void passes() {
        }
    }
}
