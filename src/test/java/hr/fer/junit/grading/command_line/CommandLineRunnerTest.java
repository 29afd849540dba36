/*
 * Tests the JUnit grading runner's two entry points. runGrading takes a grading matrix, a
 * test-group filter and packages, and returns a GradingReport. run parses command-line arguments,
 * prints to a writer and returns an exit code. Matrices are built in code or read from a CSV with
 * the header test group, minus percent, description. Each failed group subtracts its minus percent
 * from 100.
 */
package hr.fer.junit.grading.command_line;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import hr.fer.junit.grading.GradingMatrixModel;
import hr.fer.junit.grading.GradingReport;
import hr.fer.junit.grading.NoTestsFoundException;
import hr.fer.junit.grading.TestsWithoutTestGroupInGradingMatrixException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineRunnerTest {

    private static final List<String> SAMPLE = List.of("hr.fer.junit.grading.sample");

    /**
     * Arguments alternate a group name and its minus percent; e.g. ("a", 30, "b", 40) adds group a
     * at 30 and group b at 40, each described as "group " plus the name.
     */
    private static GradingMatrixModel matrix(Object... groupsAndPercents) {
        var model = new GradingMatrixModel();
        for (int i = 0; i < groupsAndPercents.length; i += 2) {
            model.addTestGroup((String) groupsAndPercents[i], (Integer) groupsAndPercents[i + 1], "group " + groupsAndPercents[i]);
        }
        return model;
    }

    private static String summary(GradingReport report) {
        var out = new StringWriter();
        report.printSummaryTo(out);
        return out.toString();
    }

    @Test
    void failingGroupReducesThePercent() {
        // Only group b fails in the sample package, so the total is 100 - 40 = 60 and the report
        // is not passing.
        GradingReport report = CommandLineRunner.runGrading(matrix("a", 30, "b", 40), "all", SAMPLE);

        assertThat(report.getTotalPercent()).isEqualTo(60);
        assertThat(report.isPassing()).isFalse();
        // The summary shows the failing test with a replacement message instead of its hidden
        // reason, and it leaves passing tests out.
        assertThat(summary(report))
                .contains("Testing group: b (group b)", "GradedSample.fails()", "shown instead", "--> Reducing 40%", "Total percent: 60%")
                .doesNotContain("hidden reason", "passes()");
    }

    @Test
    void groupThatDidNotRunCountsAsFailedAndMinusPercentIsCappedAt100() {
        // Group b fails (70) and group c has no tests that could run, so it counts as failed (50).
        // The 120 deducted exceeds 100, so the total is held at 0.
        GradingReport report = CommandLineRunner.runGrading(matrix("a", 10, "b", 70, "c", 50), "all", SAMPLE);

        assertThat(report.getTotalPercent()).isZero();
        assertThat(summary(report)).contains("Testing group: c", "tests could not be run");
    }

    @Test
    void testGroupFilterRunsOnlyThatGroup() {
        // The filter "a" runs only group a, whose tests pass, so nothing is deducted.
        GradingReport report = CommandLineRunner.runGrading(matrix("a", 30, "b", 40), "a", SAMPLE);

        assertThat(report.getTotalPercent()).isEqualTo(100);
    }

    @Test
    void testFailingInSetupCountsInItsGroupAndATestWithoutGroupIsListedApart() {
        GradingReport report = CommandLineRunner.runGrading(matrix("a", 30), "all", List.of("hr.fer.junit.grading.setup"));

        // The test that fails in setup still counts against group a, giving 100 - 30 = 70. The
        // test without a group is listed apart with a 0% deduction.
        assertThat(report.getTotalPercent()).isEqualTo(70);
        assertThat(summary(report)).contains("Testing group: a (group a)", "SetupFailureSample.needsSetup()", "setup failed",
                "--> Reducing 30%", "SetupFailureSample.withoutGroup()", "--> Reducing 0%");
    }

    @Test
    void runsWithoutTestsOrWithGroupsMissingInTheMatrixAreRefused() {
        // The sample has a failing test in group b, which this matrix lacks, so grading is refused
        // with the test and the group named. A package with no tests is refused too.
        assertThatThrownBy(() -> CommandLineRunner.runGrading(matrix("a", 30), "all", SAMPLE))
                .isInstanceOf(TestsWithoutTestGroupInGradingMatrixException.class)
                .hasMessageContaining("fails()").hasMessageContaining("'b'");
        assertThatThrownBy(() -> CommandLineRunner.runGrading(matrix("a", 30), "all", List.of("hr.fer.junit.grading.none")))
                .isInstanceOf(NoTestsFoundException.class);
    }

    @Test
    void commandLineExitsWithTheVerdict(@TempDir Path dir) throws Exception {
        Path csv = Files.writeString(dir.resolve("matrix.csv"), "test group,minus percent,description\na,30,A\nb,40,B\n");
        var out = new StringWriter();

        // The full run exits with 1 because group b fails, and the run filtered to group a exits
        // with 0. The details mode adds a PASS or FAIL line for each test.
        int failing = CommandLineRunner.run(new String[] {"-p", SAMPLE.get(0), "-gm", csv.toString(), "-m", "details"}, new PrintWriter(out));
        int passing = CommandLineRunner.run(new String[] {"-p", SAMPLE.get(0), "-gm", csv.toString(), "-tg", "a"}, new PrintWriter(out));

        assertThat(failing).isEqualTo(1);
        assertThat(passing).isZero();
        assertThat(out.toString()).contains("GradedSample.passes() [PASS]", "GradedSample.fails() [FAIL]", "Total percent: 60%", "Total percent: 100%");
    }
}
