/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package com.gigaspaces.async;

/**
 * Outcome of a task: its result, or the exception it threw.
 */
public class AsyncResult<T> {
	private final T result;
	private final Exception exception;

	public AsyncResult(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public T getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}
}
