/*
 * Wraps a Constructor for AssertJ-style checks of its access modifier and for creating instances
 * through the NewInstance interface. Each modifier check tests one access level and returns this
 * for chaining; newInstance turns any reflective failure into an assertion failure.
 */
package hr.fer.oop.edgar;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;

public class ConstructorAssert<T> extends AbstractAssert<ConstructorAssert<T>, Constructor<T>> implements NewInstance<T> {

    public ConstructorAssert(Constructor<T> actual) {
        super(actual, ConstructorAssert.class);
    }

    public ConstructorAssert<T> hasPublicModifier() {
        isNotNull();

        if (!Modifier.isPublic(actual.getModifiers()))
            failWithMessage("%nExpecting that constructor has:%n  <public>%nmodifier but was:%n  <%s>%n",
                    Modifier.toString(actual.getModifiers()));

        return this;
    }

    public ConstructorAssert<T> hasProtectedModifier() {
        isNotNull();

        if (!Modifier.isProtected(actual.getModifiers()))
            failWithMessage("%nExpecting that constructor has:%n  <protected>%nmodifier but was:%n  <%s>%n",
                    Modifier.toString(actual.getModifiers()));

        return this;
    }

    public ConstructorAssert<T> hasPrivateModifier() {
        isNotNull();

        if (!Modifier.isPrivate(actual.getModifiers()))
            failWithMessage("%nExpecting that constructor has:%n  <private>%nmodifier but was:%n  <%s>%n",
                    Modifier.toString(actual.getModifiers()));

        return this;
    }

    public ConstructorAssert<T> hasPackagePrivateModifier() {
        isNotNull();

        var modifiers = actual.getModifiers();

        // Package-private means none of the three access modifiers is set; for example a
        // constructor with modifiers 0 passes, and the expected modifier is shown as "<>" in the
        // message.
        if (Modifier.isPublic(modifiers) || Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers))
            failWithMessage("%nExpecting that constructor has:%n  <>%nmodifier but was:%n  <%s>%n",
                    Modifier.toString(modifiers));

        return this;
    }

    @Override
    public T newInstance(Object... initArgs) {
        // Made accessible so private and package-private constructors can still be called, for
        // instance after hasPrivateModifier passed.
        actual.setAccessible(true);
        try {
            // An exception thrown by the constructor itself arrives as InvocationTargetException,
            // and wrong argument count or types as IllegalArgumentException; all end in the same
            // failure message, without the cause attached.
            return actual.newInstance(initArgs);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            Assertions.fail("Can not create object form class '%s' with constructor with argument types %s",
                    actual.getDeclaringClass().getName(), actual.getParameterTypes());
        }

        // Assertions.fail always throws, so this return is reached only to satisfy the compiler.
        return null;
    }

}
