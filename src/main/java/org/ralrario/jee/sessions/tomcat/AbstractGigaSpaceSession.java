package org.ralrario.jee.sessions.tomcat;

import org.apache.catalina.Manager;
import org.apache.catalina.session.StandardSession;

/**
 * Base class for Gigaspaces Session.
 * Any Session that extends this object will trigger GigaSpacesSessionManager update operation on the space (via the facade) when ReqeustFinish has been called
 *
 */
public class AbstractGigaSpaceSession extends StandardSession {
	private static final long serialVersionUID = 1L;

	public AbstractGigaSpaceSession(Manager manager) {
		super(manager);
	}


	/**
	 * Override the StandardSession.endAccess() method
	 * After being called by super, dictates to the session manager to write top GigaSpaces (via the facade), unless the session is no longer valid. The manager will determine if this is an Eager or Lazy session and will update the space appropriately
	 */
	@Override
	public void endAccess() {
		// The base method runs first so the access time and counters are final before the session
		// is written out. An invalidated session is not written back to the space.
		super.endAccess();
		if (isValidInternal()) {
			((GigaSpacesSessionManager)manager).updateSession(this);
		}
	}
}
