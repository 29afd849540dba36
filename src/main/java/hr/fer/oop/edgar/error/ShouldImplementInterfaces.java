/*
 * Formats the AssertJ failure for a class that does not implement expected interfaces, printing
 * the whole given collection of types in one placeholder.
 */
package hr.fer.oop.edgar.error;

import java.lang.reflect.Type;
import java.util.Collection;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldImplementInterfaces extends BasicErrorMessageFactory {
	public ShouldImplementInterfaces(Class<?> actual, Collection<Type> expectedTypes) {
		super("%nExpecting%n  <%s>%nto implement following interfaces:%n  <%s>%nbut it doesn't.%n", actual, expectedTypes);
	}
}
