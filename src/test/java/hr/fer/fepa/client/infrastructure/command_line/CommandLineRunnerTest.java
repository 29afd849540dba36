/*
 * Drives the client's command-line entry point in-process: the run helper points a fresh runner at
 * a directory, captures its console in a StringWriter and returns that text. The two tests assert
 * on the help text and on a grading run without a UI.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import static org.assertj.core.api.Assertions.assertThat;

import hr.fer.fepa.ExampleExercise;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineRunnerTest {

    /**
     * The writer and the directory are set before run because run prints to the one and looks for
     * build/exercise under the other.
     */
    private String run(Path directory, String... args) {
        var runner = new CommandLineRunner();
        var out = new StringWriter();
        runner.setConsoleOutput(out);
        runner.setDirectory(directory);
        runner.run(args);
        return out.toString();
    }

    @Test
    void helpPrintsUsageAndTypicalUsage() {
        assertThat(run(Path.of("."), "-h")).contains("Usage: java -jar fepa-client.jar", "-no-ui", "-pp", "Typical usage:");
    }

    @Test
    void noUiGradesTheExerciseUnderBuildExercise(@TempDir Path dir) throws Exception {
        ExampleExercise.layOut(Files.createDirectories(dir.resolve("build/exercise")));

        assertThat(run(dir, "-no-ui")).contains("Compiling:", "Grading:", "Testing group: compare", "--> Reducing 40%", "Total percent: 60%");
    }
}
