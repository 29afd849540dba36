/*
 * Pairs a method name with a list of results. The list starts with the one result given to the
 * constructor, and getResults returns the live list, so callers can add more results to it.
 */
package hr.fer.fepa.commons.misc;

import java.util.LinkedList;

public class MethodCall {
    private String methodName;
    private LinkedList<Result<?, ?>> results = new LinkedList<>();

    public MethodCall(String methodName, Result<?, ?> result) {
        this.methodName = methodName;
        results.add(result);
    }

    public String getMethodName() {
        return methodName;
    }

    public static <R> MethodCall of(String methodName, Result<R, ?> result) {
        return new MethodCall(methodName, result);
    }

    public LinkedList<Result<?, ?>> getResults() {
        return results;
    }
}
