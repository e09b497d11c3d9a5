/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package com.gigaspaces.async;

/**
 * Told the outcome of a task once the space has run it.
 */
public interface AsyncFutureListener<T> {

	void onResult(AsyncResult<T> result);
}
