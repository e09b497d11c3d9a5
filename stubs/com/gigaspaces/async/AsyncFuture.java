/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package com.gigaspaces.async;

import java.util.concurrent.Future;

/**
 * Result of a task that the space runs asynchronously.
 */
public interface AsyncFuture<T> extends Future<T> {
}
