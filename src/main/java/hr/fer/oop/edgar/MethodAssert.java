/*
 * Provides AssertJ checks on a reflected Method: its modifiers, exact return type and declared
 * exception types. Modifier checks follow the same pattern as the field checks and return this for
 * chaining. declaredThrows returns void, so it must come last in a chain. It builds its failure
 * through Failures and the ShouldDeclareThrows error factory.
 */
package hr.fer.oop.edgar;

import hr.fer.oop.edgar.error.ShouldDeclareThrows;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.internal.Failures;

public class MethodAssert extends AbstractAssert<MethodAssert, Method> {

  /**
   * Shared AssertJ failure builder. declaredThrows uses it to turn the ShouldDeclareThrows factory
   * plus this assertion's info into the thrown error.
   */
  private Failures failures = Failures.instance();

  public MethodAssert(Method actual) {
    super(actual, MethodAssert.class);
  }

  public MethodAssert hasPublicModifier() {
    isNotNull();

    if (!Modifier.isPublic(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has:%n  <public>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  public MethodAssert hasProtectedModifier() {
    isNotNull();

    if (!Modifier.isProtected(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has:%n  <protected>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  public MethodAssert hasPrivateModifier() {
    isNotNull();

    if (!Modifier.isPrivate(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has:%n  <private>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  public MethodAssert hasAbstractModifier() {
    isNotNull();

    if (!Modifier.isAbstract(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has:%n  <abstract>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  public MethodAssert hasFinalModifier() {
    isNotNull();

    if (!Modifier.isFinal(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has:%n  <final>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  public MethodAssert isStatic() {
    isNotNull();

    if (!Modifier.isStatic(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has:%n  <static>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  public MethodAssert isNotStatic() {
    isNotNull();

    if (Modifier.isStatic(actual.getModifiers())) {
      failWithMessage("%nExpecting that method <%s> has not:%n  <static>%nmodifier but was:%n  <%s>%n",
          actual.getName(), Modifier.toString(actual.getModifiers()));
    }

    return this;
  }

  /**
   * Passes only when no public, private or protected flag is set. The empty <> in the message
   * stands for "no access modifier".
   */
  public MethodAssert hasPackagePrivateModifier() {
    isNotNull();


    int modifiers = actual.getModifiers();

    if (Modifier.isPublic(modifiers) || Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers)) {
      failWithMessage("%nExpecting that method <%s> has:%n  <>%nmodifier but was:%n  <%s>%n", actual.getName(),
          Modifier.toString(modifiers));
    }

    return this;
  }

  /**
   * Exact Class equality: a method returning int does not match Integer.class, and a method with
   * no return value matches only void.class.
   */
  public MethodAssert returnsType(Class<?> expectedReturnType) {
    isNotNull();

    Class<?> actualReturnType = actual.getReturnType();
    if (!actualReturnType.equals(expectedReturnType)) {
      failWithMessage("%nExpecting that method <%s> returns:%n  <%s>%nbut was:%n  <%s>%n", actual.getName(),
          expectedReturnType, actualReturnType);
    }

    return this;
  }

  /**
   * Computes the expected types minus the declared ones. Declared exceptions beyond those expected
   * never fail the check. Example: the method declares IOException and the expected types are
   * IOException and SQLException, so the missing set is {SQLException}. Missing types are sorted
   * by type name so the message is stable. There is no isNotNull call here. Passing the same type
   * twice makes Set.of throw IllegalArgumentException.
   */
  public void declaredThrows(Type... expectedThrowables) {
    Set<Type> declaredThrowables = Set.of(actual.getGenericExceptionTypes());
    Set<Type> missingThrowables = new HashSet<>(Set.of(expectedThrowables));

    missingThrowables.removeAll(declaredThrowables);

    if (missingThrowables.size() != 0) {
      throw failures.failure(info, new ShouldDeclareThrows(actual,
          missingThrowables.stream().sorted((t1, t2) -> t1.getTypeName().compareTo(t2.getTypeName())).collect(Collectors.toList())));
    }

  }
}
