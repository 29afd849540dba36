/*
 * Hands out stored results one at a time in list order, removing each from the list it was given.
 * nextResult rethrows a stored throwable and throws NoSuchElementException once the list is empty.
 */
package hr.fer.fepa.commons.misc;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class Results<E, T extends Throwable> {
    private LinkedList<Result<E, T>> results;
    private String methodName;

    public Results(String methodName, LinkedList<Result<E, T>> results) {
        this.methodName = methodName;
        this.results = results;
    }

    public E nextResult() throws T {
        Result<E, T> r = results.pollFirst();
        if (r == null) {
            throw new NoSuchElementException("No more results for method " + methodName);
        }
        return r.getValueOrThrow();
    }
}
