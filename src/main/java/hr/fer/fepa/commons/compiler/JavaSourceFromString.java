package hr.fer.fepa.commons.compiler;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * A Java source file kept in memory. Its name is the binary class name, e.g. com.example.Foo.
 */
public class JavaSourceFromString extends SimpleJavaFileObject {

    private final String binaryName;
    private final String code;

    private JavaSourceFromString(String binaryName, String code) {
        // The URI ends in com/example/Foo.java, so javac's public-class/file-name rule holds.
        super(URI.create("string:///" + binaryName.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE);
        this.binaryName = binaryName;
        this.code = code;
    }

    /**
     * Reads the file at sourcePath as UTF-8.
     */
    public static JavaSourceFromString create(String binaryName, Path sourcePath) throws IOException {
        return new JavaSourceFromString(binaryName, Files.readString(sourcePath, StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return binaryName;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return code;
    }
}
