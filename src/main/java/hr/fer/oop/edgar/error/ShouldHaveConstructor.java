/*
 * Formats the AssertJ failure message for a class lacking a declared constructor with the given
 * argument types, passed as an array.
 */
package hr.fer.oop.edgar.error;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldHaveConstructor extends BasicErrorMessageFactory {
	public ShouldHaveConstructor(Class<?> actual, Class<?>[] expectedArgumentTypes) {
		super(
				"%nExpecting%n  <%s>%nto have declared constructor with argument types:%n  <%s>%nbut it doesn't have it.%n",
				actual, expectedArgumentTypes);
	}
}
