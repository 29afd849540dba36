/*
 * Formats the AssertJ failure message for a class that has no declared field with the given name.
 */
package hr.fer.oop.edgar.error;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldHaveField extends BasicErrorMessageFactory {
	public ShouldHaveField(Class<?> actual, String field) {
		super("%nExpecting%n  <%s>%nto have declared field with name:%n  <%s>%nbut it doesn't have it.%n", actual,
				field);
	}
}
