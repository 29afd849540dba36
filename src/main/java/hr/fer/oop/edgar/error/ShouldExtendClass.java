/*
 * Formats the AssertJ failure for a class not extending an expected type; directlyString is pasted
 * into the format text just before "extends".
 */
package hr.fer.oop.edgar.error;

import java.lang.reflect.Type;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldExtendClass extends BasicErrorMessageFactory {
	public ShouldExtendClass(Class<?> actual, Type expectedType, String directlyString) {
		super("%nExpecting%n  <%s>%nto " + directlyString + "extends class:%n  <%s>%nbut it doesn't.%n", actual,
				expectedType);
	}
}
