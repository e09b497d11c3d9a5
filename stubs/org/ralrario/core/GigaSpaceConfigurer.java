/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package org.ralrario.core;

/**
 * Gives the client of a space; in this JVM the space is its own client.
 */
public class GigaSpaceConfigurer {
	private final GigaSpace space;

	public GigaSpaceConfigurer(GigaSpace space) {
		this.space = space;
	}

	public GigaSpace gigaSpace() {
		return space;
	}
}
