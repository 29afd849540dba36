/*
 * Grades Rectangle in three test groups: structure checks by reflection that it implements Shape
 * and Comparable, keeps a private final double width and has a public two-double constructor; area
 * checks width times height; compare checks ordering by area.
 */
package hr.fer.oop.zad1;

import static hr.fer.oop.edgar.ReflectionAssertions.assertThatClass;
import static org.assertj.core.api.Assertions.assertThat;

import hr.fer.junit.grading.Grading;

import org.junit.jupiter.api.Test;

class RectangleTest {

	@Test
	@Grading(testGroup = "structure")
	void rectangleIsAShape() {
		assertThatClass("hr.fer.oop.zad1.Rectangle").implementsInterfaces(Shape.class, Comparable.class);
		assertThatClass(Rectangle.class).field("width").hasPrivateModifier().hasFinalModifier().hasType(double.class);
		assertThatClass(Rectangle.class).constructor(double.class, double.class).hasPublicModifier();
	}

	@Test
	@Grading(testGroup = "area")
	void areaIsWidthTimesHeight() {
		assertThat(new Rectangle(2, 3).area()).isEqualTo(6.0);
	}

	@Test
	@Grading(testGroup = "compare")
	void smallerAreaComesFirst() {
		assertThat(new Rectangle(1, 1).compareTo(new Rectangle(2, 2))).isNegative();
		// Areas 3 and 2: the larger area must compare positive even though the width and height
		// differ.
		assertThat(new Rectangle(3, 1).compareTo(new Rectangle(1, 2))).isPositive();
		// Both areas are 6, so swapped sides must compare equal.
		assertThat(new Rectangle(2, 3).compareTo(new Rectangle(3, 2))).isZero();
	}
}
