/*
 * Unchecked exception used across the framework, so callers need not declare it; each constructor
 * passes its message or cause to RuntimeException.
 */
package com.ai.aif.amber.exception;

/**
 * 框架内部异常
 */
public class AmberException extends RuntimeException {

	public AmberException() {
		super();
	}

	public AmberException(String message, Throwable cause) {
		super(message, cause);
	}

	public AmberException(String message) {
		super(message);
	}

	public AmberException(AmberException cause) {
		super(cause);
	}
}
