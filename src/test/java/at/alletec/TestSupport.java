package at.alletec;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.domain.InstallationProgress;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.user.User;
import at.alletec.vaadin.TreeDBservlet;
import at.alletec.vaadin.TreeDBui;
import at.alletec.vaadin.test.TestAlleTecInstallation;

import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.UI;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Starts the application as the container does: TreeDBservlet initialized with init-params (an
 * in-memory H2 database), then a session and a TreeDBui built for a browser request.
 */
public class TestSupport {

	public static final String DATABASE = "JPA|HIBERNATE|H2|UPDATE|jdbc:h2:mem:alletec;DB_CLOSE_DELAY=-1|sa|sa";

	public static final String SAMPLE = "TestAlleTec";

	private static Servlet servlet;

	/**
	 * The application's servlet, with its Vaadin service reachable for the tests.
	 */
	@SuppressWarnings("serial")
	public static class Servlet extends TreeDBservlet {
		public VaadinService service() {
			return getService();
		}
	}

	/**
	 * The init-params of a test start; tests may change a copy.
	 */
	public static Map<String, String> defaultParams() {
		Map<String, String> p = new HashMap<>();
		p.put("serverURL", "http://localhost:8080/");
		p.put("fileStorage", "target/test-files");
		p.put("database", DATABASE);
		p.put("preferredLanguages", "en_GB,de_AT");
		p.put("adminPassword", "secret-admin");
		return p;
	}

	/**
	 * A TreeDBservlet initialized with the params, as the container initializes it.
	 */
	public static Servlet startServlet(Map<String, String> params) throws Exception {
		ServletContext context = mock(ServletContext.class);
		when(context.getContextPath()).thenReturn("/AlleTec");
		when(context.getInitParameterNames()).thenReturn(Collections.emptyEnumeration());
		when(context.getRealPath("/")).thenReturn(new File("src/main/webapp").getAbsolutePath());
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		when(config.getServletName()).thenReturn("AlleTec");
		Map<String, String> all = new HashMap<>(params);
		// no server push in tests: Atmosphere would probe for a servlet container
		all.put("org.atmosphere.cpr.asyncSupport", "org.atmosphere.container.BlockingIOCometSupport");
		when(config.getInitParameterNames()).thenReturn(Collections.enumeration(all.keySet()));
		for (Map.Entry<String, String> e : all.entrySet()) {
			when(config.getInitParameter(e.getKey())).thenReturn(e.getValue());
		}
		Servlet s = new Servlet();
		s.init(config);
		return s;
	}

	/**
	 * The servlet of the default start, started once per test run.
	 */
	public static synchronized Servlet start() throws Exception {
		if (servlet == null) {
			servlet = startServlet(defaultParams());
		}
		return servlet;
	}

	/**
	 * The sample domain "TestAlleTec" with its test data, installed once per test run (read
	 * right for GUEST, all rights for ADMIN, as the installation window grants them), loaded
	 * fresh on every call.
	 */
	public static synchronized Domain sampleDomain() throws Exception {
		install(SAMPLE);
		return Domain.load(SAMPLE);
	}

	/**
	 * Installs the sample domain with its test data under that name, as the installation window
	 * does, unless it is there.
	 */
	public static synchronized void install(String name) throws Exception {
		start();
		if (Domain.load(name) != null) {
			return;
		}
		Domain d = new TestAlleTecInstallation(admin(), null, true).install(name, true, new InstallationProgress() {
			@Override
			public void writeln(Type type, String message) {
			}

			@Override
			public void write(Type type, String message) {
			}

			@Override
			public void updateProgress(int index, int total) {
			}
		});
		Domain.initializeDomain(name);
		TreeDBservlet.initExternalIfaces(d);
		Permissions.create(null, admin(), d, Group.getAdmin(), Permission.getAdminPermissions());
		Permissions.create(null, admin(), d, Group.getGuest(), Permission.getGuestPermissions());
	}

	/**
	 * The stored administrator "admin".
	 */
	public static synchronized User admin() throws Exception {
		start();
		User u = User.load(null, "admin");
		if (u == null) {
			u = Base.save(null, new User("admin", "Administrator", "secret-admin", Collections.singleton(Group.getAdmin().getHistId())));
		}
		return u;
	}

	/**
	 * A new session with a TreeDBui opened by a browser with that locale (e.g. "en_GB"); the
	 * session and UI are current and the session is locked, as in a request.
	 */
	public static TreeDBui openUI(String browserLocale) throws Exception {
		Servlet s = start();
		VaadinService service = s.service();
		VaadinSession session = new VaadinSession(service);
		WrappedSession wrapped = mock(WrappedSession.class);
		ReentrantLock lock = new ReentrantLock();
		when(wrapped.getAttribute(service.getServiceName() + ".lock")).thenReturn(lock);
		lock.lock();
		session.refreshTransients(wrapped, service);
		VaadinSession.setCurrent(session);
		HttpServletRequest http = mock(HttpServletRequest.class);
		String[] l = browserLocale.split("_");
		when(http.getLocale()).thenReturn(new java.util.Locale(l[0], l.length > 1 ? l[1] : ""));
		when(http.getHeader("User-Agent")).thenReturn("Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36");
		when(http.getRemoteAddr()).thenReturn("127.0.0.1");
		when(http.getContextPath()).thenReturn("/AlleTec");
		when(http.getParameter("v-loc")).thenReturn("http://localhost:8080/AlleTec/");
		VaadinServletRequest request = new VaadinServletRequest(http, (VaadinServletService) service);
		session.getBrowser().updateRequestDetails(request);
		TreeDBui ui = new TreeDBui();
		ui.setSession(session);
		UI.setCurrent(ui);
		ui.doInit(request, 1, null);
		return ui;
	}
}
