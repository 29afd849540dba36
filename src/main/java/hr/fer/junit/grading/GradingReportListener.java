/*
 * Collects JUnit Platform events during a run and turns them into a grade. executionStarted
 * records identifiers so that names can later be rebuilt from parent ids, and executionFinished
 * appends every finished node. reportingEntryPublished picks up the ".testGroup" and
 * ".suppressMessage" entries that link tests to their groups and to replacement messages. When the
 * plan finishes, groups that have no grading matrix entry become precondition failures. The
 * percent, the pass flag and every printed report are computed on demand from these collections,
 * so they are meaningful only after the plan has finished.
 */
package hr.fer.junit.grading;

import de.vandermeer.asciitable.AsciiTable;
import de.vandermeer.asciitable.CWC_LongestLine;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradingReportListener implements TestExecutionListener, GradingReport {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Filled by testPlanExecutionFinished; any entry makes isPassing false, and
     * getPreconditionFailure joins the entries with newlines.
     */
    private List<String> preconditionFailureMessages = new LinkedList<>();

    /**
     * One line item of the printed report: either a finished execution or a placeholder message
     * for a group whose tests never ran. Each constructor sets exactly one of the two fields.
     */
    static class TestExecutionOrNotRun {
        private final TestExecution execution;
        private final String notRunMessage;

        public TestExecutionOrNotRun(TestExecution testExecution) {
            this.execution = testExecution;
            notRunMessage = null;
        }

        public TestExecutionOrNotRun(String notRunMessage) {
            this.notRunMessage = notRunMessage;
            this.execution = null;
        }

        public boolean isExecution() {
            return execution != null;
        }

        /**
         * A not-run placeholder always counts as failing; for an execution, only FAILED counts, so
         * ABORTED and SUCCESSFUL do not.
         */
        public boolean isFailing() {
            return notRunMessage != null || execution.result().getStatus() == TestExecutionResult.Status.FAILED;
        }

    }

    /**
     * A finished node, which may be a container as well as a test, together with its result.
     */
    record TestExecution(TestIdentifier id, TestExecutionResult result) {
    }

    /**
     * Every finished node in the order it finished, containers included; most readers narrow it
     * with isTest().
     */
    private List<TestExecution> allExecutions = new LinkedList<>();
    /**
     * Maps the unique id of every started node to its identifier; extractTestName uses it to walk
     * from a test up to its parents.
     */
    private Map<String, TestIdentifier> testIdMap = new HashMap<>();
    private GradingMatrixModel gradingMatrixModel;
    /**
     * Both maps are keyed by the full report key, the unique id plus its ".suppressMessage" or
     * ".testGroup" suffix, not by the bare unique id.
     */
    private Map<String, String> gradingTestIdSuppressMessage = new HashMap<>();
    private Map<String, String> gradingTestIdTestGroup = new HashMap<>();
    /**
     * Groups named by at least one published ".testGroup" entry; a group counts as run even when
     * its tests failed.
     */
    private Set<String> runTestGroup = new HashSet<>();

    /**
     * When set, only this single group is expected to run, instead of every group in the grading
     * matrix.
     */
    private String testGroupExpressionFilter;

    public GradingReportListener(GradingMatrixModel gradingMatrixModel) {
        this.gradingMatrixModel = gradingMatrixModel;
    }

    @Override
    public int getTotalPercent() {
        // For example, failed or unrun groups worth 30 and 20 give 100 - 50 = 50. The deduction is
        // capped at 100, so the result is never below 0.
        return 100 - calculateMinusPercent();
    }

    private int calculateMinusPercent() {
        int result = 0;

        // Because this is a set, each group is deducted at most once, however many of its tests
        // failed.
        Set<String> testGroupsForReducingPercent = new TreeSet<>();
        testGroupsForReducingPercent.addAll(getFailedTestGroups());
        testGroupsForReducingPercent.addAll(getNotRunTestGroups());

        result = testGroupsForReducingPercent
                .stream()
                .mapToInt(reducingTestGroup -> getMinusPercentOrZero(reducingTestGroup))
                .sum();

        return Math.min(result, 100);
    }

    /**
     * A group that the matrix lacks, or tests without a group (""), take nothing off.
     */
    private int getMinusPercentOrZero(String testGroup) {
        return Objects.requireNonNullElse(gradingMatrixModel.getMinusPercent(testGroup), 0);
    }

    /**
     * The expected groups minus those seen in a ".testGroup" entry. Without a filter, every matrix
     * group is expected. With a filter, only that name is expected, and it is returned even when
     * the matrix does not define it.
     */
    private Collection<String> getNotRunTestGroups() {
        Set<String> result = new HashSet<>();
        if (testGroupExpressionFilter == null) {
            result.addAll(gradingMatrixModel.testGroups());
        } else {
            result.add(testGroupExpressionFilter);
        }
        // What remains are the expected groups for which no test published a group entry.
        result.removeAll(runTestGroup);
        return result;
    }

    /**
     * Counts only failed leaf tests, mapped to their group through the key published by
     * GradingExtension. A failed test without @Grading has no group and takes nothing off.
     */
    private Collection<String> getFailedTestGroups() {
        return new TreeSet<>(allExecutions
                .stream()
                .filter(te -> te.result.getStatus() == TestExecutionResult.Status.FAILED)
                .filter(te -> te.id.isTest())
                .map(te -> gradingTestIdTestGroup.get(te.id.getUniqueId() + ".testGroup"))
                .filter(Objects::nonNull)
                .toList());
    }

    @Override
    public void printSummaryTo(Writer writer) {
        print(writer, false);
    }

    @Override
    public void printDetailedSummaryTo(Writer writer) {
        print(writer, true);
    }

    @Override
    public void printStatisticsTo(Writer writer) {
        PrintWriter pw = new PrintWriter(writer, true);
        // Groups leaf tests by group name. Tests without a group go under "" because
        // Collectors.groupingBy rejects null keys.
        Map<String, List<TestGroupAndIdentifier>> testGroupToListOfTestIdentifier =
                allExecutions.stream()
                        .filter(isTest())
                        .map(te -> new TestGroupAndIdentifier(getTestGroupFor(te), te.id()))
                        .collect(Collectors.groupingBy(tgi -> tgi.testGroup() == null ? "" : tgi.testGroup()));

        // Matrix groups with no run tests are added with an empty list, so they still get a row
        // with a count of 0.
        gradingMatrixModel.testGroups().forEach(tg -> {
            if (!testGroupToListOfTestIdentifier.containsKey(tg)) {
                testGroupToListOfTestIdentifier.put(tg, List.of());
            }
        });

        AsciiTable asciiTable = new AsciiTable();
        asciiTable.addRule();
        asciiTable.addRow("testGroup", "# tests", "test IDs");
        asciiTable.addRule();

        testGroupToListOfTestIdentifier
                .entrySet()
                .stream()
                .forEach(entry -> {
                    asciiTable.addRow(
                            entry.getKey(),
                            entry.getValue().size(),
                            entry.getValue().stream().map(tgi -> getTestClassMethodName(tgi.id())).collect(Collectors.joining("<br>"))
                    );
                    asciiTable.addRule();
                });

        // Sizes each column to its longest line, so cells are laid out at full width rather than
        // at a fixed column width.
        CWC_LongestLine cwc = new CWC_LongestLine();
        asciiTable.getRenderer().setCWC(cwc);

        pw.println(asciiTable.render());
    }

    /**
     * Keeps only the class and method segments of the unique id. For example,
     * [engine:junit-jupiter]/[class:a.FooTest]/[method:bar()] becomes
     * "[class:a.FooTest]/[method:bar()]", and segments of any other type are dropped.
     */
    private String getTestClassMethodName(TestIdentifier ti) {
        return ti.getUniqueIdObject()
                .getSegments()
                .stream()
                .filter(s -> s.getType().equals("class") || s.getType().equals("method"))
                .map(s -> "[" + s.getType() + ":" + s.getValue() + "]")
                .collect(Collectors.joining("/"));
    }

    /**
     * Writes the per-group listing and then the total line; the dump of every execution is logged
     * only when debug logging is on.
     */
    private void print(Writer writer, boolean printDetails) {
        // Autoflush makes println, printf and format flush to the caller's writer; plain print
        // calls do not flush, and the writer is left open.
        PrintWriter pw = new PrintWriter(writer, true);

        if (log.isDebugEnabled()) {
            log.debug("Run tests:");
            for (TestExecution e : allExecutions) {
                log.debug("Test identifier: {} result: {}", e.id(), e.result());
            }
        }

        printTestExecutions(pw, printDetails);
        printTotalPercent(pw);
    }

    private void printTotalPercent(PrintWriter pw) {
        // %d%% prints the number followed by a literal percent sign, for example "Total percent:
        // 70%".
        pw.printf("Total percent: %d%%%n", getTotalPercent());
    }

    private void printTestExecutions(PrintWriter pw, boolean printDetails) {
        Map<String, List<TestExecutionOrNotRun>> testGroupToTestExecutionMap;
        // The detailed report lists both passing and failing tests, the short one only failing
        // tests; ABORTED tests appear in neither, while not-run groups appear in both.
        if (printDetails) {
            testGroupToTestExecutionMap = generateTestGroupToTestExecutionMap(te -> te.result().getStatus() == TestExecutionResult.Status.FAILED || te.result().getStatus() == TestExecutionResult.Status.SUCCESSFUL);
        } else {
            testGroupToTestExecutionMap = generateTestGroupToTestExecutionMap(te -> te.result().getStatus() == TestExecutionResult.Status.FAILED);
        }
        printTestExecutions(pw, testGroupToTestExecutionMap, printDetails);
    }

    private void printTestExecutions(PrintWriter pw, Map<String, List<TestExecutionOrNotRun>> testGroupToTestExecutionMap, boolean printDetails) {
        testGroupToTestExecutionMap
                .entrySet()
                .stream()
                .forEach(testGroupToListOfFailureEntry -> {
                    pw.printf("Testing group: %s%n", gradingMatrixModel.getTestGroupDisplayText(testGroupToListOfFailureEntry.getKey()));
                    testGroupToListOfFailureEntry.getValue().stream().forEach(
                            executionOrNotRun -> {
                                if (executionOrNotRun.isExecution()) {
                                    TestExecution execution = executionOrNotRun.execution;

                                    // indent(2) adds two leading spaces and a trailing newline;
                                    // stripTrailing removes the newline so that the [PASS]/[FAIL]
                                    // marker or the println ends the line.
                                    pw.print(extractTestName(execution.id()).indent(2).stripTrailing());
                                    if (printDetails) {
                                        printPassOrFail(pw, execution);
                                    } else {
                                        pw.println();
                                    }

                                    // Only executions that carry a throwable print a message; in
                                    // the detailed report a stack trace follows it.
                                    execution.result().getThrowable().ifPresent(t -> {
                                        // A @SuppressMessage text, looked up under this test's
                                        // ".suppressMessage" key, replaces the throwable's own
                                        // message.
                                        String message = gradingTestIdSuppressMessage.getOrDefault(execution.id().getUniqueId() + ".suppressMessage", t.getMessage());
                                        // Null when there is no suppression text and the throwable
                                        // has no message, so the exception's class name is printed
                                        // instead.
                                        if (message == null) {
                                            message = "Failed because of the following error: " + t.getClass().getName();
                                        }
                                        // Dropping one leading newline keeps indent(4) from
                                        // starting the block with a line of only spaces.
                                        if (message.startsWith("\n")) {
                                            message = message.substring(1);
                                        }
                                        // indent(4) also ends the text with a newline, so no
                                        // println follows.
                                        pw.print(message.indent(4));
                                        if (printDetails) {
                                            printStackTrace(t, 6, pw);
                                        }
                                    });
                                } else {
                                    // A not-run placeholder is printed as its message, indented by
                                    // two spaces.
                                    pw.println(executionOrNotRun.notRunMessage.indent(2).stripTrailing());
                                }
                            }
                    );

                    // A group with any failing entry or a not-run placeholder gets a deduction
                    // line, such as "--> Reducing 20%"; a group the matrix gives no percent shows
                    // 0%. In the detailed report, groups with only passing tests get no such line.
                    if (isTestGroupFailing(testGroupToListOfFailureEntry)) {
                        pw.print(String.format("--> Reducing %d%%", getMinusPercentOrZero(testGroupToListOfFailureEntry.getKey())).indent(2));
                    }
                });
    }

    private boolean isTestGroupFailing(Map.Entry<String, List<TestExecutionOrNotRun>> testGroupToListOfFailureEntry) {
        return testGroupToListOfFailureEntry.getValue().stream().filter(te -> te.isFailing()).count() != 0;
    }

    /**
     * Prints the frames of this throwable only, one per line at the given indent; causes are not
     * walked.
     */
    private void printStackTrace(Throwable throwable, int indent, PrintWriter pw) {
        Stream.of(throwable.getStackTrace()).forEach(st -> pw.print(st.toString().indent(indent)));
    }

    private void printPassOrFail(PrintWriter pw, TestExecution execution) {
        pw.format(" [%s]%n", getExecutionStatusName(execution.result().getStatus()));
    }

    /**
     * Maps the three handled statuses to short labels; any other value throws
     * IllegalArgumentException.
     */
    private String getExecutionStatusName(TestExecutionResult.Status status) {
        String s;
        switch (status) {
            case SUCCESSFUL -> {
                s = "PASS";
            }
            case ABORTED -> {
                s = "ABORTED";
            }
            case FAILED -> {
                s = "FAIL";
            }
            default -> throw new IllegalArgumentException("Unexpected value: " + status);
        }
        return s;
    }

    /**
     * The LinkedHashMap keeps tests in execution order within each group. The TreeMap then sorts
     * the groups by name. Tests without a group are listed under "".
     */
    private Map<String, List<TestExecutionOrNotRun>> generateTestGroupToTestExecutionMap(Predicate<TestExecution> testExecutionFilter) {
        record TestGroupAndExecution(String testGroup, TestExecution execution) {
        }

        LinkedHashMap<String, List<TestExecutionOrNotRun>> executions =
                allExecutions
                        .stream()
                        .filter(te -> te.id().isTest())
                        .filter(testExecutionFilter)
                        .map(te -> new TestGroupAndExecution(Objects.requireNonNullElse(getTestGroupFor(te), ""), te))
                        .collect(Collectors.groupingBy(
                                TestGroupAndExecution::testGroup,
                                LinkedHashMap::new,
                                Collectors.collectingAndThen(
                                        Collectors.toList(),
                                        list -> list.stream().map(t -> new TestExecutionOrNotRun(t.execution())).toList()
                                )
                        ));

        // Copying into a TreeMap sorts the groups by name, so the not-run groups added below fall
        // into name order as well.
        Map<String, List<TestExecutionOrNotRun>> result = new TreeMap<>();
        result.putAll(executions);

        // Each not-run group gets one placeholder entry. This step does not depend on the status
        // filter, so it happens for both report kinds.
        getNotRunTestGroups()
                .forEach(groupName -> {
                    List<TestExecutionOrNotRun> te = new ArrayList<>();
                    result.put(groupName, te);
                    te.add(new TestExecutionOrNotRun(
                            "tests could not be run because of missing type (class/interface/enum/record...)"));
                });

        return result;
    }

    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        // A parent starts before its children, so by the time extractTestName runs, every ancestor
        // of a finished test is in this map.
        testIdMap.put(testIdentifier.getUniqueId(), testIdentifier);
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        // Records containers as well as tests, in the order they finish.
        allExecutions.add(new TestExecution(testIdentifier, testExecutionResult));
    }

    @Override
    public void reportingEntryPublished(TestIdentifier testIdentifier, ReportEntry entry) {
        // Each entry is scanned for both suffixes, since one report entry can carry several keys.
        collectTestIdAndSuppressMessages(entry);
        collectTestIdAndTestGroup(entry);
    }

    private void collectTestIdAndTestGroup(ReportEntry entry) {
        entry.getKeyValuePairs().entrySet().stream().filter(e -> e.getKey().endsWith(".testGroup")).forEach(oneEntry -> {
            gradingTestIdTestGroup.put(oneEntry.getKey(), oneEntry.getValue());
            // The entry is published before the test body runs, so the group is marked as run even
            // if the test then fails.
            runTestGroup.add(oneEntry.getValue());
        });
    }

    private void collectTestIdAndSuppressMessages(ReportEntry entry) {
        entry.getKeyValuePairs().entrySet().stream().filter(e -> e.getKey().endsWith(".suppressMessage")).forEach(oneEntry -> {
            gradingTestIdSuppressMessage.put(oneEntry.getKey(), oneEntry.getValue());
        });
    }

    /**
     * A display name that does not end in "()" is returned unchanged. Otherwise the method name is
     * prefixed with the names of its test ancestors and then the first non-test ancestor, for
     * example a test bar() under container FooTest gives "FooTest.bar()".
     */
    private String extractTestName(TestIdentifier testIdentifier) {
        if (!testIdentifier.getDisplayName().endsWith("()")) {
            return testIdentifier.getDisplayName();
        }
        List<String> namePath = new LinkedList<>();
        TestIdentifier current = testIdentifier;
        while (current.isTest()) {
            namePath.add(0, current.getDisplayName());
            if (!current.getParentId().isPresent()) {
                break;
            }
            current = testIdMap.get(current.getParentId().get());
        }
        namePath.add(0, current.getDisplayName());
        return namePath.stream().collect(Collectors.joining("."));
    }

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        // Runs once the whole plan has finished. Groups used by tests but missing from the matrix
        // give a message such as "Missing grade for test group(s) 'a', 'b'.".
        Set<String> testGroupMissingPercent = findTestGroupsMissingPercent();
        if (!testGroupMissingPercent.isEmpty()) {
            preconditionFailureMessages.add(String.format("Missing grade for test group(s) '%s'.", testGroupMissingPercent.stream().collect(Collectors.joining("', '"))));
        }
    }

    /**
     * Groups found on finished nodes minus the matrix keys, each key cut at its first dot before
     * the comparison.
     */
    private Set<String> findTestGroupsMissingPercent() {
        Set<String> missingTestGroups = new HashSet<>();

        missingTestGroups.addAll(allTestGroups());
        missingTestGroups.removeAll(gradingMatrixModel.testGroups().stream().map(key -> extractTestGroupFromKey(key)).collect(Collectors.toSet()));

        return missingTestGroups;
    }

    /**
     * Includes every finished node; nodes without a ".testGroup" entry give null and are skipped.
     */
    private Collection<String> allTestGroups() {
        return allExecutions.stream()
                .map(te -> getTestGroupFor(te))
                .filter(v -> v != null)
                .collect(Collectors.toSet());
    }

    private String extractTestGroupFromKey(String key) {
        // For key aBCd.10 will return aBCd
        return key.split("\\.")[0];
    }

    /**
     * Any precondition failure fails the run. Otherwise the run passes only when no group failed
     * and every expected group ran: all matrix groups, or only the filtered one.
     */
    @Override
    public boolean isPassing() {
        if (!preconditionFailureMessages.isEmpty()) {
            return false;
        }

        return getFailedTestGroups().isEmpty() && getNotRunTestGroups().isEmpty();
    }

    @Override
    public String getPreconditionFailure() {
        // Returns an empty string when there are no failures, because joining an empty stream
        // gives "".
        return preconditionFailureMessages
                .stream()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Throws NoTestsFoundException when no leaf test finished. Otherwise it throws
     * TestsWithoutTestGroupInGradingMatrixException listing each grouped test whose group has no
     * minus percent in the matrix. Tests without any group pass both checks.
     */
    public void validateExecution() {
        atLeastOneExecutedTest();
        allRunTestsShouldBeInTestGroupThatIsDefinedInGradingMatrix();
    }

    private void atLeastOneExecutedTest() {
        long executedTests = allExecutions.stream().filter(isTest()).count();
        if (executedTests == 0) {
            throw new NoTestsFoundException();
        }
    }

    private void allRunTestsShouldBeInTestGroupThatIsDefinedInGradingMatrix() {
        List<TestGroupAndIdentifier> testsWithMissingTestGroupInGradingMatrix =
                allExecutions
                        .stream()
                        .filter(isTest())
                        .map(this::testIdentifierWithoutTestGroup)
                        .filter(o -> o.isPresent())
                        .map(o -> o.get())
                        .toList();

        if (!testsWithMissingTestGroupInGradingMatrix.isEmpty()) {
            throw new TestsWithoutTestGroupInGradingMatrixException(testsWithMissingTestGroupInGradingMatrix);
        }
    }

    /**
     * Keeps only leaf tests, dropping engine and class containers.
     */
    private Predicate<? super TestExecution> isTest() {
        return te -> te.id().isTest();
    }

    /**
     * Returns a value only for a grouped test whose group has no minus percent in the matrix;
     * ungrouped tests and priced groups give empty.
     */
    private Optional<TestGroupAndIdentifier> testIdentifierWithoutTestGroup(TestExecution te) {
        String testGroup = getTestGroupFor(te);
        if (testGroup == null) {
            return Optional.empty();
        }
        Integer minusPercent = gradingMatrixModel.getMinusPercent(testGroup);
        if (minusPercent == null) {
            return Optional.of(new TestGroupAndIdentifier(testGroup, te.id()));
        }
        return Optional.empty();
    }

    private String getTestGroupFor(TestExecution te) {
        // Null when no ".testGroup" entry was published for this node, as for a test without
        // @Grading or for a container.
        return gradingTestIdTestGroup.get(te.id().getUniqueId() + ".testGroup");
    }

    /**
     * The filter is read only when the grade and the reports are computed, so it must be set
     * before those calls.
     */
    public void setTestGroupExpressionFilter(String testGroupExpressionFilter) {
        this.testGroupExpressionFilter = testGroupExpressionFilter;
    }
}
