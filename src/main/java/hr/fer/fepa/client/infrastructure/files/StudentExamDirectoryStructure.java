package hr.fer.fepa.client.infrastructure.files;

import hr.fer.fepa.commons.FepaInternalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class StudentExamDirectoryStructure {

	/**
	 * The constructor copies the given list. exercises() hands out this internal list, so changes
	 * made by callers show up here.
	 */
	private List<ExerciseDirectoryStructure> exercises = new ArrayList<>();

	public StudentExamDirectoryStructure(List<ExerciseDirectoryStructure> exercises) {
		this.exercises.addAll(exercises);
	}

	/**
	 * Creates student exam directory structure from exam path.
	 * 
	 * @param examPath exam path
	 * @return student exam directory structure
	 */
	public static StudentExamDirectoryStructure createFromExamPath(Path examPath) {
		return new StudentExamDirectoryStructure(findExercises(examPath));
	}

	/**
	 * Finds all project exercises from the exam directory. Exercise directory is
	 * directory that have corresponding jar exercise file.
	 * 
	 * @param examPath
	 * @return list of exercises
	 */
	private static List<ExerciseDirectoryStructure> findExercises(Path examPath) {
		try (Stream<Path> files = Files.list(examPath)) {
			// Only directories with a sibling tests jar are kept, sorted case-sensitively by name.
			// A read failure throws here.
			return files
					.filter(p -> Files.isDirectory(p))
					.filter(p -> hasCorrespondingJar(p))
					.map(p -> ExerciseDirectoryStructure.createFromExercisePath(p))
					.sorted((e1,e2) -> e1.getName().compareTo(e2.getName()))
					.toList();
		}
		catch (IOException e) {
			throw new FepaInternalException("Can not read file system", e);
		}
	}

	/**
	 * Checks if project path directory has corresponding jar file, i.e. in parent
	 * directory has a file with name {projectPath.getFileName()}-tests.jar
	 * 
	 * @param exercisePath project path
	 * @return true if directory of project contains tests jar
	 */
	private static boolean hasCorrespondingJar(Path exercisePath) {
		Path parent = exercisePath.getParent();
		// Same naming rule as ExerciseDirectoryStructure.getTestsPath: /exam/ex1 needs
		// /exam/ex1-tests.jar.
		Path jarPath = parent.resolve(exercisePath.getFileName() + "-tests.jar");
		return Files.exists(jarPath);
	}

	public List<ExerciseDirectoryStructure> exercises() {
		return exercises;
	}

}
