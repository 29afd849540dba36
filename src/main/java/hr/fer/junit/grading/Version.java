package hr.fer.junit.grading;

/**
 * Contains some helpful properties of build.
 */
public final class Version {

	/** Maven group ID. */
	public static final String MAVEN_GROUP = "hr.fer.grading";

	/** Maven artifact ID. */
	public static final String MAVEN_NAME = "junit-grading";

	/** Current project's version. */
	public static final String VERSION = "0.20.0";

	/** Git revision of the build. */
	public static final int GIT_REVISION = 17;

	/** Git revision hash of the build. */
	public static final String GIT_SHA = "69b1a979d9826ec7f9d80db585c9c46fe2879bee";

	/** Git commit date of the current revision hash in ISO8601 format */
	public static final String GIT_DATE = "2024-05-05T04:35:49Z";

	/** Git branch of the build. */
	public static final String GIT_BRANCH = "master";

	/** Build date in ISO8601 format. */
	public static final String BUILD_DATE = "2024-06-12T13:31:43Z";

	/** Build date as UNIX time in milliseconds. */
	public static final long BUILD_UNIX_TIME = 1718199103077L;

	/** The value is 1 if the build had uncommitted changes. */
	public static final int DIRTY = 1;

	/** Utility class: no need for constructor. */
	private Version() {
	}
}
