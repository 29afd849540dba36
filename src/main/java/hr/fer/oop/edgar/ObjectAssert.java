/*
 * Wraps an arbitrary instance so a field can be looked up by name, including inherited fields. The
 * field is returned as a FieldAssert bound to that instance, so value checks can read it.
 */
package hr.fer.oop.edgar;

import java.lang.reflect.Field;
import java.util.Objects;

import org.assertj.core.api.Assertions;

public class ObjectAssert {

	private Object obj;

	public ObjectAssert(Object obj) {
		this.obj = obj;
	}

	public FieldAssert hasField(String fieldName) {
		if(Objects.isNull(fieldName)) {
			Assertions.fail("\nExpecting that fieldName is not null\n");
		}
		if(Objects.isNull(obj)) {
			Assertions.fail("\nExpecting that object is not null\n");
		}

		Class<?> clazz = this.obj.getClass();

		// Walks up the superclass chain one class per pass. Example: a field declared in the
		// parent is found on the second pass. The search stops before Object, so a class extending
		// Object directly gets a single lookup.
		while(true) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return new FieldAssert(this.obj, field);
			} catch (NoSuchFieldException | SecurityException e) {
				clazz = clazz.getSuperclass();
				
				if(clazz == Object.class) {
					Assertions.fail("%nExpecting that object has property with name <%s>%n", fieldName);
					// Assertions.fail throws, so this return only satisfies the compiler.
					return null;
				}
			}
		}
	}
}
