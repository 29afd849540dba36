/*
 * Creates a T from constructor arguments, and ObjectBuilder hands out a ConstructorAssert through
 * this type.
 */
package hr.fer.oop.edgar;

public interface NewInstance<T> {
	public T newInstance(Object... args);
}
