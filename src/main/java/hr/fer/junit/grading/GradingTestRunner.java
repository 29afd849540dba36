/*
 * Runs JUnit Jupiter tests through a launcher whose engine and listener auto-registration is off,
 * so only the Jupiter engine and the grading listener take part, plus a debug listener when debug
 * logging is on at construction. Callers set selectors, configuration parameters, a test group and
 * a method timeout, then call run. run builds a discovery request from that state, executes it and
 * returns the grading listener as the report. The launcher configuration is fixed in the
 * constructor, but the request is built inside run, so every setter must be called before run to
 * take effect.
 */
package hr.fer.junit.grading;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.jupiter.engine.descriptor.MethodBasedTestDescriptor;
import org.junit.platform.commons.support.AnnotationSupport;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.FilterResult;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.PostDiscoveryFilter;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradingTestRunner {


    private Logger log = LoggerFactory.getLogger(getClass());

    private LauncherConfig launcherConfig;
    private List<DiscoverySelector> testSelectors;
    private String testGroupExpression;
    private GradingReportListener gradingReportListener;
    private Map<String, String> configParameters;
    /**
     * Default per-method timeout in Jupiter's duration format, used only when configParameters
     * does not set the testable-method timeout key itself.
     */
    private String methodTimeout = "3 s";

    public GradingTestRunner(GradingMatrixModel gradingMatrixModel) {
        this.testSelectors = new LinkedList<>();
        // The same listener instance is registered with the launcher and later returned by run, so
        // the report is whatever this listener collected during execution.
        this.gradingReportListener = new GradingReportListener(gradingMatrixModel);

        // Turning off auto-registration keeps engines and listeners found on the classpath through
        // service loading out of the run, so results come only from the listeners added here.
        var builder = LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)

                .addTestEngines(new JupiterTestEngine())
                .addTestExecutionListeners(gradingReportListener);

        // Checked once, when the runner is constructed; enabling debug logging later does not add
        // the debug listener to an existing runner.
        if (log.isDebugEnabled()) {
            builder.addTestExecutionListeners(new DebugExecutionListener());
        }

        this.launcherConfig = builder.build();
    }

    public void setMethodTimeout(String methodTimeout) {
        this.methodTimeout = methodTimeout;
    }

    public GradingReport run() {
        // A new launcher and discovery request are created on every call, built from the fields as
        // they are at that moment.
        Launcher launcher = LauncherFactory.create(launcherConfig);
        launcher.execute(prepareLaunchRequest());

        // Called only after execute has returned, when the listener has received every execution
        // event of the run.
        gradingReportListener.validateExecution();
        return gradingReportListener;
    }




    /***********************************************************************************************
     *
     *	PRIVATE METHODS
     *
     ***********************************************************************************************/
    private LauncherDiscoveryRequest prepareLaunchRequest() {
        var requestBuilder = LauncherDiscoveryRequestBuilder.request();

        // The request is assembled in a fixed order: selectors, then the test group filter, then
        // configuration parameters; none depends on another, so the order has no effect on the
        // result.
        addSelectors(requestBuilder);
        addTestGroupFilters(requestBuilder);

        addConfigurationParameters(requestBuilder);

        return requestBuilder.build();
    }

    private void addConfigurationParameters(LauncherDiscoveryRequestBuilder requestBuilder) {
        // SEPARATE_THREAD runs each timed method in its own thread, so a test that loops forever
        // still fails at its timeout instead of blocking the grading run.
        requestBuilder.configurationParameter("junit.jupiter.execution.timeout.thread.mode.default", "SEPARATE_THREAD");

        if(configParameters != null) {
            // A timeout in the caller's parameters wins over methodTimeout; for example a map
            // holding the method timeout key as "10 s" gives a 10 second limit and
            // setMethodTimeout has no effect.
            if(!configParameters.containsKey("junit.jupiter.execution.timeout.testable.method.default")) {
                requestBuilder.configurationParameter("junit.jupiter.execution.timeout.testable.method.default", methodTimeout);
            }


            // Added after the defaults above, so any entry in the map, including the thread mode
            // key, replaces the value set earlier.
            requestBuilder.configurationParameters(configParameters);
        }else {
            requestBuilder.configurationParameter("junit.jupiter.execution.timeout.testable.method.default", methodTimeout);
        }
    }

    private void addTestGroupFilters(LauncherDiscoveryRequestBuilder requestBuilder) {
        if(testGroupExpressionIsValid()) {
            // Each discovered descriptor is judged on its own: any descriptor that is not
            // method-based gets an excluded result, and a test method is kept only when its
            // @Grading testGroup equals the expression exactly, case included, so group "A1" is
            // dropped under expression "a1".
            requestBuilder.filters(new PostDiscoveryFilter() {
                @Override
                public FilterResult apply(TestDescriptor testDescriptor) {
                    var excluded = FilterResult.excluded(testGroupExpression);
                    if(testDescriptor instanceof MethodBasedTestDescriptor td) {
                        // AnnotationSupport also finds @Grading when it is present as a
                        // meta-annotation on the method; a method without it is excluded.
                        return AnnotationSupport.findAnnotation(td.getTestMethod(), Grading.class)
                                .map(grading -> {

                                    if(grading.testGroup().equals(testGroupExpression))
                                        return FilterResult.included(testGroupExpression);

                                    return excluded;
                                }).orElse(excluded);

                    }

                    return excluded;
                }

            });
        }
    }

    private void addSelectors(LauncherDiscoveryRequestBuilder requestBuilder) {
        // Any explicitly added selector replaces the package-wide scan below; selectors added
        // through both public methods are passed together.
        if (testClassesAreDefined()) {
            requestBuilder.selectors(testSelectors);
        } else {
            selectAllTestClassesInProject(requestBuilder);
        }
    }

    private void selectAllTestClassesInProject(LauncherDiscoveryRequestBuilder requestBuilder) {
        requestBuilder.selectors(
                DiscoverySelectors.selectPackage("")
        );
    }

    private boolean testClassesAreDefined() {
        return !this.testSelectors.isEmpty();
    }

    /**
     * A null, blank or "all" expression means no filtering: no post-discovery filter is added and
     * the listener is not given a group.
     */
    private boolean testGroupExpressionIsValid() {
        return this.testGroupExpression != null && !this.testGroupExpression.isBlank()
                && !this.testGroupExpression.equals("all");
    }





    /***********************************************************************************************
     *
     *	PUBLIC METHODS
     *
     ***********************************************************************************************/
    public void addTestClasses(Class<?>... testClasses) {
        // Appends one class selector per argument, keeping earlier selectors; an empty call adds
        // nothing, so the package-wide scan still applies.
        Stream.of(testClasses).forEach(cl -> testSelectors.add(DiscoverySelectors.selectClass(cl)));
    }

    public void addDiscoverySelector(DiscoverySelector selector) {
        testSelectors.add(selector);
    }

    public void setConfigParameters(Map<String, String> configParameters) {
        this.configParameters = configParameters;
    }

    /**
     * The expression is stored even when it is not valid, but the listener receives it only when
     * it would also produce a filter, so the report and the filter stay in step.
     */
    public void setTestGroupExpressionFilter(String testGroupExpression) {
        this.testGroupExpression = testGroupExpression;

        if(testGroupExpressionIsValid())
            this.gradingReportListener.setTestGroupExpressionFilter(testGroupExpression);
    }
}
