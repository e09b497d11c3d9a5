package org.ralrario.jee.sessions.tomcat.eager;

import org.apache.catalina.Manager;
import org.ralrario.jee.sessions.tomcat.AbstractGigaSpaceSession;

/**
 * Session whose attribute changes mark it dirty, so callers can tell when its data must be written
 * to GigaSpaces.
 */
public class EagerGigaSpaceSession extends AbstractGigaSpaceSession {

	private static final long serialVersionUID = 1L;
	/*
	 * A flag indicating that there is session data that must be persisted into GigaSpaces
	 */
	protected transient boolean dirty;

	public EagerGigaSpaceSession(Manager manager) {
		super(manager);
	}
	
	/**
	 * Every attribute set, including one that replaces the same value, marks the session dirty.
	 */
	@Override
	public void setAttribute(String name, Object value, boolean notify) {
		super.setAttribute(name, value, notify);
		dirty = true; // setting an attribute set the dirty flag
	}

	@Override
    protected void removeAttributeInternal(String name, boolean notify) {
		super.removeAttributeInternal(name, notify);
		dirty = true; // removing an attribute set the dirty flag
	}
		
	public boolean isDirty() { // is there session data that hasn't been persisted to GigaSpaces
		return dirty;
	}
}
