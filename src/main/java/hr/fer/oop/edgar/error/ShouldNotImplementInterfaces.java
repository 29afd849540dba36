/*
 * Formats the AssertJ failure for a class that implements an interface it must not, naming that
 * single interface type.
 */
package hr.fer.oop.edgar.error;

import java.lang.reflect.Type;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldNotImplementInterfaces extends BasicErrorMessageFactory {
	public ShouldNotImplementInterfaces(Class<?> actual, Type notExpectedType) {
		super("%nExpecting%n  <%s>%nto not implement following interface:%n  <%s>%nbut it implements.%n", actual,
				notExpectedType);
	}
}
