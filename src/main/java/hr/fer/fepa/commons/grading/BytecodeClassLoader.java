/*
 * Defines classes on demand from its own copy of a class-name-to-bytecode map. Each defined class
 * is cached by name, so a later lookup returns the same Class; defining the same name twice in one
 * loader would throw LinkageError.
 */
package hr.fer.fepa.commons.grading;

import java.util.HashMap;
import java.util.Map;

public class BytecodeClassLoader extends ClassLoader {

	private Map<String, Class<?>> nameToClassMap = new HashMap<>();
	private Map<String, byte[]> nameToBytecodeMap = new HashMap<>();

	public BytecodeClassLoader(Map<String, byte[]> bytecodeMap) {
		bytecodeMap.entrySet().forEach(es -> nameToBytecodeMap.put(es.getKey(), es.getValue()));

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
		if (nameToBytecodeMap.containsKey(name)) {
			byte[] byteCode = nameToBytecodeMap.get(name);
			// A null name lets the JVM take the class name from the bytecode itself.
			clazz = defineClass(null, byteCode, 0, byteCode.length, null);
			nameToClassMap.put(name, clazz);
			return clazz;
		}
		throw new ClassNotFoundException(name);
	}
}
