/*
 * Formats the AssertJ failure for a class missing a declared method, reporting both the method
 * name and the expected argument types together.
 */
package hr.fer.oop.edgar.error;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldHaveMethod extends BasicErrorMessageFactory {
	public ShouldHaveMethod(Class<?> actual, String methodName, Class<?>[] expectedArgumentTypes) {
		super("%nExpecting class%n  <%s>%nto have declared method with name <%s> and with argument types:%n  <%s>%nbut it doesn't have it.%n",
				actual, methodName, expectedArgumentTypes);
	}
}
