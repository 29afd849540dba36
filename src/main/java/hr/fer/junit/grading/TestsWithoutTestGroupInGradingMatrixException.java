package hr.fer.junit.grading;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Thrown when tests ran in test groups that the grading matrix does not define.
 */
public class TestsWithoutTestGroupInGradingMatrixException extends RuntimeException {

    public TestsWithoutTestGroupInGradingMatrixException(List<TestGroupAndIdentifier> tests) {
        super("Test groups missing in grading matrix:\n" + tests.stream()
                .map(t -> "  " + t.id().getDisplayName() + " [" + t.id().getUniqueId() + "] in test group '" + t.testGroup() + "'")
                .collect(Collectors.joining("\n")));
    }
}
