/*
 * Copies the exercise project under the given folder and compiles the grading tests against the
 * exercise sources into a temporary folder with the system compiler. It then adds the grading
 * matrix CSV and packs the result into a jar next to the copy. Source paths resolve against the
 * working directory.
 */
package hr.fer.fepa;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Lays out the README's example exercise in a folder, with its tests jar built as
 * example/make-tests-jar.sh builds it.
 */
public class ExampleExercise {

    private static final Path EXERCISE = Path.of("example/build/exercise/zad1");
    private static final Path GRADING = Path.of("example/grading");

    /**
     * Writes dir/zad1 (a copy of the exercise project) and dir/zad1-tests.jar; returns dir/zad1.
     */
    public static Path layOut(Path dir) throws IOException {
        Path project = dir.resolve("zad1");
        for (Path p : list(EXERCISE)) {
            // Each file keeps its path inside the exercise, e.g.
            // src/main/java/hr/fer/oop/zad1/Shape.java lands at
            // dir/zad1/src/main/java/hr/fer/oop/zad1/Shape.java.
            Path target = project.resolve(EXERCISE.relativize(p).toString());
            Files.createDirectories(target.getParent());
            Files.copy(p, target);
        }

        Path classes = Files.createTempDirectory("zad1-tests");
        // With -implicit:none, Rectangle and Shape are read from -sourcepath but get no class
        // files, so the jar holds only test classes and the CSV; the running class path supplies
        // the libraries the tests import.
        List<String> args = new ArrayList<>(List.of("-implicit:none", "-d", classes.toString(),
                "-cp", System.getProperty("java.class.path"),
                "-sourcepath", EXERCISE.resolve("src/main/java").toString()));
        list(GRADING).stream().filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        // The null arguments leave input, output and errors on the standard streams; a nonzero
        // result means compilation failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)) != 0) {
            throw new IOException("Example tests do not compile");
        }
        Files.copy(GRADING.resolve("gradingMatrix.csv"), classes.resolve("gradingMatrix.csv"));

        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("zad1-tests.jar")))) {
            for (Path p : list(classes)) {
                // Jar entry names need '/', so Windows separators are replaced.
                jar.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, (OutputStream) jar);
                jar.closeEntry();
            }
        }
        return project;
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // toList collects the files before the walk's stream is closed, which releases the
            // directories it opened.
            return files.filter(Files::isRegularFile).toList();
        }
    }
}
