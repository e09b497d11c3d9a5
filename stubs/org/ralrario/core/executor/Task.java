/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package org.ralrario.core.executor;

import java.io.Serializable;

/**
 * Work that the space runs beside its data.
 */
public interface Task<T extends Serializable> extends Serializable {

	T execute() throws Exception;
}
