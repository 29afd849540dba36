package hr.fer.fepa.commons.compiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Represents a compiled Java class in bytecode form, kept in-memory.
 */
public class JavaByteObject extends SimpleJavaFileObject {

    /**
     * Receives everything the compiler writes for this class; getBytes reads from it.
     */
    private ByteArrayOutputStream outputStream;

    private JavaByteObject(URI create) throws URISyntaxException {
        super(create, JavaFileObject.Kind.CLASS);
        outputStream = new ByteArrayOutputStream();
    }

    /**
     * Factory method that constructs an in-memory FileObject for a compiled class.
     *
     * @param name fully qualified class name e.g. com.example.MyClass
     * @return a new JavaByteObject representing the compiled output
     */
    public static JavaByteObject create(String name) {
        URI uri = URI.create("bytes:///" + name + name.replaceAll("\\.", "/"));
        try {
            return new JavaByteObject(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Supplies the output stream to which bytecode is written by the compiler.
     *
     * @return the in-memory output stream
     * @throws IOException if the stream cannot be accessed
     */
    @Override
    public OutputStream openOutputStream() throws IOException {
        // Emptied on every open, so a class written again in a later pass replaces its bytes.
        outputStream.reset();
        return outputStream;
    }

    /**
     * Returns the compiled bytecode.
     *
     * @return byte array of the compiled class
     */
    public byte[] getBytes() {
        // toByteArray returns a copy of what has been written so far; later writes do not show up
        // in an array already returned.
        return outputStream.toByteArray();
    }
}
