package hr.fer.fepa.client.infrastructure.files;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.commons.FepaInternalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Pairs an exercise project directory with its tests jar. Only the find methods check that these
 * paths exist.
 */
public class ExerciseDirectoryStructure {

	private Path projectPath;
	private Path testsJarPath;

	private ExerciseDirectoryStructure(Path projectPath, Path testsJarPath) {
		this.projectPath = projectPath;
		this.testsJarPath = testsJarPath;
	}

	/**
	 * Creates directory structure from exercise specification path
	 * @param specificationRootPath exercise specification path
	 * @return ExerciseDirectoryStructure
	 */
	public static ExerciseDirectoryStructure createFromExerciseSpecificationPath(Path specificationRootPath) {
		// Expects one project directory and one *-tests.jar directly under build/exercise. Either
		// one missing throws FepaInternalException.
		Path exercisePath = specificationRootPath.resolve("build/exercise"); // specification_path/build/exercise
		return new ExerciseDirectoryStructure(findProjectPath(exercisePath), findTestsPath(exercisePath));
	}

	/**
	 * Creates directory structure from exercise path
	 * @param exercisePath exercise path
	 * @return ExerciseDirectoryStructure
	 */
	public static ExerciseDirectoryStructure createFromExercisePath(Path exercisePath) {
		return new ExerciseDirectoryStructure(exercisePath, getTestsPath(exercisePath));
	}

	/**
	 * Creates list of directory structures for each exercise in the exam directory
	 * @param examPath Exam path
	 * @return list of directory structures for each exercise
	 */
	public static List<ExerciseDirectoryStructure> createFromExamPath(Path examPath) {
		try (Stream<Path> files = Files.list(examPath)) {
			// Every subdirectory is taken as an exercise, with or without a jar.
			return files
					.filter(p -> Files.isDirectory(p))
					.map(p -> createFromExercisePath(p))
					.toList();
		}
		catch (IOException e) {
			throw new FepaInternalException("Can not read directory " + examPath, e);
		}
	}

	/**
	 * Gets tests path from project path.
	 * 
	 * @param exercisePath Exercise name directory (not created!)
	 * @return tests path
	 */
	public static Path getTestsPath(Path exercisePath) {
		// The jar is a sibling of the exercise directory, not inside it: /exam/ex1 gives
		// /exam/ex1-tests.jar. The path needs a parent, so a bare relative name like "ex1" fails
		// here.
		return exercisePath.getParent().resolve(exercisePath.getFileName() + "-tests.jar");
	}

	public String getName() {
		return projectPath.getFileName().toString();
	}

	public Path getProjectPath() {
		return projectPath;
	}

	public Path getTestsJarPath() {
		return testsJarPath;
	}

	public Exercise createExercise() throws IOException {
		// Reads the whole jar into memory. Throws IOException if the jar is missing.
		return new Exercise(projectPath, Files.readAllBytes(testsJarPath), -1);
	}

	/**
	 * Finds the project from the exercise directory. Project should be the only
	 * subdirectory in the exercise directory.
	 * 
	 * @param exercisePath
	 * @return project path
	 */
	private static Path findProjectPath(Path exercisePath) {
		try (Stream<Path> files = Files.list(exercisePath)) {
			// Files.list gives no fixed order, so if there are several subdirectories, which one
			// is picked is not fixed.
			Optional<Path> optionalPath = files
					.filter(p -> Files.isDirectory(p))
					.findFirst();
			if (!optionalPath.isPresent())
				throw new FepaInternalException("Can not find any project directory in " + exercisePath);
			return optionalPath.get();
		}
		catch (IOException e) {
			throw new FepaInternalException("Can not read directory " + exercisePath, e);
		}
	}

	/**
	 * Find tests path in the exercise directory. Tests path is the only file with
	 * a name ending with *-tests.jar in the exercise directory.
	 * @param exercisePath exercise directory
	 * @return tests path
	 */
	private static Path findTestsPath(Path exercisePath) {
		try (Stream<Path> files = Files.list(exercisePath)) {
			// Same as above: with several matching jars, which one is picked is not fixed.
			Optional<Path> optionalPath = files
					.filter(p -> Files.isRegularFile(p))
					.filter(p -> p.getFileName().toString().endsWith("-tests.jar"))
					.findFirst();
			if (!optionalPath.isPresent())
				throw new FepaInternalException("Can not find ...-tests.jar in " + exercisePath);
			return optionalPath.get();
		}
		catch (IOException e) {
			throw new FepaInternalException("Can not read directory " + exercisePath, e);
		}
	}

	/**
	 * Nothing on disk is touched. "/nullProject" pairs with "/nullProject-tests.jar", and neither
	 * has to exist until createExercise is called.
	 */
	public static ExerciseDirectoryStructure createNull() {
		return createNull("/nullProject");
	}

	public static ExerciseDirectoryStructure createNull(String projectPath) {
		return new ExerciseDirectoryStructure(Path.of(projectPath), Path.of(projectPath + "-tests.jar"));
	}

}
