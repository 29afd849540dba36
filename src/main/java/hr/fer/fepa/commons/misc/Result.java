/*
 * Holds a value, a throwable, or both. getValueOrThrow throws the stored throwable when it is
 * non-null and otherwise returns the value. getValue and getThrowable read either side without
 * throwing.
 */
package hr.fer.fepa.commons.misc;

public class Result<E, T extends Throwable> {
    private E value;
    private T t;

    public Result(E value, T t) {
        this.value = value;
        this.t = t;
    }

    public static <V, W extends Throwable> Result<V, W> of(V value) {
        return new Result<>(value, null);
    }

    public static<W extends Throwable> Result<?, W> exception(W t) {
        return new Result<>(null, t);
    }

    public E getValue() {
        return value;
    }

    public E getValueOrThrow() throws T {
        if (t != null) {
            throw t;
        }
        return value;
    }

    public T getThrowable() {
        return t;
    }
}
