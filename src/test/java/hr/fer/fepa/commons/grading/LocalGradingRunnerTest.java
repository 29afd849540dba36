/*
 * Grades the example project with LocalGradingRunner after adding one source that does not compile
 * and one that uses the deprecated Date constructor. It checks that the broken class is reported
 * and dropped while the rest still grade to 60%. A second test checks that a GradingClassLoader
 * given an empty map and no tests jar still finds resources through its parent.
 */
package hr.fer.fepa.commons.grading;

import static org.assertj.core.api.Assertions.assertThat;

import hr.fer.fepa.ExampleExercise;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalGradingRunnerTest {

    @Test
    void fileThatDoesNotCompileIsDroppedAndTheRestIsGradedAndSubmitted(@TempDir Path dir) throws Exception {
        Path project = ExampleExercise.layOut(dir);
        Files.writeString(project.resolve("src/main/java/hr/fer/oop/zad1/Broken.java"),
                "package hr.fer.oop.zad1;\npublic class Broken { int x = \"text\"; }\n");
        // Dated compiles with only a deprecation warning, so it stays among the graded sources
        // while Broken is left out.
        Files.writeString(project.resolve("src/main/java/hr/fer/oop/zad1/Dated.java"),
                "package hr.fer.oop.zad1;\npublic class Dated { java.util.Date d = new java.util.Date(2020, 1, 1); }\n");
        var out = new StringWriter();
        var runner = new LocalGradingRunner(project, dir.resolve("zad1-tests.jar"), new PrintWriter(out));
        runner.setPackageToGrade("hr.fer.oop");

        GradingResult result = runner.grade();

        assertThat(out.toString()).contains("Compile errors/warnings:", "hr.fer.oop.zad1.Broken", "1 errors");
        assertThat(result.percent()).isEqualTo(60);
        // The source map keeps exactly the classes that compiled, keyed by fully qualified name.
        assertThat(result.source()).containsOnlyKeys("hr.fer.oop.zad1.Rectangle", "hr.fer.oop.zad1.Shape", "hr.fer.oop.zad1.Dated");
    }

    @Test
    void loaderWithoutTestsJarFindsResourcesThroughItsParent() throws Exception {
        var loader = new GradingClassLoader(Map.of(), null, getClass().getClassLoader());

        try (InputStream in = loader.getResourceAsStream("hr/fer/fepa/ExampleExercise.class")) {
            assertThat(in).isNotNull();
        }
    }
}
