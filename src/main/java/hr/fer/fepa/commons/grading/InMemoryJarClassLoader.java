/*
 * Unpacks a jar given as bytes into an in-memory file system once, in the constructor, and
 * forwards class and resource lookups to a PathClassLoader rooted there. Because loadClass goes
 * straight to that loader, jar classes are defined by it and not by this class, and their
 * references resolve through it and the shared parent. A jar that cannot be unpacked surfaces as
 * FepaInternalShouldNotHappenException.
 */
package hr.fer.fepa.commons.grading;

import com.github.marschall.memoryfilesystem.MemoryFileSystemBuilder;
import com.github.marschall.pathclassloader.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

public class InMemoryJarClassLoader extends ClassLoader {

	private FileSystem fileSystem;
	private PathClassLoader pathClassLoader;

	/**
	 * jarBytes must not be null; the PathClassLoader gets the same parent, so classes outside the
	 * jar can still come from it.
	 */
	public InMemoryJarClassLoader(byte[] jarBytes, ClassLoader parent) {
		super(parent);
		try {
			this.fileSystem = MemoryFileSystemBuilder.newEmpty().build();
			var rootPath = fileSystem.getPath("/");
			writeJarToPath(jarBytes, rootPath);
			this.pathClassLoader = new PathClassLoader(rootPath, parent);
		} catch (IOException | ArchiveException e) {
			throw new FepaInternalShouldNotHappenException("Can not load test classes", e);
		}
	}

	/**
	 * Unpacks the same way as GradingClassLoader.writeJarToPath: readable entries go under
	 * destinationPath with their parent directories created, and unreadable ones are printed and
	 * skipped.
	 */
	public static void writeJarToPath(byte[] jarBytes, Path destinationPath) throws IOException, ArchiveException {
		ArchiveEntry entry;
		try (ArchiveInputStream i = new ArchiveStreamFactory()
				.createArchiveInputStream(new ByteArrayInputStream(jarBytes))) {
			while ((entry = i.getNextEntry()) != null) {
				if (!i.canReadEntryData(entry)) {
					System.out.println("Can not read entry: " + entry);
					continue;
				}
				Path p = destinationPath.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(p);
				} else {
					Path parent = p.getParent();
					Files.createDirectories(parent);
					try (OutputStream o = Files.newOutputStream(p)) {
						IOUtils.copy(i, o);
					}
				}
			}
		}
	}

	/**
	 * Replaces the inherited delegation entirely, so this loader's own findClass is not used
	 * through this call.
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return pathClassLoader.loadClass(name);
	}

	@Override
	public URL getResource(String name) {
		return pathClassLoader.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return pathClassLoader.getResources(name);
	}

	@Override
	public Stream<URL> resources(String name) {
		return pathClassLoader.resources(name);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return pathClassLoader.getResourceAsStream(name);
	}

}
