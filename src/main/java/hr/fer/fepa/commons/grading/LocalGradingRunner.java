/*
 * Grades one project. It compiles src/main/java, loads the bytecode and the tests jar through a
 * GradingClassLoader, and runs the grading matrix on a thread whose context class loader is that
 * loader. The percent, the captured output and the source texts become a GradingResult. SpyWriter
 * copies all printed text into a buffer, and any failure yields a 0 percent result. compile,
 * getClassLoader and runGrading are protected and can be overridden.
 */
package hr.fer.fepa.commons.grading;

import hr.fer.fepa.commons.compiler.CompileUtil;
import hr.fer.fepa.commons.compiler.JvmCompiler;
import hr.fer.junit.grading.GradingMatrixModel;
import hr.fer.junit.grading.GradingReport;
import hr.fer.junit.grading.command_line.CommandLineRunner;
import hr.fer.junit.grading.csv.GradingMatrixCsvLoader;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class LocalGradingRunner {

	private Path projectPath;
	private PrintWriter output;
	private SpyWriter spyWriter;
	private byte[] testJarBytes;

	/**
	 * Package prefix handed to the grading run; it must be set before grade() to take effect.
	 */
	private String packageToGrade = "hr";

	public LocalGradingRunner(Path projectPath, Path testJarPath, PrintWriter output) throws IOException {
		this(projectPath, Files.readAllBytes(testJarPath), output);
	}

	public LocalGradingRunner(Path projectPath, byte[] testJarBytes, PrintWriter output) {
		this.projectPath = projectPath;
		this.testJarBytes = testJarBytes;
		// Everything printed through this.output reaches both the caller's writer and the capture
		// buffer; autoflush on println keeps the caller's stream current.
		this.spyWriter = new SpyWriter(output);
		this.output = new PrintWriter(spyWriter, true);
	}

	/**
	 * Jar bytes may be null, as from ExerciseForGrading.createNull, and then only project classes
	 * are loadable.
	 */
	public LocalGradingRunner(ExerciseForGrading exercise, PrintWriter output) {
		this(exercise.projectPath(), exercise.testsJarByteCode(), output);
	}

	public void setPackageToGrade(String packageToGrade) {
		this.packageToGrade = packageToGrade;
	}

	public GradingResult grade() {
		Path projectSourcePath = projectPath.resolve("src/main/java");
		try {
			JvmCompiler compiler = compile(projectSourcePath);
			Map<String, byte[]> bytecodeMap = compiler.bytecodeMap();

			ClassLoader loader = getClassLoader(bytecodeMap);

			GradingReport gradingReport = runGrading(loader);
			gradingReport.printSummaryTo(output);
			output.flush();
			// Closing releases the in-memory jar file system, and it comes only after the grading
			// thread has finished using the loader.
			if (loader instanceof Closeable closeable) {
				closeable.close();
			}

			// getCharContent(true) ignores encoding errors; a duplicate key would make toMap throw
			// IllegalStateException, which the catch below handles.
			Map<String, String> source = compiler.getSources().entrySet().stream()
					.collect(Collectors.toMap(e -> e.getKey(),
							e -> e.getValue().getCharContent(true).toString()));
			return new GradingResult(gradingReport.getTotalPercent(), spyWriter.getOutput(), source,
					LocalDateTime.now());

		} catch (IOException | InterruptedException | RuntimeException e) {
			output.print("Can not grade project: ");
			e.printStackTrace(output);
			output.flush();
			try {
				// Sources are reread from disk because compilation may have failed; if that fails
				// too, the source map is empty.
				Map<String, String> sources = loadSources(projectSourcePath);
				output.flush();
				return new GradingResult(0, spyWriter.getOutput(), sources, LocalDateTime.now());
			} catch (IOException e1) {
				output.flush();
				return new GradingResult(0, spyWriter.getOutput(), Map.of(), LocalDateTime.now());
			}
		}
	}

	/**
	 * Files that cannot be read are logged and left out instead of aborting the whole map.
	 */
	private Map<String, String> loadSources(Path path) throws IOException {

		return CompileUtil.findFilesInSourcePath(path).stream().map(nameAndPath -> {
			try {
				String code = Files.readString(nameAndPath.sourcePath(), StandardCharsets.UTF_8);
				return Optional.of(new NameAndCode(nameAndPath.binaryName(), code));
			} catch (IOException e) {
				e.printStackTrace(output);
				return Optional.<NameAndCode>empty();
			}
		}).filter(o -> o.isPresent()).map(o -> o.get()).collect(Collectors.toMap(nc -> nc.name(), nc -> nc.code()));
	}

	/**
	 * Grading runs on a new thread with loader as its context class loader, and the caller blocks
	 * in join until it ends; join also makes the thread's writes to both references visible here.
	 */
	protected GradingReport runGrading(ClassLoader loader) throws InterruptedException {
		AtomicReference<GradingReport> reportReference = new AtomicReference<>();
		AtomicReference<Throwable> exceptionReference = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				output.println("Grading:");
				output.println("--------");
				GradingMatrixModel gradingMatrix = GradingMatrixCsvLoader.load();
				var gradingReport = CommandLineRunner.runGrading(gradingMatrix, "all", List.of(packageToGrade));
				reportReference.set(gradingReport);
			} catch (Throwable e) {
				exceptionReference.set(e);
			}
		});
		t.setContextClassLoader(loader);
		t.start();
		t.join();
		if (exceptionReference.get() != null) {
			throw new RuntimeException("Exception in grading", exceptionReference.get());
		}
		return reportReference.get();
	}

	protected ClassLoader getClassLoader(Map<String, byte[]> bytecodeMap) {
		return new GradingClassLoader(bytecodeMap, testJarBytes, getClass().getClassLoader());
	}

	protected JvmCompiler compile(Path projectSourcePath) throws IOException {
		output.println("Compiling:");
		output.println("----------");
		JvmCompiler compiler = CompileUtil.compile(projectSourcePath, output);
		output.println();
		return compiler;
	}

	/**
	 * Sends every write and flush both to the wrapped writer and to an in-memory StringWriter;
	 * close closes both.
	 */
	private static class SpyWriter extends Writer {

		private final Writer output;
		private final StringWriter buffer;

		public SpyWriter(Writer output) {
			this.output = output;
			this.buffer = new StringWriter();
		}

		public String getOutput() {
			return buffer.toString();
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			output.write(cbuf, off, len);
			buffer.write(cbuf, off, len);
		}

		@Override
		public void flush() throws IOException {
			output.flush();
			buffer.flush();

		}

		@Override
		public void close() throws IOException {
			output.close();
			buffer.close();
		}

	}

}
