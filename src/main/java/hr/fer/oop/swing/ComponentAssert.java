/*
 * Provides AssertJ assertions that compare a Swing/AWT component hierarchy with expected text.
 * Each component becomes one line made of its indent, the name of the field holding it in an
 * optional field container, a colon, its simple class name, its BorderLayout constraint in the
 * parent, and its own layout. hasComponentTree renders the component and all descendants, while
 * hasComponents renders only direct children. Expected lines act as prefixes and are completed
 * from the actual text before an exact equality check, so withFieldContainer must be called before
 * the has-methods for names to appear.
 */
package hr.fer.oop.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;

public class ComponentAssert extends AbstractAssert<ComponentAssert, Component> {

	/**
	 * Object whose declared fields are searched to label components; while null, every label is
	 * empty.
	 */
	private Object fieldContainer;

	public ComponentAssert(Component actual) {
		super(actual, ComponentAssert.class);
	}

	public static ComponentAssert assertThat(Component actual) {
		return new ComponentAssert(actual);
	}

	/**
	 * Renders only the direct children of parent, each at zero indent; grandchildren are not
	 * listed.
	 */
	public static String getSubcomponentsAsString(Object fieldContainer, Container parent) {
		StringBuilder sb = new StringBuilder();

		for (Component c : parent.getComponents()) {
			printComponent(sb, fieldContainer, c, "");
		}

		return sb.toString();
	}

	public static String getComponentTreeAsString(Object fieldContainer, Component component) {
		StringBuilder sb = new StringBuilder();

		printTree(sb, fieldContainer, component, "");

		return sb.toString();
	}

	/**
	 * Depth-first pre-order: the component's line comes first, then each child's subtree two
	 * spaces deeper, so a panel at "" puts its children at "  " and grandchildren at "    ".
	 */
	public static void printTree(StringBuilder sb, Object fieldContainer, Component component, String indent) {
		printComponent(sb, fieldContainer, component, indent);

		if (component instanceof Container) {
			Container container = (Container) component;

			for (Component c : container.getComponents()) {
				printTree(sb, fieldContainer, c, indent + "  ");
			}
		}
	}

	private static void printComponent(StringBuilder sb, Object fieldContainer, Component component, String indent) {
		String componentName = findComponentName(fieldContainer, component);
		sb.append(indent);
		sb.append(componentName);
		sb.append(": ");
		sb.append(componentToString(component));
		sb.append("\n");
	}

	/**
	 * Builds the text after the colon, e.g. "<class> [Center] " for a child in the center of a
	 * BorderLayout, followed by "Layout: " and the layout's toString when the component has a
	 * layout.
	 */
	private static String componentToString(Component component) {
		StringBuilder sb = new StringBuilder();

		sb.append(component.getClass().getSimpleName());
		sb.append(" ");

		Container parent = component.getParent();

		if (parent != null) {
			LayoutManager parentLayout = parent.getLayout();

			// Only BorderLayout parents contribute a bracketed constraint; other layouts add
			// nothing here.
			if (parentLayout instanceof BorderLayout) {
				BorderLayout borderLayout = (BorderLayout) parentLayout;
				Object constraints = borderLayout.getConstraints(component);

				if (constraints != null) {
					sb.append("[");
					sb.append(constraints);
					sb.append("] ");
				}
			}
		}

		if (component instanceof Container) {
			Container container = (Container) component;
			LayoutManager layout = container.getLayout();

			if (layout != null) {
				sb.append("Layout: ");
				sb.append(layout);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the name of the first declared field of root whose value is the same instance as
	 * component, compared by identity; superclass fields are not scanned, and "" results when
	 * nothing matches or root is null.
	 */
	private static String findComponentName(Object root, Component component) {
		if (root == null) {
			return "";
		}

		Field[] declaredFields = root.getClass().getDeclaredFields();

		for (Field f : declaredFields) {
			// Unreadable fields are skipped silently, and an IllegalArgumentException is printed
			// before the search continues.
			try {
				f.setAccessible(true);

				if (f.get(root) != component) {
					continue;
				}

				return f.getName();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException | InaccessibleObjectException e) {
			}
		}

		return "";
	}

	public ComponentAssert withFieldContainer(Object fieldContainer) {
		this.fieldContainer = fieldContainer;

		return this;
	}

	/**
	 * After normalizeBeginning, each expected line need only be a prefix of its actual line, but
	 * the line counts must match.
	 */
	public void hasComponentTree(String stringRepresentationStartOfLines) {
		if (actual instanceof Container) {
			Container container = (Container) actual;

			String actualRepresentation = getComponentTreeAsString(fieldContainer, container);
			stringRepresentationStartOfLines = normalizeBeginning(actualRepresentation, stringRepresentationStartOfLines);

			Assertions.assertThat(actualRepresentation).isEqualTo(stringRepresentationStartOfLines);
		} else {
			// For a non-Container actual, only an empty expectation passes, since "" starts with
			// nothing else.
			Assertions.assertThat("").startsWith(stringRepresentationStartOfLines);
		}
	}

	public void hasComponents(String stringRepresentationStartOfLines) {
		if (actual instanceof Container) {
			Container container = (Container) actual;

			String actualRepresentation = getSubcomponentsAsString(fieldContainer, container);
			stringRepresentationStartOfLines = normalizeBeginning(actualRepresentation, stringRepresentationStartOfLines);

			Assertions.assertThat(actualRepresentation).isEqualTo(stringRepresentationStartOfLines);
		} else {
			Assertions.assertThat("").startsWith(stringRepresentationStartOfLines);
		}
	}

	/**
	 * Pairs lines by position: expected "  panel" against actual "  panel: JPanel " becomes the
	 * actual line, while a non-prefix gains the actual tail and still differs; an empty
	 * expectation returns "" at once.
	 */
	private String normalizeBeginning(String stringForNormalizing, String stringRepresentationStartOfLines) {
		if (stringRepresentationStartOfLines.equals("")) {
			return "";
		}

		Iterator<String> linesForNormalizing = stringForNormalizing.lines().iterator();
		Iterator<String> linesExpectedStarts = stringRepresentationStartOfLines.lines().iterator();

		List<String> resultingLines = new LinkedList<>();

		// Each expected line is only a prefix; the rest of the matching actual line is appended to it
		while (linesExpectedStarts.hasNext()) {
			String expected = linesExpectedStarts.next();
			if (linesForNormalizing.hasNext()) {
				String actual = linesForNormalizing.next();
				// An expected line at least as long as the actual one is kept unchanged, so
				// equality then needs an exact match.
				if (expected.length() >= actual.length()) {
					resultingLines.add(expected);
					continue;
				}
				resultingLines.add(expected + actual.substring(expected.length()));
			} else {
				// Expected lines beyond the actual ones are kept, which makes the later equality
				// check fail.
				resultingLines.add(expected);
			}
		}

		// Adds a trailing "\n" so the result ends the same way as the rendered text, where every
		// line ends in "\n".
		return resultingLines.stream().collect(Collectors.joining("\n", "", "\n"));
	}
}
