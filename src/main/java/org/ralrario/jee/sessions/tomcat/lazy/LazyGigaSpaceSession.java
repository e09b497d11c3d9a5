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
	 * Moves the attributes to the new id: the space keeps them under the session's id, and the
	 * session leaving the manager under its old id clears those.
	 */
	@Override
	public void setId(String id, boolean notify) {
		Map<String, Object> carried = new HashMap<String, Object>();
		if (this.id != null) {
			for (String name : attributes.keySet()) {
				carried.put(name, attributes.get(name));
			}
		}
		super.setId(id, notify);
		for (Map.Entry<String, Object> attribute : carried.entrySet()) {
			attributes.put(attribute.getKey(), attribute.getValue());
		}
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
