/*
 * Provides AssertJ checks on one reflected Field. Modifier and type checks read only the Field's
 * own metadata, and their failure messages print the actual modifiers. Value checks make the field
 * accessible and read it from obj, so they need the two-argument constructor. With the
 * one-argument constructor, obj stays null and every value check fails through objectNotNull.
 * Every check returns this, so calls can be chained.
 */
package hr.fer.oop.edgar;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;

public class FieldAssert extends AbstractAssert<FieldAssert, Field> {

	/**
	 * Instance whose field value the value checks read. It is null after the one-argument
	 * constructor, and then value checks fail even for static fields, because objectNotNull runs
	 * before the read.
	 */
	private Object obj;
	
	public FieldAssert(Object obj, Field actual) {
		super(actual, FieldAssert.class);
		this.obj = obj;
	}
	
	public FieldAssert(Field actual) {
		super(actual, FieldAssert.class);
	}

	/**
	 * isNotNull fails first on a null Field, so getModifiers never runs on null. Modifier.toString
	 * prints every actual flag, for example "private static final", so the message shows what was
	 * found.
	 */
	public FieldAssert hasPublicModifier() {
		isNotNull();

		if (!Modifier.isPublic(actual.getModifiers())) {
			failWithMessage("%nExpecting that field <%s> has:%n  <public>%nmodifier but was:%n  <%s>%n", actual.getName(),
					Modifier.toString(actual.getModifiers()));
		}

		return this;
	}
	
	public FieldAssert hasProtectedModifier() {
		isNotNull();

		if (!Modifier.isProtected(actual.getModifiers())) {
			failWithMessage("%nExpecting that field <%s> has:%n  <protected>%nmodifier but was:%n  <%s>%n",
					actual.getName(), Modifier.toString(actual.getModifiers()));
		}

		return this;
	}

	public FieldAssert hasPrivateModifier() {
		isNotNull();

		if (!Modifier.isPrivate(actual.getModifiers())) {
			failWithMessage("%nExpecting that field <%s> has:%n  <private>%nmodifier but was:%n  <%s>%n", actual.getName(),
					Modifier.toString(actual.getModifiers()));
		}

		return this;
	}

	public FieldAssert hasFinalModifier() {
		isNotNull();

		if (!Modifier.isFinal(actual.getModifiers())) {
			failWithMessage("%nExpecting that field <%s> has:%n  <final>%nmodifier but was:%n  <%s>%n", actual.getName(),
					Modifier.toString(actual.getModifiers()));
		}

		return this;
	}

	public FieldAssert isStatic() {
		isNotNull();

		if (!Modifier.isStatic(actual.getModifiers())) {
			failWithMessage("%nExpecting that field <%s> has:%n  <static>%nmodifier but was:%n  <%s>%n", actual.getName(),
					Modifier.toString(actual.getModifiers()));
		}

		return this;
	}
	
	public FieldAssert isNotStatic() {
		isNotNull();

		if (Modifier.isStatic(actual.getModifiers())) {
			failWithMessage("%nExpecting that field <%s> dosn't have:%n  <static>%nmodifier but was:%n  <%s>%n", actual.getName(),
					Modifier.toString(actual.getModifiers()));
		}

		return this;
	}
	/**
	 * Package-private means none of the three access flags is set, while static, final and other
	 * flags are ignored. Example: a field declared "static final" passes, and one declared
	 * "private" fails.
	 */
	public FieldAssert hasPackagePrivateModifier() {
		isNotNull();


		int modifiers = actual.getModifiers();

		if (Modifier.isPublic(modifiers) || Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers)) {
			failWithMessage("%nExpecting that field <%s> doesn't have:%n  <public | protected | private>%nmodifier but was:%n  <%s>%n",  actual.getName(),
					Modifier.toString(modifiers));
		}

		return this;
	}

	/**
	 * Exact Class equality: an int field does not match Integer.class, and a field declared as
	 * ArrayList does not match List.class.
	 */
	public FieldAssert hasType(Class<?> expectedFieldType) {
		isNotNull();

		Class<?> actualFieldType = actual.getType();
		if (!actualFieldType.equals(expectedFieldType)) {
			failWithMessage("%nExpecting field <%s> to have type:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedFieldType, actualFieldType);
		}

		return this;
	}
	
	/**
	 * setAccessible(true) lets private fields be read. Objects.equals counts two nulls as equal.
	 * Assertions.fail is used here rather than failWithMessage, so a description set on this
	 * assertion is not added to the message.
	 */
	public FieldAssert hasValueEqualsTo(Object expectedValue) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		if (!Objects.equals(expectedValue, actual.get(obj))) {
			Assertions.fail("%nExpecting field <%s> to have value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedValue,  actual.get(obj));
		}

		return this;
	}
	
	/**
	 * Compares by identity, so two equal but distinct objects, such as two separately built
	 * strings with the same text, fail this check.
	 */
	public FieldAssert hasValueReferenceTo(Object expectedValue) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		Object actualValue = actual.get(obj);
		
		if (expectedValue != actualValue) {
			Assertions.fail("%nExpecting field <%s> to have reference to value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedValue,  actualValue);
		}

		return this;
	}
	
	/**
	 * Field.getInt widens byte, short and char fields to int, so those pass when the value
	 * matches. A long or boolean field makes getInt throw IllegalArgumentException.
	 */
	public FieldAssert hasIntValue(int expectedValue) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		if (expectedValue != actual.getInt(obj)) {
			Assertions.fail("%nExpecting field <%s> to have int value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedValue,  actual.getInt(obj));
		}

		return this;
	}
	
	/**
	 * getLong also accepts byte, short, char and int fields by widening them.
	 */
	public FieldAssert hasLongValue(long expectedLong) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		long actualLong = actual.getLong(obj);
		
		if (expectedLong != actualLong) {
			Assertions.fail("%nExpecting field <%s> to have long value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedLong,  actualLong);
		}

		return this;
	}
	
	public FieldAssert hasByteValue(byte expectedByte) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		byte actualByte = actual.getByte(obj);
		
		if (expectedByte != actualByte) {
			Assertions.fail("%nExpecting field <%s> to have byte value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedByte,  actualByte);
		}

		return this;
	}

	/**
	 * Only a difference strictly greater than precision fails. Example: expected 2.0, actual 2.5,
	 * precision 0.5 gives a difference of exactly 0.5, so the check passes.
	 */
	public FieldAssert hasDoubleValue(double expectedDouble, double precision) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		double actualDouble = actual.getDouble(obj);
		double difference = Math.abs(expectedDouble - actualDouble);
		if (difference > precision) {
			Assertions.fail("%nExpecting field <%s> to have double value:%n  <%s>\nto be close to:\n  <%s>\nby less than <%s> but difference was <%s>.\n"
					+ "(a difference of exactly <%s> being considered valid)", actual.getName(), expectedDouble, actualDouble, precision, difference, precision);
		}

		return this;
	}
	
	public FieldAssert hasBooleanValue(boolean expectedBoolean) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		boolean actualBoolean = actual.getBoolean(obj);
		
		if (expectedBoolean != actualBoolean) {
			Assertions.fail("%nExpecting field <%s> to have boolean value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedBoolean,  actualBoolean);
		}

		return this;
	}
	
	public FieldAssert hasCharValue(char expectedChar) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		char actualChar = actual.getChar(obj);
		
		if (expectedChar != actualChar) {
			Assertions.fail("%nExpecting field <%s> to have char value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedChar,  actualChar);
		}

		return this;
	}
	
	/**
	 * The subtraction happens in float and the result is widened to double, and precision is
	 * widened for the comparison. Example: 2.0f against 2.5f with precision 0.5f passes.
	 */
	public FieldAssert hasFloatValue(float expectedFloat, float precision) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		float actualFloat = actual.getFloat(obj);
		double difference = Math.abs(expectedFloat - actualFloat);
		if (difference > precision) {
			Assertions.fail("%nExpecting field <%s> to have float value:%n  <%s>\nto be close to:\n  <%s>\nby less than <%s> but difference was <%s>.\n"
					+ "(a difference of exactly <%s> being considered valid)", actual.getName(), expectedFloat, actualFloat, precision, difference, precision);
		}

		return this;
	}
	
	/**
	 * getShort also accepts a byte field by widening it.
	 */
	public FieldAssert hasShortValue(short expectedShort) throws IllegalArgumentException, IllegalAccessException {
		isNotNull();
		objectNotNull();

		actual.setAccessible(true);
		
		short actualShort = actual.getShort(obj);
		
		if (expectedShort != actualShort) {
			Assertions.fail("%nExpecting field <%s> to have short value:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(), expectedShort,  actualShort);
		}

		return this;
	}
	
	/**
	 * Runs before Field.get, so a missing instance gives the "object is null" failure rather than
	 * an exception from reading an instance field with a null target.
	 */
	private void objectNotNull() {
		if (obj == null) {
			Assertions.fail("object is null");
		}
	}
}
