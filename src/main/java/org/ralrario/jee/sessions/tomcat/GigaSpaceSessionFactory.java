package org.ralrario.jee.sessions.tomcat;

import org.apache.catalina.Manager;
import org.apache.catalina.session.StandardSession;
import org.ralrario.core.GigaSpace;
import org.ralrario.jee.sessions.tomcat.eager.EagerGigaSpaceSession;
import org.ralrario.jee.sessions.tomcat.lazy.LazyGigaSpaceSession;
import org.ralrario.jee.sessions.tomcat.space.SpaceSessionAttribute;

/**
 * Handles the creation of new Session objects.
 * These objects must be created from the correct session class (Eager/Lazy GigaSpaceSession)
 *
 */
public class GigaSpaceSessionFactory {
	
	/**
	 * boolean value which dicatates if the system uses Lazy vs Eager sesions<br>
	 */
	private boolean lazy = false;
	
	/**
	 * session manager object
	 */
	private Manager manager;
	
	/**
	 * facade object to wrap table operation for all session session attributes. Objects used to access <br>
	 * key->Attribute table.
	 */
	GigaSpaceMapFacade<SpaceSessionAttribute> lazyFacade;
	

	public GigaSpaceSessionFactory(Manager manager, boolean lazy, GigaSpace gigaspace) {
		this.manager = manager;
		this.lazy = lazy;
		// The attribute facade is built whatever the mode, but only lazy sessions receive it.
		this.lazyFacade = new GigaSpaceMapFacade<SpaceSessionAttribute>(gigaspace,SpaceSessionAttribute.class);

	}

	
	/**
	 * create a new session object according to system type (lazy/eager).
	 */
	public StandardSession getInstance() {
		// The mode is fixed when the factory is built. Later calls to the manager's setLazy do not
		// change it.
		if (lazy) {
			return new LazyGigaSpaceSession(manager,lazyFacade);
		} else {
			return new EagerGigaSpaceSession(manager);
		}	
	}
}
