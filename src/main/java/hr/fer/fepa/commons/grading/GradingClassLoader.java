/*
 * Loads a graded project's classes together with its tests. Compiled project bytecode comes from a
 * name-to-bytes map, and test classes come from a jar unpacked into an in-memory file system.
 * After the usual parent-first delegation, findClass checks the cache, then the jar, then the map,
 * so a jar class wins over a map class of the same name. close() releases the in-memory file
 * system.
 */
package hr.fer.fepa.commons.grading;

import com.github.marschall.memoryfilesystem.MemoryFileSystemBuilder;
import com.github.marschall.pathclassloader.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

public class GradingClassLoader extends ClassLoader implements Closeable {

	/**
	 * Caches classes defined from the bytecode map, because defining a name twice in one loader
	 * throws LinkageError.
	 */
	private Map<String, Class<?>> nameToClassMap = new HashMap<>();
	/**
	 * Filled from the caller's map, so later puts or removes there do not change what this loader
	 * sees.
	 */
	private Map<String, byte[]> nameToBytecodeMap = new HashMap<>();

	private FileSystem fileSystem;
	private PathClassLoader pathClassLoader;

	/**
	 * Either argument may be null: without a map only the jar is searched, and without a jar no
	 * file system or PathClassLoader is created.
	 */
	public GradingClassLoader(Map<String, byte[]> bytecodeMap, byte[] jarBytes, ClassLoader parent) {
		super(parent);

		if (bytecodeMap != null) {
			bytecodeMap.entrySet().forEach(es -> nameToBytecodeMap.put(es.getKey(), es.getValue()));
		}

		if (jarBytes != null) {
			try {
				this.fileSystem = MemoryFileSystemBuilder.newEmpty().build();
				var rootPath = fileSystem.getPath("/");
				writeJarToPath(jarBytes, rootPath);
				this.pathClassLoader = new PathClassLoader(rootPath, parent);
			} catch (IOException | ArchiveException e) {
				throw new FepaInternalShouldNotHappenException("Can not load test classes", e);
			}
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			// not found - try anyway
		}
		Class<?> clazz = nameToClassMap.get(name);
		if (clazz != null) {
			return clazz;
		}
		if (pathClassLoader != null) {
			clazz = tryLoadingClassFromJar(name);
			if (clazz != null) {
				return clazz;
			}
		}
		if (nameToBytecodeMap.containsKey(name)) {
			byte[] byteCode = nameToBytecodeMap.get(name);
			clazz = defineClass(null, byteCode, 0, byteCode.length, null);
			nameToClassMap.put(name, clazz);
			return clazz;
		}
		throw new ClassNotFoundException(name);
	}

	private Class<?> tryLoadingClassFromJar(String name) throws ClassNotFoundException {
		// For example, "a.b.C" becomes "/a/b/C.class" and the nested "a.b.C$D" becomes
		// "/a/b/C$D.class".
		Path clazz = fileSystem.getPath("/").resolve(name.replace('.', '/').concat(".class")).normalize();
		if (Files.exists(clazz)) {
			try {
				byte[] byteCode = Files.readAllBytes(clazz);
				// Defining jar classes here, not in the PathClassLoader, makes this loader their
				// defining loader, so the project classes they reference resolve through
				// findClass.
				return defineClass(name, byteCode, 0, byteCode.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
		return null;
	}

	/**
	 * ArchiveStreamFactory detects the format from the leading bytes, which needs a stream that
	 * supports mark, as ByteArrayInputStream does.
	 */
	public static void writeJarToPath(byte[] jarBytes, Path destinationPath) throws IOException, ArchiveException {
		ArchiveEntry entry;
		try (ArchiveInputStream i = new ArchiveStreamFactory()
				.createArchiveInputStream(new ByteArrayInputStream(jarBytes))) {
			while ((entry = i.getNextEntry()) != null) {
				// Unreadable entries are printed and skipped instead of failing the whole unpack.
				if (!i.canReadEntryData(entry)) {
					System.out.println("Can not read entry: " + entry);
					continue;
				}
				Path p = destinationPath.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(p);
				} else {
					Path parent = p.getParent();
					// Archives may lack directory entries, so each file's parent directories are
					// created first.
					Files.createDirectories(parent);
					try (OutputStream o = Files.newOutputStream(p)) {
						// Copies only the current entry, because the archive stream ends at the
						// entry's boundary.
						IOUtils.copy(i, o);
					}
				}
			}
		}
	}

	/**
	 * With a jar, resources come from the PathClassLoader over the jar root; without one, the
	 * standard lookup is used.
	 */
	@Override
	public URL getResource(String name) {
		return pathClassLoader != null ? pathClassLoader.getResource(name) : super.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return pathClassLoader != null ? pathClassLoader.getResources(name) : super.getResources(name);
	}

	@Override
	public Stream<URL> resources(String name) {
		return pathClassLoader != null ? pathClassLoader.resources(name) : super.resources(name);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return pathClassLoader != null ? pathClassLoader.getResourceAsStream(name) : super.getResourceAsStream(name);
	}

	/**
	 * Releases the in-memory file system that holds the tests jar's entries.
	 */
	@Override
	public void close() throws IOException {
		if (fileSystem != null) {
			fileSystem.close();
		}
	}

}
