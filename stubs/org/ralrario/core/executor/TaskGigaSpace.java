/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package org.ralrario.core.executor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a task's field that the space sets to itself before it runs the task.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TaskGigaSpace {
}
