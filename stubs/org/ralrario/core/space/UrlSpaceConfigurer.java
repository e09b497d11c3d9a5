/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package org.ralrario.core.space;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.ralrario.core.GigaSpace;

/**
 * Finds the space that a URL names, such as <code>myspace</code> in
 * <code>/./myspace?locators=localhost</code>: one in-memory space per name in this JVM.
 */
public class UrlSpaceConfigurer {
	private static final ConcurrentMap<String, GigaSpace> spaces = new ConcurrentHashMap<String, GigaSpace>();

	private final String name;

	public UrlSpaceConfigurer(String url) {
		String path = url.split("\\?")[0];
		this.name = path.substring(path.lastIndexOf('/') + 1);
	}

	public GigaSpace space() {
		return spaces.computeIfAbsent(name, key -> new GigaSpace());
	}

	/**
	 * Releases this configurer's proxy. Here the space outlives its clients, as a remote space
	 * does, and a client holds no connection, so nothing is left to release.
	 */
	public void destroy() {
	}
}
