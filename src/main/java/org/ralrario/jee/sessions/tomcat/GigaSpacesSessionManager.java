/*
 * Stores Tomcat sessions in a GigaSpaces space rather than in local memory. On start it settles
 * the space URL and the lazy or eager mode, connects a space proxy, replaces the inherited
 * sessions map with a GigaSpaceBasedSessionMap over that proxy, and builds the factory for new
 * sessions of the chosen kind. When a request ends, sessions call updateSession, which hands them
 * to the map to be written back.
 */
package org.ralrario.jee.sessions.tomcat;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.session.ManagerBase;
import org.apache.catalina.session.StandardSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralrario.core.GigaSpace;
import org.ralrario.core.GigaSpaceConfigurer;
import org.ralrario.core.space.UrlSpaceConfigurer;
import org.ralrario.jee.sessions.tomcat.space.SpaceSession;

/**
 * Implementation of the <code>Manager</code> interface that utilizes the GigaSpaces
 * space (the In-Memory Data Grid) to store Session state.
 */
public class GigaSpacesSessionManager extends ManagerBase implements PropertyChangeListener {
    private static final Log logger = LogFactory.getLog(GigaSpacesSessionManager.class);
    /**
     * Used only when neither setSpaceUrl nor the gigaspaces.url init parameter supplied a URL.
     */
    private static final String DEFAULT_SPACEURL = "/./myspace?locators=localhost";
    
    /**
     * Url of the Space
     */
    private String spaceUrl;
    
    /**
     * Session Factory that will handle all creation of new sessions according to system type (lazy/eager)
     */
    private GigaSpaceSessionFactory sessionFactory;
    
    /**
     * boolean value which dicatates if the system uses Lazy vs Eager sesions<br>
     * Default value is false
     */
    private boolean lazy = false;
    
    /**
     * Configurer of the space proxy, destroyed when the manager stops
     */
    private UrlSpaceConfigurer urlSpaceConfigurer;
    
    /**
     * Session state lives in the space, so there is nothing to load on start or write out on
     * unload.
     */
    @Override
    public void load() throws ClassNotFoundException, IOException {
    }
    
    @Override
    public void unload() throws IOException {
    }
    
    @Override
    protected synchronized void startInternal() throws LifecycleException {

    	super.startInternal();
    	
    	// Init parameters are read only when the container is a web application context, and a URL
    	// set through setSpaceUrl takes precedence over gigaspaces.url.
    	if (getContainer() instanceof Context) {
		    if (spaceUrl == null) {
		    	spaceUrl = ((Context)getContainer()).getServletContext().getInitParameter("gigaspaces.url");	
		    	logger.info("Using url from servlet context <" + spaceUrl  + ">");
		    }
		    
		    //read the lazy/eager session startup parameter
		    String lazyParam = null;
		    try {
			    lazyParam = ((Context)getContainer()).getServletContext().getInitParameter("gigaspaces.session.lazy");
		    } catch (Exception e) {
				if (logger.isInfoEnabled()) {
					logger.info("Context not found. using default parameters: SPACE_URL</./myspace?locators=localhost>");
				}
		    }	
		    // An absent or empty gigaspaces.session.lazy keeps the current flag. The comparison is
		    // case sensitive, so a value such as TRUE reaches the exception and the start fails.
		    if ((lazyParam != null) && (lazyParam.length() > 0)) {
				if (lazyParam.equals("true")) {
					setLazy(true);
				} else  if (lazyParam.equals("false")) {
					setLazy(false);
				} else {
					throw new IllegalArgumentException("session.lazy parameter must be either true or false");
				}
		    }
		}

		if (spaceUrl == null) {
		    spaceUrl = DEFAULT_SPACEURL;
		}
	
		// The map's facade and the factory's attribute facade share this one proxy, so it must
		// exist before either is built.
		GigaSpace gigaSpace = initProxy();
	
		sessions = new GigaSpaceBasedSessionMap(this,new GigaSpaceMapFacade<SpaceSession>
												(
												gigaSpace,
												SpaceSession.class)
												);
		// The lazy flag is copied into the factory here, so calling setLazy after start does not
		// change the kind of session created.
		sessionFactory = new GigaSpaceSessionFactory(this,lazy,gigaSpace);
		
		setState(LifecycleState.STARTING);
	}


    @Override
    protected synchronized void stopInternal() throws LifecycleException {
    	setState(LifecycleState.STOPPING);

    	super.stopInternal();
    	urlSpaceConfigurer.destroy();
    }

    public boolean getDistributable() {
        return true;
    }

    public void setDistributable(boolean dist) {
        // getDistributable always returns true, so a request to turn distribution off is only
        // logged.
        if( !dist ){
        	logger.error("GigaSpaces Session Manager is distributable and must be distributable.");
        }
    }

    public String getInfo() {
        return "GigaSpacesSessionManager/1.0";
    }
    
    @Override
    protected StandardSession getNewSession() {
	// The factory exists only once startInternal has run.
	return sessionFactory.getInstance();
    }
    
	/**
	 * Called from AbstractGigaSpaceSession.endAccess for sessions that are still valid. The cast
	 * holds because startInternal always installs a GigaSpaceBasedSessionMap as sessions.
	 */
	public void updateSession(AbstractGigaSpaceSession session) {
	((GigaSpaceBasedSessionMap)sessions).updateSession(session);
    }
    
//========================== getter/setters
	
	public void setSpaceUrl (String spaceUrl) {
	this.spaceUrl = spaceUrl;
    }
    
    public void setLazy(boolean lazy) {
	this.lazy = lazy;
    }


//=======================================================================
    
    /**
     * Initialize the proxy for the space used to store Session state.
     */
    private GigaSpace initProxy() {
    	
    	// Kept in a field so that stopInternal can destroy it and release the space.
    	urlSpaceConfigurer = new UrlSpaceConfigurer(spaceUrl);
    	GigaSpace gigaSpace = new GigaSpaceConfigurer(urlSpaceConfigurer.space()).gigaSpace();
		
		if (logger.isInfoEnabled()) {
		    logger.info("Tomcat Session Clustering started Successfully. Connected to space <" + spaceUrl  + ">");
		}
		
		return gigaSpace;
    }
    
}
