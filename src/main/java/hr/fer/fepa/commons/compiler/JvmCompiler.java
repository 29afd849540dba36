package hr.fer.fepa.commons.compiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles Java source files entirely in-memory, capturing diagnostics and bytecode.
 */
public class JvmCompiler {

    /**
     * Keyed by getName(), the same key incrementallyCompile takes from a diagnostic's source to
     * drop a failing file.
     */
    private Map<String, JavaSourceFromString> sources = new HashMap<>();
    /**
     * One object per class name. createFileManager reuses an existing entry instead of replacing
     * it, and entries persist across passes; each write replaces the entry's bytes.
     */
    private Map<String, JavaByteObject> byteCodes = new HashMap<>();
    private PrintWriter output;
    /**
     * Keyed by source name, so put keeps only the last diagnostic seen for each file.
     */
    private Map<String, Diagnostic<? extends JavaFileObject>> canNotCompileErrors = new HashMap<>();

    /**
     * Initializes the compiler with a custom output writer.
     */
    public JvmCompiler(Writer writer) {
        // This writer also serves as the compiler task's extra output in compileOnce.
        this.output = new PrintWriter(writer, true);
    }

    /**
     * Initializes the compiler with a direct stdout writer.
     */
    public JvmCompiler() {
        this(new PrintWriter(System.out));
    }

    /**
     * Registers source files to be compiled.
     *
     * @param sources collection of virtual Java files
     */
    public void addSources(List<JavaSourceFromString> sources) {
        // A source with the same name as an earlier one replaces it.
        sources.forEach(s -> this.sources.put(s.getName(), s));
    }

    /**
     * Performs compilation attempts, incrementally discarding failed files
     * and recording diagnostics.
     */
    public void compile() {
        // With nothing to compile, javac is never invoked; a single error is printed in the
        // compiler's "N error" style instead.
        if (sources.size() == 0) {
            output.println("Compile error: no source files\n");
            output.println("1 error");
            return;
        }
        // Each pass drops every file that got an error, then retries with the rest. The loop
        // stops when a pass has no ERROR or no sources remain. Example: A, B and C where B fails
        // and C uses B: pass 1 drops B, pass 2 drops C, pass 3 compiles A alone.
        for (boolean compileResult = false; !compileResult && !sources.isEmpty(); compileResult = incrementallyCompile())
            ;

        // Printed only when some file got a diagnostic in some pass.
        if (!canNotCompileErrors.isEmpty()) {
            output.println("Compile errors/warnings:");
            canNotCompileErrors.values().forEach(output::println);

            // These counts are per file, not per diagnostic, since only one diagnostic is kept for
            // each file.
            long errors = canNotCompileErrors
                    .values()
                    .stream()
                    .filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                    .count();
            long warnings = canNotCompileErrors
                    .values()
                    .stream()
                    .filter(
                        d ->
                            d.getKind() == Diagnostic.Kind.WARNING ||
                            d.getKind() == Diagnostic.Kind.MANDATORY_WARNING
                    )
                    .count();
            output.println(errors + " errors, " + warnings + " warnings");
        }
    }

    /**
     * Attempts to compile all registered sources once.
     * Files with an error are removed for subsequent iterations.
     *
     * @return true if compilation succeeded with no errors
     */
    private boolean incrementallyCompile() {
        // A new collector is made for each pass, so counts never mix diagnostics from different
        // passes.
        DiagnosticCollector<JavaFileObject> diagnostics = compileOnce();
        if (!diagnostics.getDiagnostics().isEmpty()) {
            // Every diagnostic is recorded, but only files with an error are removed; files with
            // only warnings or notes compile and stay in the next attempt.
            diagnostics
                    .getDiagnostics()
                    .forEach(d -> {
                        String name = d.getSource().getName();
                        canNotCompileErrors.put(name, d);
                        if (d.getKind() == Diagnostic.Kind.ERROR)
                            sources.remove(name);
                    });
        }

        // Warnings alone do not count as failure, so a pass with only warnings ends the loop.
        return (
                diagnostics
                        .getDiagnostics()
                        .stream()
                        .filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                        .count() ==
                0
        );
    }

    /**
     * Performs a compilation task using the Java compiler API.
     *
     * @return diagnostic collector containing errors and warnings
     */
    private DiagnosticCollector<JavaFileObject> compileOnce() {
        // The compiler comes from the running Java installation, which must be a JDK rather than a
        // bare runtime.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

        StandardJavaFileManager standardFileManager = compiler.getStandardFileManager(
            diagnostics,
            null,
            null
        );
        JavaFileManager fileManager = createFileManager(standardFileManager);
        // -Xlint:unchecked makes javac report unchecked warnings. The null argument means no
        // classes are passed for annotation processing.
        JavaCompiler.CompilationTask task = compiler.getTask(
            output,
            fileManager,
            diagnostics,
            List.of("-Xlint:unchecked"),
            null,
            sources.values()
        );
        task.call();
        try {
            fileManager.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return diagnostics;
    }

    /**
     * Wraps the default file manager to redirect output into in-memory {@link JavaByteObject}s.
     *
     * @param fileManager underlying standard file manager
     * @return custom forwarding file manager capturing compiled classes
     */
    private JavaFileManager createFileManager(StandardJavaFileManager fileManager) {
        // Every output, whatever its location or kind, goes to an in-memory JavaByteObject, so
        // nothing is written to disk.
        return new ForwardingJavaFileManager<StandardJavaFileManager>(fileManager) {
            @Override
            public JavaFileObject getJavaFileForOutput(
                JavaFileManager.Location location,
                String className,
                JavaFileObject.Kind kind,
                FileObject sibling
            ) throws IOException {
                if (byteCodes.containsKey(className)) {
                    return byteCodes.get(className);
                }
                JavaByteObject bytecode = JavaByteObject.create(className);
                byteCodes.put(className, bytecode);
                return bytecode;
            }
        };
    }

    /**
     * Returns all compiled classes.
     *
     * @return map of fully qualified class name to compiled bytecode
     */
    public Map<String, byte[]> bytecodeMap() {
        // Each value is a fresh copy of the class bytes, taken at the time of this call.
        return byteCodes
                .entrySet()
                .stream()
                .collect(
                    Collectors.toMap(e -> e.getKey(), e -> e.getValue().getBytes())
                );
    }

    /**
     * @return number of compiled classes
     */
    public int bytecodeSize() {
        // Counts every class file produced, including nested classes, not source files.
        return byteCodes.size();
    }

    /**
     * @return the set of fully qualified class names that were compiled
     */
    public Collection<String> compiledClassNames() {
        // A live key view of the internal map; it reflects later compilations and supports removal
        // from it.
        return byteCodes.keySet();
    }

    public Map<String, JavaSourceFromString> getSources() {
        // Returns the internal map itself. After compile it holds only the sources that were never
        // dropped.
        return sources;
    }
}
