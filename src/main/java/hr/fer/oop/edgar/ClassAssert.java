/*
 * Extends AssertJ's class assertion with reflection checks on a Class. field, constructor and
 * method look up a member declared by the class itself and return an assertion object for it, or
 * fail with a matching ShouldHave error built through Failures. The other checks test one property
 * of the class, such as its interfaces, superclasses or kind (lambda, anonymous, local, nested,
 * record, enum), and return this for chaining. Interface checks look only at interfaces the class
 * itself declares, while extendsClass walks the whole superclass chain.
 */
package hr.fer.oop.edgar;

import hr.fer.oop.edgar.error.ShouldExtendClass;
import hr.fer.oop.edgar.error.ShouldHaveConstructor;
import hr.fer.oop.edgar.error.ShouldHaveField;
import hr.fer.oop.edgar.error.ShouldHaveMethod;
import hr.fer.oop.edgar.error.ShouldImplementInterfaces;
import hr.fer.oop.edgar.error.ShouldNotImplementInterfaces;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.AbstractClassAssert;
import org.assertj.core.internal.Failures;

public class ClassAssert<T> extends AbstractClassAssert<ClassAssert<T>> {

    /**
     * Builds the AssertionError from the assertion's info, so any description set with as()
     * appears in failure messages.
     */
    private Failures failures = Failures.instance();

    public ClassAssert(Class<T> actual) {
        super(actual, ClassAssert.class);
    }

    /**
     * getDeclaredField sees only fields declared by this class, not inherited ones; setAccessible
     * lets the returned assertion read private fields. Any exception here, not just a missing
     * field, is reported as ShouldHaveField.
     */
    public FieldAssert field(String fieldName) {
        isNotNull();

        try {
            var field = actual.getDeclaredField(fieldName);
            field.setAccessible(true);

            return ReflectionAssertions.assertThat(field);
        } catch (Exception e) {
            throw failures.failure(info, new ShouldHaveField(actual, fieldName));
        }

    }

    @SuppressWarnings("unchecked")
    public ConstructorAssert<T> constructor(Class<?>... argumentTypes) {
        Constructor<T> constructor;

        try {
            constructor = (Constructor<T>) actual.getDeclaredConstructor(argumentTypes);
        } catch (NoSuchMethodException e) {
            throw failures.failure(info, new ShouldHaveConstructor(actual, argumentTypes));
        }

        return new ConstructorAssert<>(constructor);
    }

    /**
     * Only methods declared by this class are found, with exact parameter types; the returned
     * MethodAssert wraps the Method as found, without changing its accessibility.
     */
    public MethodAssert method(String methodName, Class<?>... argumentTypes) {
        Method method;

        try {
            if (argumentTypes.length == 0)
                method = actual.getDeclaredMethod(methodName);
            else
                method = actual.getDeclaredMethod(methodName, argumentTypes);

            return new MethodAssert(method);
        } catch (NoSuchMethodException e) {
            throw failures.failure(info, new ShouldHaveMethod(actual, methodName, argumentTypes));
        }

    }

    /**
     * Same lookup as constructor, but it stays on this assertion for chaining instead of moving to
     * the constructor.
     */
    public ClassAssert<T> hasConstructorWithArgumentTypes(Class<?>... argumentTypes) {
        try {
            actual.getDeclaredConstructor(argumentTypes);
            return this;
        } catch (NoSuchMethodException e) {
            throw failures.failure(info, new ShouldHaveConstructor(actual, argumentTypes));
        }
    }

    /**
     * Only interfaces named in the class's own implements clause count, not those from a
     * superclass or superinterface. Parameterized interfaces are reduced to raw types, so
     * Comparable.class matches "implements Comparable<Foo>", while a ParameterizedType passed as
     * an argument can never match. Set.of throws IllegalArgumentException if the same type is
     * passed twice.
     */
    public ClassAssert<T> implementsInterfaces(Type... types) {
        var implementedInterfaces = Set.of(actual.getGenericInterfaces())
                .stream()
                .map(this::extractRawType)
                .collect(Collectors.toSet());

        var expectedInterfaces = new HashSet<Type>(Set.of(types));

        expectedInterfaces.removeAll(implementedInterfaces);

        // Missing interfaces are sorted by type name so the failure message lists them in a stable
        // order.
        if (expectedInterfaces.size() != 0)
            throw failures.failure(info, new ShouldImplementInterfaces(actual, expectedInterfaces
                    .stream()
                    .sorted((t1, t2) -> t1.getTypeName().compareTo(t2.getTypeName()))
                    .collect(Collectors.toList())
            ));

        return this;
    }

    public ClassAssert<T> doesNotImplementInterface(Type type) {
        // Same raw-type set as implementsInterfaces, so an interface inherited only through a
        // superclass is not detected here.
        var implementedInterfaces = Set.of(actual.getGenericInterfaces())
                .stream()
                .map(this::extractRawType)
                .collect(Collectors.toSet());

        if (implementedInterfaces.contains(type))
            throw failures.failure(info, new ShouldNotImplementInterfaces(actual, type));

        return this;
    }

    private Type extractRawType(Type type) {
        if (type instanceof ParameterizedType)
            return ((ParameterizedType) type).getRawType();

        return type;
    }



    public ClassAssert<T> extendsDirectly(Type type) {
        var actualExtendedType = actual.getGenericSuperclass();

        // getGenericSuperclass returns a ParameterizedType for "extends Box<String>", so passing
        // Box.class fails in that case; a class without an extends clause has Object.class as its
        // superclass.
        if (!type.equals(actualExtendedType))
            throw failures.failure(info, new ShouldExtendClass(actual, type, "directly "));

        return this;
    }

    public ClassAssert<T> extendsClass(Type type) {
        // Types are stored as getGenericSuperclass returns them, so a parameterized superclass
        // matches only an equal ParameterizedType, not its raw class.
        var actualExtendingTypes = new HashSet<Type>();
        var extendingType = actual.getGenericSuperclass();

        // Collects every superclass up to, but not including, Object; an interface has none. Each
        // one is loaded through the context class loader by its raw type's name.
        while (extendingType != null && extendingType.getTypeName().equals("java.lang.Object") == false) {
            actualExtendingTypes.add(extendingType);

            try {
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                extendingType = classLoader.loadClass(extractRawType(extendingType).getTypeName()).getGenericSuperclass();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("Can not create class.", e);
            }

        }

        // Object is added after the loop, so extendsClass(Object.class) passes for every class,
        // including interfaces, whose chain is empty.
        actualExtendingTypes.add(Object.class);

        if (!actualExtendingTypes.contains(type))
            throw failures.failure(info, new ShouldExtendClass(actual, type, ""));

        return this;
    }

    public ClassAssert<T> isLambda() {
        isNotNull();


        // Both checks must hold: the class is synthetic and its simple name contains "$$Lambda",
        // the marker in the JVM's names for lambda classes; a hand-written class with that text in
        // its name is not synthetic and fails.
        if (!actual.isSynthetic() || !actual.getSimpleName().contains("$$Lambda"))
            failWithMessage("%nExpecting that class <%s> is lambda.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isNotLambda() {
        isNotNull();

        if (actual.isSynthetic() && actual.getSimpleName().contains("$$Lambda"))
            failWithMessage("%nExpecting that class <%s> is not lambda.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isAnonymousClass() {
        isNotNull();

        // Class.isAnonymousClass is true only for "new X() { ... }" bodies, not for lambdas or
        // local classes.
        if (!actual.isAnonymousClass())
            failWithMessage("%nExpecting that class <%s> is anonymous class.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isNotAnonymousClass() {
        isNotNull();

        if (actual.isAnonymousClass())
            failWithMessage("%nExpecting that class <%s> is not anonymous class.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isLocalClass() {
        isNotNull();

        // A local class is one declared inside a method or block body and given a name; anonymous
        // classes do not count.
        if (!actual.isLocalClass())
            failWithMessage("%nExpecting that class <%s> is local class.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isNotLocalClass() {
        isNotNull();

        if (actual.isLocalClass())
            failWithMessage("%nExpecting that class <%s> is not local class.%n", actual.getName());

        return this;
    }



    public ClassAssert<T> isInnerClass() {
        isNotNull();

        // Any class with an enclosing class passes, so static nested, local and anonymous classes
        // all count as inner here; only top-level classes fail.
        if (actual.getEnclosingClass() == null)
            failWithMessage("%nExpecting that class <%s> is inner class.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isNotInnerClass() {
        isNotNull();

        if (actual.getEnclosingClass() != null)
            failWithMessage("%nExpecting that class <%s> is not inner class.%n", actual.getName());

        return this;
    }

    @Override
    public ClassAssert<T> isRecord() {
        isNotNull();

        if (!actual.isRecord())
            failWithMessage("%nExpecting that class <%s> is record.%n", actual.getName());

        return this;
    }

    @Override
    public ClassAssert<T> isNotRecord() {
        isNotNull();

        if (actual.isRecord())
            failWithMessage("%nExpecting that class <%s> is not record.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isEnum() {
        isNotNull();

        // Class.isEnum is false for the class of an enum constant that has its own body, so such a
        // constant's getClass() fails this check.
        if (!actual.isEnum())
            failWithMessage("%nExpecting that class <%s> is enum.%n", actual.getName());

        return this;
    }

    public ClassAssert<T> isNotEnum() {
        isNotNull();

        if (actual.isEnum())
            failWithMessage("%nExpecting that class <%s> is not enum.%n", actual.getName());

        return this;
    }

}
