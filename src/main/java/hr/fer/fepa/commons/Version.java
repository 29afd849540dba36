/*
 * Holds build metadata as compile-time constants: Maven coordinates, release version,
 * source-control revision details and build timestamps. The private constructor prevents
 * instantiation, so the class only holds constants.
 */
package hr.fer.fepa.commons;

public final class Version {
	public static final String MAVEN_GROUP = "hr.fer.grading";
	public static final String MAVEN_NAME = "fepa-commons";
	public static final String VERSION = "0.20.0";
	public static final int GIT_REVISION = 17;
	public static final String GIT_SHA = "69b1a979d9826ec7f9d80db585c9c46fe2879bee";
	public static final String GIT_DATE = "2024-05-05T04:35:49Z";
	public static final String GIT_BRANCH = "master";
	public static final String BUILD_DATE = "2024-06-12T13:31:43Z";
	public static final long BUILD_UNIX_TIME = 1718199103077L;
	public static final int DIRTY = 1;

	private Version() {
	}
}
