package org.ralrario.jee.sessions.tomcat.lazy;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Manager;
import org.ralrario.jee.sessions.tomcat.AbstractGigaSpaceSession;
import org.ralrario.jee.sessions.tomcat.GigaSpaceMapFacade;
import org.ralrario.jee.sessions.tomcat.space.SpaceSessionAttribute;

/**
 * Session whose attributes live in the space, one entry per attribute, read when asked for.
 */
public class LazyGigaSpaceSession extends AbstractGigaSpaceSession {

	private static final long serialVersionUID = 1L;

	public LazyGigaSpaceSession(Manager manager, GigaSpaceMapFacade<SpaceSessionAttribute> facade) {
		super(manager);
		attributes = new GigaSpaceBasedAttributeMap(this, facade);
	}

	/**
	 * Removes all attributes of this session from the space.
	 */
	public void clearAttributes() {
		attributes.clear();
	}

	/**
	 * Writes the session without its attributes: they stay in the space, where the session read
	 * back reaches them through its own attribute map.
	 */
	@Override
	protected void writeObject(ObjectOutputStream stream) throws IOException {
		Map<String, Object> spaceAttributes = attributes;
		attributes = new HashMap<String, Object>();
		try {
			super.writeObject(stream);
		} finally {
			attributes = spaceAttributes;
		}
	}
}
