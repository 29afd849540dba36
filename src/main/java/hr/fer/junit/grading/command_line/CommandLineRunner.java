package hr.fer.junit.grading.command_line;

import com.beust.jcommander.JCommander;

import hr.fer.junit.grading.GradingMatrixModel;
import hr.fer.junit.grading.GradingReport;
import hr.fer.junit.grading.GradingTestRunner;
import hr.fer.junit.grading.csv.GradingMatrixCsvLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;

import org.junit.platform.engine.discovery.DiscoverySelectors;

/**
 * Grades the tests found in the given packages against a grading matrix from the command line.
 * Exits with 0 when the run passes and 1 otherwise.
 */
public class CommandLineRunner {

    public static void main(String[] args) throws IOException {
        System.exit(run(args, new PrintWriter(System.out, true)));
    }

    /**
     * Returns the exit code.
     */
    static int run(String[] args, PrintWriter output) throws IOException {
        ProgramArguments arguments = new ProgramArguments();
        JCommander jc = JCommander.newBuilder()
                .programName(CommandLineRunner.class.getName())
                .addObject(arguments)
                .build();
        jc.parse(args);

        if (arguments.help) {
            StringBuilder sb = new StringBuilder();
            jc.getUsageFormatter().usage(sb);
            output.println(sb);
            return 0;
        }

        GradingMatrixModel model = arguments.gradingFilePath.isEmpty()
                ? GradingMatrixCsvLoader.load()
                : GradingMatrixCsvLoader.loadFromFile(Path.of(arguments.gradingFilePath));
        GradingReport report = runGrading(model, arguments.testGroup, arguments.packages);

        switch (arguments.mode) {
            case NORMAL -> report.printSummaryTo(output);
            case DETAILS -> report.printDetailedSummaryTo(output);
            case STATISTICS -> report.printStatisticsTo(output);
        }
        String preconditionFailure = report.getPreconditionFailure();
        if (preconditionFailure != null && !preconditionFailure.isEmpty()) {
            output.println(preconditionFailure);
        }
        output.flush();
        return report.isPassing() ? 0 : 1;
    }

    /**
     * Runs the tests of the given packages, found through the thread's context class loader, and
     * only those of testGroup unless it is "all".
     */
    public static GradingReport runGrading(GradingMatrixModel model, String testGroup, List<String> packages) {
        GradingTestRunner runner = new GradingTestRunner(model);
        packages.forEach(p -> runner.addDiscoverySelector(DiscoverySelectors.selectPackage(p)));
        runner.setTestGroupExpressionFilter(testGroup);
        return runner.run();
    }
}
