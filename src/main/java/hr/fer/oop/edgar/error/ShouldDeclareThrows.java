/*
 * Builds the AssertJ failure message for a method that lacks declared thrown types, naming only
 * the method's simple name and the given collection of missing types.
 */
package hr.fer.oop.edgar.error;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;

import org.assertj.core.error.BasicErrorMessageFactory;

public class ShouldDeclareThrows extends BasicErrorMessageFactory {
	public ShouldDeclareThrows(Method actual, Collection<Type> missingThrowables) {
		super("%nExpecting that method %s declares throwing:%n  <%s>%nbut was it doesn't.\n", actual.getName(),
				missingThrowables);
	}
}
