/*
 * Gathers static entry points that create the reflection assertions. It also loads classes by name
 * through the thread's context class loader and failing the test when a class is absent.
 * ObjectBuilder resolves a declared constructor by exact parameter types and returns it, wrapped
 * in ConstructorAssert, as a NewInstance. suppressOriginalMessage runs a block and replaces any
 * failure with a custom message.
 */
package hr.fer.oop.edgar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.assertj.core.api.Assertions;

public abstract class ReflectionAssertions {
    public static <T> ConstructorAssert<T> assertThat(Constructor<T> actual) {
        return new ConstructorAssert<T>(actual);
    }

    public static MethodAssert assertThat(Method actual) {
        return new MethodAssert(actual);
    }

    public static FieldAssert assertThat(Field actual) {
        return new FieldAssert(actual);
    }

    public static <T> ClassAssert<T> assertThatClass(Class<T> actual) {
        return new ClassAssert<T>(actual);
    }

    public static ClassAssert<?> assertThatClass(String className) {
        return new ClassAssert<>(createClassFromName(className));
    }

    public static ObjectAssert assertThatObject(Object obj) {
        return new ObjectAssert(obj);
    }

    /**
     * Assertions.fail throws, so the null return is never reached when the class is missing.
     */
    public static Class<?> createClassFromName(String className) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            Assertions.fail("%nExpecting that class with name:\n  <%s>\nexists but it doesn't.%n", className);
            return null;
        }
    }

    public static ObjectBuilder<?> createObjectFromClassName(String className) {
        return ReflectionAssertions.createObjectFromClass(createClassFromName(className));
    }

    public static <T> ObjectBuilder<T> createObjectFromClass(Class<T> clazz) {
        return new ObjectBuilder<>(clazz);
    }

    public static class ObjectBuilder<T> {
        private Class<T> clazz;

        public ObjectBuilder(Class<T> clazz) {
            this.clazz = clazz;
        }

        /**
         * getDeclaredConstructor matches exact parameter types and also finds non-public
         * constructors. On a miss, hasConstructorWithArgumentTypes is called to raise the failure,
         * and null is returned only if that call returns normally.
         */
        public NewInstance<T> withConstructorArgumentTypes(Class<?>... classes) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(classes);
                return new ConstructorAssert<T>(constructor);
            } catch (NoSuchMethodException e) {
                assertThatClass(clazz).hasConstructorWithArgumentTypes(classes);
                return null;
            }
        }
    }

    public interface RunnableWithCheckedException {
	public void run() throws Exception;
    }
    
    /**
     * Catches AssertionError, any Exception and NoClassDefFoundError, and fails with the custom
     * message while passing the caught throwable as the cause. Other Errors propagate unchanged.
     */
    public static void suppressOriginalMessage(String customAssertMessage, RunnableWithCheckedException runnable) {
	try {
	    runnable.run();
	}catch(AssertionError | Exception | NoClassDefFoundError err) {
	    Assertions.fail(customAssertMessage, err);
	}
    }
}
