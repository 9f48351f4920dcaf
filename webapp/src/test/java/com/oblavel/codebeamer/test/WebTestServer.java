package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.TomcatLauncher;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.GitScmServlet;
import com.oblavel.codebeamer.scm.HgScmServlet;
import com.oblavel.codebeamer.security.DummyFirewall;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.CodeBeamerDispatcher;
import com.oblavel.codebeamer.servlet.SiteMeshAjaxFilter;
import com.oblavel.codebeamer.servlet.UrlRewriteFilter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.struts.action.ActionServlet;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.multipart.support.MultipartFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Test code only: the application's pages behind the licence check. An embedded Tomcat serves src/main/webapp at
 * /cb on a free port of localhost with Tomcat's JSP engine, over a given root application context (e.g.
 * {@link ApplicationContextTestBase}'s), started as CodeBeamerContextListener starts it once the installation is
 * finished ({@link CodebeamerApplicationInitializer#initialize()}, unless done already): web.xml's UTF-8 request
 * encoding, SiteMesh's decorator filter, the multipart filter, the URL rewrite filter (WEB-INF/urlrewrite.xml, after the
 * signed-in filter, on web.xml's URL patterns), the Wicket pages (web.xml's wicketFilter: the user photo, the IP filters, the root where their forms post), web.xml's dispatcher servlet (*.spr, /rest/*,
 * /remote-api, the RESTful URL prefixes /issue/* ..., with dispatcher-servlet.xml), the Struts action servlet
 * (*.do, /runBuild), the Git servlet (/git/*) and the Mercurial one (/hg/*), and the document editor's jar that the build
 * makes (/docs/jnlp/cbapplet.jar). In the security filter's place
 * stands a test filter, in the security filter chain of applicationContext-security.xml (whose firewall wraps the
 * request), that lets in only sessions signed in through {@link #signIn(UserDto)} and then does what the
 * security filter does for a signed-in session once its licence check has passed: the user, the session cache and
 * the user's licences for the request's thread ({@link SecurityFilter#initRequestContextData}), the request wrapped
 * as a {@link ProjectRequestWrapper}. A link with a user's CB_TOKEN (e.g. the Word export program's callbacks) signs
 * in as the security filter's auto login does. (The URL rules of urlSecurityFilter.xml are not applied, but for /git,
 * /hg and /sccCommitInfo, which it lets through as they do: the Git and Mercurial servlets authenticate themselves, the
 * commit hooks' servlet takes their pushes unsigned.)
 */
public class WebTestServer implements AutoCloseable {

	/** the test filter's sign-in path: the query string is the token of {@link #signIn(UserDto)} */
	static final String SIGN_IN_PATH = "/test-sign-in";

	/**
	 * Sign-in tokens are used once, since the filter removes them. The map is concurrent because
	 * the test thread adds tokens while Tomcat's request threads take them.
	 */
	private final Map<String, UserDto> signIns = new ConcurrentHashMap<>();
	private final Tomcat tomcat;
	private final Realm realm;
	private final URI base;

	/**
	 * @param context the application's root context, as CodeBeamerContextListener leaves it
	 */
	public static WebTestServer start(WebApplicationContext context) throws IOException, LifecycleException {
		return new WebTestServer(context);
	}

	private WebTestServer(WebApplicationContext rootContext) throws IOException, LifecycleException {
		// JSPs use Tomcat's EL (as TomcatLauncher)
		System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
		File testClasses;
		try {
			testClasses = new File(WebTestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		// This is the module folder two levels above the test classes, e.g.
		// webapp/target/test-classes gives webapp/src/main/webapp.
		File webapp = new File(testClasses.getParentFile().getParentFile(), "src/main/webapp");
		CodebeamerApplicationInitializer initializer = rootContext.getBean(CodebeamerApplicationInitializer.class);
		// The root context may be shared by several servers, so the installation is started only
		// by the first one.
		if (initializer.getStartupDate() == null) {
			initializer.initialize();
		}

		realm = rootContext.getBean("cbRealm", Realm.class);
		tomcat = new Tomcat();
		File baseDir = Files.createTempDirectory("tomcat").toFile();
		// Tomcat's logs folder, the working folder of the programs the application runs (CBPaths.getLogDir())
		new File(baseDir, "logs").mkdir();
		// WEB-INF's classes and libraries (CBPaths: the builds' Ant takes them with -lib) as the build leaves them (as TomcatLauncher)
		System.getProperties().putIfAbsent("cb.classes.dir", new File(testClasses.getParentFile(), "classes").getPath());
		System.getProperties().putIfAbsent("cb.lib.dir", new File(testClasses.getParentFile(), "lib").getPath());
		tomcat.setBaseDir(baseDir.toString());
		tomcat.setHostname("localhost");
		// Port 0 lets the system choose a free port. The actual port can only be read after start.
		tomcat.setPort(0);
		// The connector listens only on the loopback address.
		tomcat.getConnector().setProperty("address", "localhost");

		Context web = tomcat.addContext("/cb", webapp.getPath());
		// The web application loads classes through the test class path.
		web.setParentClassLoader(WebTestServer.class.getClassLoader());
		// the document editor's jar, which the build makes, where its JNLP's codebase points (as TomcatLauncher)
		WebResourceRoot resources = new StandardRoot(web);
		// Post resources are searched after src/main/webapp. This maps the single path onto the
		// build's jnlp/cbapplet.jar.
		resources.addPostResources(new FileResourceSet(resources, "/docs/jnlp/cbapplet.jar", new File(testClasses.getParentFile(), "jnlp/cbapplet.jar").getPath(), "/"));
		// the web jars' files (e.g. /webjars/highcharts/...), as a deployed WEB-INF/lib gives them (as TomcatLauncher)
		TomcatLauncher.addWebJars(resources);
		web.setResources(resources);
		Tomcat.initWebappDefaults(web);
		StandardJarScanner jarScanner = (StandardJarScanner) web.getJarScanner();
		// No manifest class paths and no annotation or web-fragment scan in any jar. Only the
		// filters and servlets added below run.
		jarScanner.setScanManifest(false);
		((StandardJarScanFilter) jarScanner.getJarScanFilter()).setPluggabilitySkip("*.jar");
		web.addServletContainerInitializer(new JasperInitializer(), null);
		// The root context is published under Spring's attribute before filters and servlets
		// start, so the dispatcher servlet finds it as its parent.
		web.addServletContainerInitializer((classes, servletContext) ->
				servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, rootContext), Collections.emptySet());

		// Filters run in the order they are added. Encoding comes first, so later parameter reads
		// decode as UTF-8.
		CharacterEncodingFilter encoding = new CharacterEncodingFilter("UTF-8");
		addFilter(web, "characterEncodingFilter", encoding, false);
		// SiteMesh alone also runs on forwards, so pages forwarded to a JSP get decorated. The
		// other filters run once per client request.
		addFilter(web, "sitemesh", new SiteMeshAjaxFilter(), true);
		MultipartFilter multipart = new MultipartFilter();
		multipart.setMultipartResolverBeanName("multipartResolver");
		addFilter(web, "multipartFilter", multipart, false);
		// applicationContext-security.xml's chain (its firewall wraps the request), the test filter in the security filter's place
		FilterChainProxy security = new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE, new SignedInFilter()));
		security.setFirewall(new DummyFirewall());
		addFilter(web, "springSecurityFilterChainProxy", security, false);
		// With no mapping for the filter in web.xml, the empty pattern list makes it run
		// everywhere.
		addFilter(web, "urlRewriteFilter", new UrlRewriteFilter(), false, filterPatterns(webapp, "urlRewriteFilter"));
		FilterDef wicket = addFilter(web, "wicketFilter", new DelegatingFilterProxy("wicketFilter", rootContext), false,
				"/updateUserPhoto/*", "/sysadmin/IPFilterConfiguration/*", "/resources/*", "/index.jsp");
		// The Spring bean's own init and destroy are called by the proxy.
		wicket.addInitParameter("targetFilterLifecycle", "true");
		wicket.addInitParameter("applicationFactoryClassName", "org.apache.wicket.spring.SpringWebApplicationFactory");
		// Wicket is told its filter path is the root, as its mapping here has several patterns.
		wicket.addInitParameter("filterMappingUrlPattern", "/*");

		Wrapper dispatcher = Tomcat.addServlet(web, "springdispatcher", new CodeBeamerDispatcher());
		dispatcher.addInitParameter("contextConfigLocation", "/WEB-INF/dispatcher-servlet.xml");
		// The dispatcher starts with Tomcat, before the Struts servlet (2), so configuration
		// errors fail start().
		dispatcher.setLoadOnStartup(1);
		web.addServletMappingDecoded("*.spr", "springdispatcher");
		web.addServletMappingDecoded("/rest/*", "springdispatcher");
		web.addServletMappingDecoded("/remote-api", "springdispatcher");
		for (String prefix : new String[] { "issue", "item", "tracker", "query", "project", "wiki", "dir", "doc", "category", "repository", "review", "user" }) {
			web.addServletMappingDecoded("/" + prefix + "/*", "springdispatcher");
		}
		Wrapper struts = Tomcat.addServlet(web, "action", new ActionServlet());
		struts.addInitParameter("config", "/WEB-INF/struts-config.xml");
		struts.setLoadOnStartup(2);
		web.addServletMappingDecoded("*.do", "action");
		web.addServletMappingDecoded("/runBuild", "action");
		Tomcat.addServlet(web, "git", new GitScmServlet());
		web.addServletMappingDecoded("/git/*", "git");
		Tomcat.addServlet(web, "hg", new HgScmServlet());
		web.addServletMappingDecoded("/hg/*", "hg");

		tomcat.start();
		// The port is read here because port 0 only becomes a real port once the connector has
		// started.
		base = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/cb/");
	}

	/** @param urlPatterns where the filter runs (none: everywhere) */
	private static FilterDef addFilter(Context web, String name, Filter filter, boolean forwards, String... urlPatterns) {
		FilterDef def = new FilterDef();
		def.setFilterName(name);
		def.setFilter(filter);
		web.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName(name);
		for (String pattern : urlPatterns.length > 0 ? urlPatterns : new String[] { "/*" }) {
			map.addURLPattern(pattern);
		}
		map.setDispatcher("REQUEST");
		if (forwards) {
			// Tomcat adds each dispatcher kind to those already set, so the filter runs on REQUEST
			// and FORWARD.
			map.setDispatcher("FORWARD");
		}
		web.addFilterMap(map);
		return def;
	}

	/** @return the URL patterns that web.xml maps the filter to */
	private static String[] filterPatterns(File webapp, String filter) throws IOException {
		try {
			// Every filter-mapping in web.xml is searched, in document order.
			NodeList mappings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(webapp, "WEB-INF/web.xml")).getElementsByTagName("filter-mapping");
			List<String> patterns = new ArrayList<>();
			for (int i = 0; i < mappings.getLength(); ++i) {
				Element mapping = (Element) mappings.item(i);
				if (filter.equals(mapping.getElementsByTagName("filter-name").item(0).getTextContent().trim())) {
					NodeList urls = mapping.getElementsByTagName("url-pattern");
					for (int j = 0; j < urls.getLength(); ++j) {
						patterns.add(urls.item(j).getTextContent().trim());
					}
				}
			}
			return patterns.toArray(new String[0]);
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException(ex);
		}
	}

	/** @return http://localhost:port/cb/ */
	public URI getBase() {
		return base;
	}

	/**
	 * Serves one more of web.xml's servlets (e.g. WebDAV, the document display, the forum servlets) on its URL patterns,
	 * behind the same filters; its init parameters go into the returned wrapper before its first request.
	 */
	public Wrapper addServlet(String name, javax.servlet.Servlet servlet, String... urlPatterns) {
		// The context is looked up by the path it was added under. Servlets added this way come
		// after start.
		Context web = (Context) tomcat.getHost().findChild("/cb");
		Wrapper wrapper = Tomcat.addServlet(web, name, servlet);
		for (String pattern : urlPatterns) {
			web.addServletMappingDecoded(pattern, name);
		}
		return wrapper;
	}

	/**
	 * A new session, signed in as the login leaves it once a licence is granted: the user and the user's licence
	 * types ({@link ControllerUtils#setCurrentUser(HttpServletRequest, UserDto)}) in the session.
	 */
	public SignedInSession signIn(UserDto user) throws IOException, InterruptedException {
		String token = UUID.randomUUID().toString();
		signIns.put(token, user);
		SignedInSession session = new SignedInSession(base);
		int status = session.get(SIGN_IN_PATH.substring(1) + "?" + token).statusCode();
		// 204 means the token was taken. An unknown token answers 403.
		if (status != HttpServletResponse.SC_NO_CONTENT) {
			throw new IllegalStateException("sign-in answered " + status);
		}
		return session;
	}

	/** A browser that runs the pages' scripts ({@link Browser}), signed in as {@link #signIn(UserDto)} signs in. */
	public Browser browser(UserDto user) throws IOException, InterruptedException {
		String token = UUID.randomUUID().toString();
		signIns.put(token, user);
		Browser browser = new Browser();
		// The base page is opened first, so the fetch below is same-origin and the browser keeps
		// the session cookie.
		browser.open(base.toString());
		Object status = browser.eval("fetch('" + base.resolve(SIGN_IN_PATH.substring(1) + "?" + token) + "', {credentials: 'same-origin'}).then(r => r.status)");
		if (!Integer.valueOf(HttpServletResponse.SC_NO_CONTENT).equals(status)) {
			// The browser is closed before throwing, as the caller never gets it.
			browser.close();
			throw new IllegalStateException("sign-in answered " + status);
		}
		return browser;
	}

	@Override
	public void close() throws LifecycleException {
		tomcat.stop();
		tomcat.destroy();
	}

	/** In the security filter's place (see the class comment). */
	private class SignedInFilter implements Filter {

		@Override
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;

			if (SIGN_IN_PATH.equals(request.getServletPath())) {
				// Removing the token makes it single-use. A missing query string or an unknown
				// token leaves user null.
				UserDto user = request.getQueryString() != null ? signIns.remove(request.getQueryString()) : null;
				if (user == null) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				signIn(request, user);
				// This answers before the request context is set up and without calling the chain.
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return;
			}
			// A CB_TOKEN link signs in only a session that has no user yet.
			if (request.getParameter("CB_TOKEN") != null && ControllerUtils.getCurrentUser(request) == null) {
				String[] credentials = SecurityFilter.performBasicOrCookieAuthentication(request);
				try {
					UserDto user = realm.authenticate(credentials[0], credentials[1], true);
					if (user != null) {
						signIn(request, user);
					}
				} catch (Exception ex) {
					// not signed in: answered below
				}
			}

			// These paths pass without a signed-in user, after the CB_TOKEN sign-in has had its
			// chance.
			if ("/git".equals(request.getServletPath()) || "/hg".equals(request.getServletPath()) || "/sccCommitInfo".equals(request.getServletPath())) {
				chain.doFilter(req, res);
				return;
			}
			// Null means the session has no signed-in user. The thread data is cleared even so.
			if (SecurityFilter.initRequestContextData(request) == null) {
				SecurityFilter.clearRequestContextData();
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			try {
				ProjectRequestWrapper wrapped = new ProjectRequestWrapper(request);
				// The project the wrapper resolved is copied onto the unwrapped request, so
				// readers of that request see it too.
				request.setAttribute(ProjectRequestWrapper.PROJECT_DTO, wrapped.getAttribute(ProjectRequestWrapper.PROJECT_DTO));
				chain.doFilter(wrapped, response);
			} catch (AccessRightsException ex) {
				// (the security filter shows its permission denied page)
				response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
			} finally {
				// Tomcat reuses request threads, so the thread-bound user and licences must not
				// outlive the request.
				SecurityFilter.clearRequestContextData();
			}
		}

		private void signIn(HttpServletRequest request, UserDto user) {
			// the licence a licensed installation's login stores for the user (test helper: a named ALM licence)
			ControllerUtils.setCurrentUser(request, user, Collections.singletonMap(com.oblavel.codebeamer.license.ProductLicense.ALM,
					com.oblavel.codebeamer.persistence.dto.base.UserLicenseType.USER_WITH_NAMED_LICENSE));
			request.getSession().setAttribute("remoteHost", request.getRemoteAddr());
		}
	}
}
