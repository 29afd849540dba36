package hr.fer.fepa.client.application.ports.in;

import java.nio.file.Path;

/**
 * Represents exercise on client's side. Client finds it's name extracting directory name.
 * @param testsJarByteCode byte[] of JAR file that contains .class classes for testing
 */
public record Exercise(Path projectPath, byte[] testsJarByteCode, int points) {
    /**
     * The name is the last path element, so "/exam/zad1" gives "zad1". A root path has no file
     * name, so toString fails here.
     */
    public String name() {
        return projectPath.getFileName().toString();
    }

    /**
     * Null variant with no test jar bytes, built from a plain path string.
     */
    public static Exercise createNull(String path, int points) {
        return new Exercise(Path.of(path), null, points);
    }
    public static Exercise createNull(String path) { return createNull(path, 0); }
    public static Exercise createNull() {return createNull("/nullPath"); }
}
