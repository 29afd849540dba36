package hr.fer.oop.zad1;

public class Rectangle implements Shape, Comparable<Rectangle> {
	private final double width;
	private final double height;

	public Rectangle(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public double area() {
		return width * height;
	}

	/**
	 * Orders rectangles by their area.
	 */
	@Override
	public int compareTo(Rectangle other) {
		// TODO: left for the student
		return 0;
	}
}
