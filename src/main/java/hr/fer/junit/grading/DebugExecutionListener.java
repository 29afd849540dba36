/*
 * Logs each JUnit Platform lifecycle event at debug level: the start and finish of the test plan,
 * skipped nodes with their reason, and each node's start and its finish with the result. It keeps
 * no state beyond its logger, so it only mirrors the run into the log.
 */
package hr.fer.junit.grading;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugExecutionListener
        implements TestExecutionListener {
    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void testPlanExecutionStarted(TestPlan testPlan) {
        log.debug("Start execution of test plan: {}", testPlan);
    }

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        log.debug("Finished execution of test plan: {}", testPlan);
    }

    @Override
    public void executionSkipped(TestIdentifier testIdentifier, String reason) {
        log.debug("SKIPPED {}, reason: {}", testIdentifier, reason);
    }

    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        log.debug("STARTED {}", testIdentifier);
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        log.debug("FINISHED {}, result: {}", testIdentifier, testExecutionResult);
        // A Throwable passed as the last logger argument has its stack trace printed, and "Reason"
        // has no placeholder to consume it.
        testExecutionResult.getThrowable().ifPresent(t -> log.debug("Reason", t));
    }
}
