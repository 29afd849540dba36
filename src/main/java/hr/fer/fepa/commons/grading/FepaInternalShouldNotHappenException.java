/*
 * Signals an internal failure that the grading code treats as impossible, such as an unpackable
 * tests jar; it is thrown without a throws clause, so it is unchecked.
 */
package hr.fer.fepa.commons.grading;

import hr.fer.fepa.commons.FepaInternalException;

public class FepaInternalShouldNotHappenException extends FepaInternalException {

	public FepaInternalShouldNotHappenException() {
		super();
	}

	public FepaInternalShouldNotHappenException(String message, Throwable cause) {
		super(message, cause);
	}

	public FepaInternalShouldNotHappenException(String message) {
		super(message);
	}

	public FepaInternalShouldNotHappenException(Throwable cause) {
		super(cause);
	}

}
