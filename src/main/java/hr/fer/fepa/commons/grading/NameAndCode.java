/*
 * Pairs a class's binary name with its source text.
 */
package hr.fer.fepa.commons.grading;

record NameAndCode(String name, String code) {

}
