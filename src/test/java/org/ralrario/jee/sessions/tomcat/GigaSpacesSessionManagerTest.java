/*
 * Runs GigaSpacesSessionManager inside one embedded Tomcat that every test shares. context() adds
 * a started context whose manager uses a named space. SessionServlet applies the request's
 * parameters to its session and prints the session id and its sorted attributes. get() sends a
 * request carrying the session cookie and splits that reply. Each test uses its own space name,
 * and space() reaches the same space by that name to check the entries the manager left there.
 */
package org.ralrario.jee.sessions.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.tools.ToolProvider;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ralrario.core.GigaSpace;
import org.ralrario.core.GigaSpaceConfigurer;
import org.ralrario.core.space.UrlSpaceConfigurer;
import org.ralrario.jee.sessions.tomcat.space.SpaceSession;
import org.ralrario.jee.sessions.tomcat.space.SpaceSessionAttribute;

/**
 * Drives the manager inside an embedded Tomcat, as Tomcat drives it: a context whose Manager is
 * GigaSpacesSessionManager, a servlet that uses the session, requests that carry the session cookie.
 */
public class GigaSpacesSessionManagerTest {

	/**
	 * Started once for the whole class; every context() call adds a child to its host, so
	 * startTomcat must have run first.
	 */
	private static Tomcat tomcat;
	/**
	 * Shared document base of every context; the bean test compiles a class into its
	 * WEB-INF/classes, where the webapp class loader finds it.
	 */
	private static File docBase;

	/**
	 * Applies the request's parameters to its session, then answers "sessionId {attributes}".
	 */
	public static class SessionServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// Creates a session when the request brings no cookie or an unknown id, which is how
			// get(path, null) and a request with an expired id start a new one.
			HttpSession session = request.getSession();
			String name = request.getParameter("name");
			try {
				// The order is timeout, then value or bean, then remove, then printing, then
				// invalidate; invalidating last lets getId and the attribute listing still run on
				// a live session.
				if (request.getParameter("timeout") != null) {
					session.setMaxInactiveInterval(Integer.parseInt(request.getParameter("timeout")));
				}
				if (request.getParameter("value") != null) {
					session.setAttribute(name, request.getParameter("value"));
				}
				// Loads through the context class loader, which for a webapp is Tomcat's loader of
				// WEB-INF/classes, so a class compiled there by the test can be instantiated.
				if (request.getParameter("bean") != null) {
					session.setAttribute(name, Thread.currentThread().getContextClassLoader()
							.loadClass(request.getParameter("bean")).newInstance());
				}
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
			if (request.getParameter("remove") != null) {
				session.removeAttribute(name);
			}
			// TreeMap sorts by name, so the reply reads "{a=1, b=2}" whatever order the session
			// enumerates its names in; the tests compare these strings exactly.
			Map<String, Object> attributes = new TreeMap<String, Object>();
			for (String key : Collections.list(session.getAttributeNames())) {
				attributes.put(key, session.getAttribute(key));
			}
			response.getWriter().print(session.getId() + " " + attributes);
			if (request.getParameter("invalidate") != null) {
				session.invalidate();
			}
		}
	}

	/**
	 * Keeps the old values that replaced attributes are reported with.
	 */
	public static class ReplaceListener implements HttpSessionAttributeListener {
		/**
		 * Static because Tomcat builds its own listener instance from the class name given in
		 * context(); it fills across tests, so a test clears it before it polls.
		 */
		static final BlockingQueue<Object> replaced = new LinkedBlockingQueue<Object>();

		public void attributeReplaced(HttpSessionBindingEvent event) {
			replaced.add(event.getValue());
		}

		public void attributeAdded(HttpSessionBindingEvent event) {
		}

		public void attributeRemoved(HttpSessionBindingEvent event) {
		}
	}

	@BeforeClass
	public static void startTomcat() throws Exception {
		// A fresh temporary base per run; docBase and webapps are created under it before Tomcat
		// starts.
		File base = Files.createTempDirectory("tomcat").toFile();
		docBase = new File(base, "webapp");
		new File(base, "webapps").mkdirs();
		new File(docBase, "WEB-INF/classes").mkdirs();
		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		// Port 0 lets the system choose a free port; get() reads the actual one from the
		// connector.
		tomcat.setPort(0);
		// Creates the host before start, so context() can add children to it later.
		tomcat.getHost();
		tomcat.start();
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Adds a started context at the path whose manager has the space URL (when not null), with the
	 * given context parameters as name, value pairs.
	 */
	static Context context(String path, String spaceUrl, String... parameters) {
		StandardContext context = new StandardContext();
		context.setPath(path);
		context.setDocBase(docBase.getAbsolutePath());
		context.addLifecycleListener(new Tomcat.FixContextListener());
		GigaSpacesSessionManager manager = new GigaSpacesSessionManager();
		if (spaceUrl != null) {
			manager.setSpaceUrl(spaceUrl);
		}
		context.setManager(manager);
		// Reads name, value pairs; for ("gigaspaces.session.lazy", "true") the loop runs once with
		// i = 0. An odd count makes parameters[i + 1] throw.
		for (int i = 0; i < parameters.length; i += 2) {
			context.addParameter(parameters[i], parameters[i + 1]);
		}
		// Registered by class name so Tomcat instantiates it for this context and reports
		// attribute replacements to it.
		context.addApplicationListener(ReplaceListener.class.getName());
		Tomcat.addServlet(context, "session", new SessionServlet());
		context.addServletMapping("/*", "session");
		// The host is already started, so adding the context starts it; a context whose start
		// fails is still returned, which lets the start test check its state.
		tomcat.getHost().addChild(context);
		return context;
	}

	static Context lazyContext(String path, String spaceUrl) {
		return context(path, spaceUrl, "gigaspaces.session.lazy", "true");
	}

	static GigaSpace space(String spaceUrl) {
		// Only the part of the URL before "?" and after the last "/" names the space, so
		// "/./start" and "/./start?locators=localhost" reach the same space.
		return new GigaSpaceConfigurer(new UrlSpaceConfigurer(spaceUrl).space()).gigaSpace();
	}

	/**
	 * GETs the path, with the session cookie when sessionId is not null; answers the session id and
	 * its attributes as the servlet printed them.
	 */
	static String[] get(String path, String sessionId) throws IOException {
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (sessionId != null) {
			connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		}
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter reads the whole body as one token; split with limit 2 turns "ABC
			// {a=1, b=2}" into "ABC" and "{a=1, b=2}", keeping the space inside the attributes.
			return scanner.useDelimiter("\\A").next().split(" ", 2);
		}
	}

	@Test
	public void startTakesTheSpaceUrlFromTheManagerElseFromTheContextAndChecksTheLazyParameter() throws Exception {
		// Both contexts name the space "start": one through the manager, the other through the
		// context parameter. A session created through one context is then read through the other
		// under the same id.
		context("/url-attribute", "/./start?locators=localhost");
		context("/url-parameter", null, "gigaspaces.url", "/./start?locators=localhost");
		String id = get("/url-attribute/?name=a&value=1", null)[0];

		assertEquals("{a=1}", get("/url-parameter/", id)[1]);
		assertEquals(1, space("/./start").count(new SpaceSession()));

		// "yes" is neither true nor false, so the context's start is expected to fail.
		Context bad = context("/bad-lazy", "/./start", "gigaspaces.session.lazy", "yes");
		assertFalse(bad.getState().isAvailable());
	}

	@Test
	public void eagerSessionKeepsSetReplacedAndRemovedAttributes() throws Exception {
		context("/eager", "/./eager");
		String id = get("/eager/?name=a&value=1", null)[0];
		assertEquals("{a=1, b=2}", get("/eager/?name=b&value=2", id)[1]);
		assertEquals("{a=3, b=2}", get("/eager/?name=a&value=3", id)[1]);
		assertEquals("{a=3}", get("/eager/?name=b&remove=true", id)[1]);
		assertEquals("{a=3}", get("/eager/", id)[1]);
		// The id stays the same across requests, so no request replaced the session.
		assertEquals(id, get("/eager/", id)[0]);
	}

	@Test
	public void readOnlySessionIsRenewedWhileRequestsComeAndTimesOutWhenIdle() throws Exception {
		context("/renewal", "/./renewal");
		assertRenewedWhileRequestsComeThenTimedOut("/renewal/", "/./renewal");
	}

	@Test
	public void lazySessionAndItsAttributesAreRenewedWhileRequestsComeAndTimeOutWhenIdle() throws Exception {
		lazyContext("/lazy-renewal", "/./lazy-renewal");
		assertRenewedWhileRequestsComeThenTimedOut("/lazy-renewal/", "/./lazy-renewal");
	}

	/**
	 * A session with a two second timeout, read every 700 ms, lasts past its timeout, then leaves
	 * the space, attributes included, once it is idle.
	 */
	private static void assertRenewedWhileRequestsComeThenTimedOut(String path, String spaceUrl) throws Exception {
		// With a 2 second timeout, four reads 700 ms apart cover 2.8 s, past the timeout, and each
		// read must renew the session. The following 2.5 s without a request exceed it, so the
		// session entry and its attribute entries must be gone, and the old id then gets a new
		// session.
		String id = get(path + "?timeout=2&name=a&value=1", null)[0];
		for (int i = 0; i < 4; i++) {
			Thread.sleep(700);
			assertEquals(id + " {a=1}", String.join(" ", get(path, id)));
		}
		Thread.sleep(2500);
		assertNull(space(spaceUrl).readById(SpaceSession.class, id));
		// An empty template has only null fields, so it matches every attribute entry in the
		// space.
		assertEquals(0, space(spaceUrl).count(new SpaceSessionAttribute()));
		assertNotEquals(id, get(path, id)[0]);
	}

	@Test
	public void sessionThatNeverExpiresOrLastsAMonthStaysInTheSpace() throws Exception {
		context("/forever", "/./forever");
		lazyContext("/lazy-forever", "/./lazy-forever");
		for (String path : new String[] { "/forever/", "/lazy-forever/" }) {
			// -1 means never expire. 2592000 s is 30 days, and 2,592,000,000 ms exceeds the int
			// maximum 2,147,483,647, so the lease must be computed wider than int or the session
			// would not survive the short wait.
			for (String timeout : new String[] { "-1", "2592000" }) {
				String id = get(path + "?timeout=" + timeout + "&name=a&value=1", null)[0];
				Thread.sleep(300);
				assertEquals(id + " {a=1}", String.join(" ", get(path, id)));
			}
		}
	}

	@Test
	public void lazySessionKeepsEachAttributeAsItsOwnEntryInTheSpace() throws Exception {
		Context context = lazyContext("/lazy", "/./lazy");
		GigaSpace space = space("/./lazy");
		// Only sessionId is set, so this template matches every attribute entry of that one
		// session.
		SpaceSessionAttribute ofSession = new SpaceSessionAttribute();
		String id = get("/lazy/?name=a&value=1", null)[0];
		ofSession.setSessionId(id);

		assertEquals("{a=1, b=2}", get("/lazy/?name=b&value=2", id)[1]);
		assertEquals(2, space.count(ofSession));
		// An attribute entry's id is the session id followed by the key, so attribute b of session
		// "ABC" is read as "ABCb".
		assertEquals("2", space.readById(SpaceSessionAttribute.class, id + "b").getValue());

		ReplaceListener.replaced.clear();
		assertEquals("{a=3, b=2}", get("/lazy/?name=a&value=3", id)[1]);
		// The listener receives the replaced value "1", not the new "3", so the lazy map must read
		// the old entry before overwriting it.
		assertEquals("1", ReplaceListener.replaced.poll());

		assertEquals("{a=3}", get("/lazy/?name=b&remove=true", id)[1]);
		assertNull(space.readById(SpaceSessionAttribute.class, id + "b"));

		// Expiring through the manager must take out the session's attribute entries as well as
		// its own entry.
		context.getManager().findSession(id).expire();
		assertEquals(0, space.count(ofSession));
		assertNull(space.readById(SpaceSession.class, id));
	}

	@Test
	public void lazySessionKeepsItsAttributesWhenItsIdChanges() throws Exception {
		Context context = lazyContext("/lazy-id", "/./lazy-id");
		Session session = context.getManager().findSession(get("/lazy-id/?name=a&value=1", null)[0]);
		HttpSession httpSession = session.getSession();
		assertEquals(Arrays.asList("a"), Collections.list(httpSession.getAttributeNames()));

		// After the id change, attribute a must have moved to the new id and b must be written
		// under it; a HashSet is used because the order of names is not fixed. The GET then reads
		// both through the new id.
		context.getManager().changeSessionId(session);
		httpSession.setAttribute("b", "2");
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(Collections.list(httpSession.getAttributeNames())));
		assertEquals("{a=1, b=2}", get("/lazy-id/", session.getId())[1]);
	}

	@Test
	public void managerListsAndExpiresTheSessionsInTheSpace() throws Exception {
		GigaSpacesSessionManager manager = (GigaSpacesSessionManager) context("/listing", "/./listing").getManager();
		String first = get("/listing/", null)[0];
		String second = get("/listing/?name=a&value=1", null)[0];

		assertEquals(2, manager.getActiveSessions());
		assertEquals(2, manager.findSessions().length);
		// listSessionIds gives space-separated ids in no fixed order, so both arrays are sorted
		// before they are compared.
		String[] ids = manager.listSessionIds().trim().split(" ");
		Arrays.sort(ids);
		String[] expected = { first, second };
		Arrays.sort(expected);
		assertEquals(Arrays.asList(expected), Arrays.asList(ids));

		Session session = manager.findSession(first);
		session.expire();
		assertNull(space("/./listing").readById(SpaceSession.class, first));
		assertEquals(1, manager.getActiveSessions());
	}

	@Test
	public void sessionInvalidatedDuringARequestLeavesTheSpace() throws Exception {
		GigaSpacesSessionManager manager = (GigaSpacesSessionManager) context("/invalidate", "/./invalidate").getManager();
		String id = get("/invalidate/?name=a&value=1", null)[0];
		get("/invalidate/?invalidate=true", id);

		// The old id was invalidated during the previous request, so this request must get a new
		// session, and only that new id is still listed.
		String next = get("/invalidate/", id)[0];
		assertNotEquals(id, next);
		assertNull(space("/./invalidate").readById(SpaceSession.class, id));
		assertEquals(next, manager.listSessionIds().trim());
	}

	@Test
	public void sessionHoldingAnObjectOfTheWebApplicationsOwnClassIsReadAndRenewed() throws Exception {
		File source = new File(docBase, "Bean.java");
		// The class is written and compiled before the context is created, so it exists only in
		// WEB-INF/classes and not on the test's class path. run returns 0 when compilation
		// succeeds.
		Files.write(source.toPath(), "public class Bean implements java.io.Serializable { public String toString() { return \"bean\"; } }".getBytes("UTF-8"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", new File(docBase, "WEB-INF/classes").getPath(), source.getPath()));
		context("/webapp-class", "/./webapp-class");

		// Sessions holding this bean can only be read back through the webapp's loader; the 700 ms
		// reads against a 2 s timeout check that reading and renewing such a session keeps
		// working.
		String id = get("/webapp-class/?timeout=2&name=b&bean=Bean", null)[0];
		for (int i = 0; i < 4; i++) {
			Thread.sleep(700);
			assertEquals(id + " {b=bean}", String.join(" ", get("/webapp-class/", id)));
		}
	}
}
