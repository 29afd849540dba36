package hr.fer.junit.grading;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Publishes report entries keyed "<uniqueId>.testGroup" and "<uniqueId>.suppressMessage";
 * GradingReportListener matches on these suffixes. They are published before the test's
 * @BeforeEach methods run, so a test that fails there still counts in its group.
 */
public class GradingExtension implements BeforeEachCallback {

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        AnnotationSupport.findAnnotation(context.getTestMethod(), Grading.class)
                .ifPresent(gradingAnnotation -> {
                    String testGroup = gradingAnnotation.testGroup();
                    context.publishReportEntry(context.getUniqueId() + ".testGroup", testGroup);
                });

        // The suppress message is published only when a test instance exists.
        AnnotationSupport.findAnnotation(context.getTestMethod(), SuppressMessage.class)
                .ifPresent(suppressAnnotation -> {
                    String message = suppressAnnotation.value();
                    context
                            .getTestInstance()
                            .ifPresent(ti -> context.publishReportEntry(context.getUniqueId() + ".suppressMessage", message));
                });
    }
}
