/*
 * Anything that can report its own area as a double value.
 */
package hr.fer.oop.zad1;

public interface Shape {
	double area();
}
