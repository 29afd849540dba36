/*
 * Exercises the reflection, enum and stream assertions on small nested types. Base supplies an
 * inherited protected field; Item a private final field, a generic interface and a package-private
 * constructor; Holder and Box a two-level hierarchy through a generic superclass; and Color two
 * constants. Each test first makes passing calls and then pins the wording of the failure
 * messages.
 */
package hr.fer.assertions;

import static hr.fer.oop.edgar.EnumAssert.assertThatEnum;
import static hr.fer.oop.edgar.ReflectionAssertions.assertThatClass;
import static hr.fer.oop.edgar.ReflectionAssertions.assertThatObject;
import static hr.fer.oop.edgar.ReflectionAssertions.createObjectFromClassName;
import static hr.fer.oop.edgar.StreamAssert.assertThatStream;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.Serializable;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The assertion library's rules, in a package outside hr.fer.oop so that no grading run finds
 * these tests.
 */
class ReflectionAssertionsTest {

    /**
     * Its protected size, value 3, drives the inheritance cases: field() on Item does not find it,
     * but hasField on an Item object does.
     */
    static class Base {
        protected int size = 3;
    }

    static class Item extends Base implements Comparable<Item>, Serializable {
        private final String name;

        /**
         * Has no access modifier, which is what hasPackagePrivateModifier checks.
         */
        Item(String name) {
            this.name = name;
        }

        @Override
        public int compareTo(Item other) {
            return name.compareTo(other.name);
        }
    }

    static class Holder<V> extends Base {
    }

    /**
     * Reaches Base only through Holder<String>, so extendsClass must walk past a parameterized
     * superclass.
     */
    static class Box extends Holder<String> {
    }

    enum Color { RED, GREEN }

    @Test
    void missingFieldMethodOrConstructorFails() {
        assertThatClass(Item.class).field("name").hasPrivateModifier().hasFinalModifier().hasType(String.class);
        assertThatClass(Item.class).method("compareTo", Item.class).hasPublicModifier().returnsType(int.class);
        assertThatClass(Item.class).constructor(String.class).hasPackagePrivateModifier();

        // size is declared in Base, so a check of Item's own declared fields does not find it.
        assertThatThrownBy(() -> assertThatClass(Item.class).field("size"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("to have declared field with name");
        // Parameter types count: Item has no compareTo(Object, Object).
        assertThatThrownBy(() -> assertThatClass(Item.class).method("compareTo", Object.class, Object.class))
                .hasMessageContaining("to have declared method with name <\"compareTo\">");
        assertThatThrownBy(() -> assertThatClass(Item.class).constructor())
                .hasMessageContaining("to have declared constructor");
        // A class name that cannot be loaded fails with its name in the message.
        assertThatThrownBy(() -> assertThatClass("hr.fer.assertions.Missing"))
                .hasMessageContaining("hr.fer.assertions.Missing").hasMessageContaining("exists but it doesn't");
    }

    @Test
    void implementsInterfacesMatchesGenericInterfacesByRawType() {
        assertThatClass(Item.class).implementsInterfaces(Comparable.class, Serializable.class).doesNotImplementInterface(Runnable.class);

        // Only the two missing interfaces are listed, as [java.lang.AutoCloseable,
        // java.lang.Runnable], not in the order passed; Comparable is present and left out.
        assertThatThrownBy(() -> assertThatClass(Item.class).implementsInterfaces(Comparable.class, Runnable.class, AutoCloseable.class))
                .hasMessageContaining("to implement following interfaces")
                .hasMessageContaining("[java.lang.AutoCloseable, java.lang.Runnable]");
    }

    @Test
    void extendsClassFollowsTheWholeHierarchy() {
        // Object is an ancestor for extendsClass but not the direct superclass for
        // extendsDirectly.
        assertThatClass(Item.class).extendsClass(Base.class).extendsClass(Object.class).extendsDirectly(Base.class);
        assertThatClass(Box.class).extendsClass(Base.class);

        assertThatThrownBy(() -> assertThatClass(Item.class).extendsClass(String.class)).hasMessageContaining("to extends class");
        assertThatThrownBy(() -> assertThatClass(Item.class).extendsDirectly(Object.class)).hasMessageContaining("to directly extends class");
    }

    @Test
    void fieldValuesAreReadFromTheObjectAndItsSuperclasses() throws Exception {
        // Builds an Item by class name through its String constructor, with "pen" as the argument.
        Object item = createObjectFromClassName(Item.class.getName()).withConstructorArgumentTypes(String.class).newInstance("pen");

        assertThatObject(item).hasField("name").hasValueEqualsTo("pen");
        // size is read from the superclass Base.
        assertThatObject(item).hasField("size").hasIntValue(3);

        // The message names both the expected 4 and the actual 3.
        assertThatThrownBy(() -> assertThatObject(item).hasField("size").hasIntValue(4))
                .hasMessageContaining("to have int value").hasMessageContaining("4").hasMessageContaining("3");
        assertThatThrownBy(() -> assertThatObject(item).hasField("weight"))
                .hasMessageContaining("has property with name <weight>");
        // A class assertion has no object to read a value from, so a value check fails with
        // "object is null".
        assertThatThrownBy(() -> assertThatClass(Item.class).field("name").hasValueEqualsTo("pen"))
                .hasMessageContaining("object is null");
    }

    @Test
    void enumAssertComparesConstantNamesInAnyOrder() {
        // Passes although the order differs from the declared RED, GREEN.
        assertThatEnum(Color.class).containsExactly("GREEN", "RED");

        // BLUE is not a constant of Color.
        assertThatThrownBy(() -> assertThatEnum(Color.class).containsExactly("RED", "BLUE"))
                .hasMessageContaining("Checking enum values");
    }

    @Test
    void streamAssertReportsTheFirstDifference() {
        assertThatStream(Stream.of(1, 2)).isEqualTo(Stream.of(1, 2));

        // Positions count from 0: the expected third element, 3, is at position 2.
        assertThatThrownBy(() -> assertThatStream(Stream.of(1, 2)).isEqualTo(Stream.of(1, 2, 3)))
                .hasMessageContaining("does have element on position:\n  2\nbut it is missing:\n  <3>");
        assertThatThrownBy(() -> assertThatStream(Stream.of(1, 2, 3)).isEqualTo(Stream.of(1, 2)))
                .hasMessageContaining("does not have element on position:\n  2\nbut it has:\n  <3>");
        // The first difference is at position 1: 2 was expected, 5 was found.
        assertThatThrownBy(() -> assertThatStream(Stream.of(1, 5)).isEqualTo(Stream.of(1, 2)))
                .hasMessageContaining("on position 1 has element:\n  <2>\nbut it has:\n  <5>");
    }

    @Test
    void suppressOriginalMessageReplacesTheFailure() {
        // The replacement message is thrown, and the original AssertionError is kept as its cause.
        assertThatThrownBy(() -> hr.fer.oop.edgar.ReflectionAssertions.suppressOriginalMessage("Rectangle is missing",
                () -> assertThat(1).isEqualTo(2)))
                .hasMessage("Rectangle is missing").hasCauseInstanceOf(AssertionError.class);
    }
}
