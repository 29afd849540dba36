package hr.fer.fepa.commons.compiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Static helpers that load a source tree from disk and compile it in memory.
 */
public class CompileUtil {

    /**
     * Compiles the sources located at the specified path and reports compilation results.
     *
     * @param sourcePath path to the project source directory
     * @param output printer for logging compilation details
     * @return the {@link JvmCompiler} instance containing compilation state
     * @throws IOException if source files cannot be loaded from the path
     */
    public static JvmCompiler compile(Path sourcePath, PrintWriter output) throws IOException {
        var compiler = new JvmCompiler(output);
        // Files that fail to load are already left out here, so only readable sources reach the
        // compiler.
        compiler.addSources(loadSourcesFromPath(sourcePath, output));
        compiler.compile();
        return compiler;
    }

    /**
     * Loads all Java source files from the provided project path.
     *
     * @param sourcePath path to the project source directory
     * @param pw printer for error reporting
     * @return list of {@link JavaSourceFromString} objects representing found source files
     * @throws IOException if file system access fails
     */
    private static List<JavaSourceFromString> loadSourcesFromPath(Path sourcePath, PrintWriter pw) throws IOException {
        // An IOException on one file is printed to pw and that file is skipped, so one unreadable
        // file does not abort the load.
        return findFilesInSourcePath(sourcePath).stream().map(nameAndPath -> {
            try {
                return Optional.of(JavaSourceFromString.create(nameAndPath.binaryName(), nameAndPath.sourcePath()));
            } catch (IOException e) {
                e.printStackTrace(pw);
                return Optional.<JavaSourceFromString>empty();
            }
        }).filter(o -> o.isPresent()).map(o -> o.get()).toList();
    }

    /**
     * Data structure containing binary class name and source path.
     *
     * @param binaryName fully qualified binary class name
     * @param sourcePath source file path
     */
    public record NameAndSourcePath(String binaryName, Path sourcePath) { }

    /**
     * Traverses a directory to locate all Java source files.
     *
     * @param sourcePath root directory path of the project sources
     * @return list containing all discovered Java classes
     * @throws IOException if directory traversal fails
     */
    public static List<NameAndSourcePath> findFilesInSourcePath(Path sourcePath) throws IOException {
        // Files.walk holds the directory open, so try-with-resources is needed to close it. The
        // walk covers the whole subtree.
        try (Stream<Path> fileStream = Files.walk(sourcePath)) {
            // The binary name is the path relative to sourcePath. Both separators are replaced so
            // that Windows paths work too, and only a trailing ".java" is removed. Example:
            // com/example/Foo.java becomes "com.example.Foo".
            return fileStream
                .filter(path -> path.toString().endsWith(".java"))
                .map(path -> new NameAndSourcePath(
                        sourcePath.relativize(path)
                            .toString()
                            .replaceAll("/", ".")
                            .replaceAll("\\\\", ".")
                            .replaceAll("\\.java$", ""), path))
                .toList();
        }
    }
    
}
