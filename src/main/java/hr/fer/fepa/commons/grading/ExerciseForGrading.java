/*
 * Describes one exercise to grade: its project directory, tests jar bytes and points; name() is
 * the directory's last path element, e.g. "lab02" for "/work/lab02".
 */
package hr.fer.fepa.commons.grading;

import java.nio.file.Path;

public record ExerciseForGrading(Path projectPath, byte[] testsJarByteCode, int points) {

	public String name() {
		return projectPath.getFileName().toString();
	}

	/**
	 * These null objects carry no jar bytes and default to 0 points and "/nullPath".
	 */
	public static ExerciseForGrading createNull(String path, int points) {
		return new ExerciseForGrading(Path.of(path), null, points);
	}

	public static ExerciseForGrading createNull(String path) {
		return createNull(path, 0);
	}

	public static ExerciseForGrading createNull() {
		return createNull("/nullPath");
	}
}
