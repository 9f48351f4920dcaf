/*
 * Builds servlet, Struts and Spring test doubles that share one static Spring context. After
 * setApplicationContext stores a context, each servlet context from createServletContext carries
 * it under the root web context attribute and the "springdispatcher" attribute. Plain requests
 * from createHttpServletRequest are also bound to it and start a request scope on the current
 * thread. Before any context is set, the same factories return objects with no Spring binding.
 * Requests get fixed defaults for method, paths, address and user agent, plus an optional user.
 * The multipart helpers turn generated text, a file on disk or a string into upload objects.
 */
package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfigFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.request.SessionScope;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * This class creates fake servlet, Struts and Spring objects.
 */
public class MockObjectFactory {

	/**
	 * Keys are lowercase extensions without the dot, and lookups are case-sensitive, so "PDF"
	 * finds nothing. The map is public and mutable, so an entry added at run time affects every
	 * later lookup.
	 */
	public static final Map<String,String> MIME_TYPES = new HashMap<String,String>();
	static {
		MIME_TYPES.put("vsd", "application/x-visio");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("wki", "text/wiki");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("xml", "application/xml");
	}

	/**
	 * Answers getMimeType only from MIME_TYPES, so any extension missing from the map yields null.
	 */
	static class MockServletContextWithMimeType extends MockServletContext {
		MockServletContextWithMimeType(String resourceBasePath) {
			super(resourceBasePath);
		}

		public String getMimeType(String filePath) {
			// Takes the text after the last dot, so "report.v2.pdf" gives "pdf". A path with no
			// dot matches no entry.
			String ext = StringUtils.substringAfterLast(filePath, ".");
			return MIME_TYPES.get(ext);
		}
	}

	/**
	 * The application context instance for the tests.
	 */
	private static ApplicationContext applicationContext;

	/**
	 * Each call builds a new servlet context rooted at the webapp dir URL. Binding under both
	 * attributes lets code that looks up either the root context or the dispatcher servlet context
	 * find the same Spring context.
	 */
	public static MockServletContext createServletContext() {
		String cbWebappDirUrl = getResourceBasePath();

		MockServletContextWithMimeType servletCtx = new MockServletContextWithMimeType(cbWebappDirUrl);
		if (applicationContext != null) {
			bindContextToServletContext(servletCtx, applicationContext);
			bindSpringDispatcherServletContext(servletCtx, applicationContext);
		}
		return servletCtx;
	}

	/**
	 * The default dir is stored in the CBPaths singleton, so later callers reuse it. If the
	 * catalina.home property is unset, string concatenation makes the path "null/webapps/cb".
	 */
	public static String getResourceBasePath() {
		// we need to find the CB webapp, defaults to $CATALINA_HOME/webapps/cb
		if (CBPaths.getInstance().getCbWebappDir() == null) {
			CBPaths.getInstance().setCbWebappDir(new File(System.getProperty("catalina.home") + "/webapps/cb"));
		}

		String cbWebappDirUrl = null;
		try {
			cbWebappDirUrl = CBPaths.getInstance().getCbWebappDir().toURI().toURL().toString();
		} catch (MalformedURLException ex) {
			throw new IllegalStateException("Couldn't get URL of the CodeBeamer webapp dir");
		}
		return cbWebappDirUrl;
	}

	public static ServletConfig createServletConfig() {
		// The config gets its own new servlet context, not one shared with requests made
		// elsewhere.
		return new MockServletConfig(createServletContext());
	}

	public static MockHttpServletRequest createHttpServletRequest() {
		// A null user means no principal and no current user are set.
		return createHttpServletRequest(null);
	}

	public static MockHttpServletRequest createHttpServletRequest(UserDto user) {
		ServletContext servletContext = createServletContext();
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		prepareMockHttpServletRequest(request, user);
		if (applicationContext != null) {
			// Binding calls getSession, so a request made while a shared context is set always has
			// a session.
			bindSpringContextToRequest(request, applicationContext);
		}
		return request;
	}

	public static MockMultipartHttpServletRequest createMultipartHttpServletRequest() {
		return createMultipartHttpServletRequest(null);
	}

	public static MockMultipartHttpServletRequest createMultipartHttpServletRequest(UserDto user) {
		// Unlike createHttpServletRequest, this uses the mock's own default servlet context and
		// gets no Spring binding. POST is set after the shared defaults, so it overrides their
		// GET.
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		prepareMockHttpServletRequest(request, user);
		request.setMethod("POST");
		request.setContentType("multipart/form-data");
		return request;
	}

	/**
	 * Sets the defaults shared by both request kinds. Callers may change any of them afterwards,
	 * as the multipart factory does with the method.
	 */
	private static MockHttpServletRequest prepareMockHttpServletRequest(MockHttpServletRequest request, UserDto user) {
		request.setMethod("GET");
		request.setContextPath("/cb");
		request.setServletPath("/mockServlet");
		request.setRemoteAddr("203.0.113.10");
		request.addHeader("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		if (user != null) {
			request.setUserPrincipal(user);
			// The user is set both as principal and through ControllerUtils, so code reading
			// either source sees the same user.
			ControllerUtils.setCurrentUser(request, user);
		}

		return request;
	}

	public static SecurityRequestWrapper createSecurityRequest(boolean isRobotRequest) {
		HttpServletRequest httpServletRequest = createHttpServletRequest();
		SecurityRequestWrapper securityRequestWrapper = new SecurityRequestWrapper(httpServletRequest);
		securityRequestWrapper.setRobotRequest(isRobotRequest);
		return securityRequestWrapper;
	}

	public static MockHttpServletResponse createHttpServletResponse() {
		return new MockHttpServletResponse();
	}

	public static ActionData createActionData() {
		return new ActionData(createHttpServletRequest());
	}

	public static ActionData createActionData(InputStream in) {
		// The message embeds the current time, so calls made in different seconds produce
		// different text.
		ActionData actionData = new ActionData("Committing some content at " + new Date(), "W", in, createHttpServletRequest());
		return actionData;
	}

	public static void setApplicationContext(ApplicationContext applicationContext) {
		// The stored context is always a web context. A plain context is wrapped, and the
		// wrapper's servlet context is built while this field still holds the previous value,
		// which is null on the first call.
		MockObjectFactory.applicationContext = ensureWebApplicationContext(applicationContext);
	}

	public static MockFilterConfig createFilterConfig(ApplicationContext appCxt) {
		MockFilterConfig filterConfig = new MockFilterConfig();
		// Binds only into the filter config's own servlet context and leaves the static field
		// unchanged.
		bindContextToServletContext(filterConfig.getServletContext(), ensureWebApplicationContext(appCxt));
		return filterConfig;
	}

	/**
	 * A web context is returned as is. Any other context gets a new wrapper whose parent is the
	 * given context, so bean lookups fall through to it. Two calls with the same plain context
	 * give two different wrappers.
	 */
	private static WebApplicationContext ensureWebApplicationContext(ApplicationContext parentContext) {
		if (parentContext instanceof WebApplicationContext) {
			return (WebApplicationContext) parentContext;
		}

		// not web context - create the web context wrapping the AppCtx
		GenericWebApplicationContext ctx = new GenericWebApplicationContext();
		ctx.setServletContext(createServletContext());
		ctx.setParent(parentContext);
		return ctx;
	}

	public static ActionServlet createMockStrutsActionServlet() {
		return new ActionServlet() {
			// Created once per servlet instance, so repeated getServletContext calls return the
			// same object.
			private MockServletContext servletContext = createServletContext();

			@Override public ServletContext getServletContext() {
				return servletContext;
			}
		};
	}

	public static ActionMapping createMockStrutsActionMapping() {
		// Builds a single forward named "success" to "/", with its redirect flag set.
		ActionForward forward = new ActionForward("success", "/", true);
		return createMockStrutsActionMapping(forward);
	}

	public static ActionMapping createMockStrutsActionMapping(ActionForward forward) {
		return createMockStrutsActionMapping(PersistenceUtils.createSingleItemList(forward));
	}

	public static ActionMapping createMockStrutsActionMapping(Collection<ActionForward> forwards) {
		ActionMapping mapping = new ActionMapping();
		// The forwards are added to an empty-prefix module config rather than to the mapping
		// itself.
		mapping.setModuleConfig(ModuleConfigFactory.createFactory().createModuleConfig(""));

		for (ActionForward forward : forwards) {
			mapping.getModuleConfig().addForwardConfig(forward);
		}
		return mapping;
	}

	/**
	 * Publishes the context both as a request attribute and on the servlet context reached through
	 * the session. The getSession call creates a session if none exists.
	 */
	private static void bindContextToRequest(HttpServletRequest request, ApplicationContext ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		WebApplicationContext webCtx = ensureWebApplicationContext(ctx);
		request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, webCtx);
		bindContextToServletContext(request.getSession().getServletContext(), webCtx);
	}

	public static void bindContextToServletContext(ServletContext servletContext, ApplicationContext ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ensureWebApplicationContext(ctx));
	}

	public static void bindSpringDispatcherServletContext(ServletContext servletContext, ApplicationContext ctx) {
		// context attribute of the "springdispatcher" FrameworkServlet
		String attr = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "springdispatcher";
		servletContext.setAttribute(attr, ensureWebApplicationContext(ctx));
	}

	/**
	 * Binds the given Spring context to the current request.
	 */
	public static void bindSpringContextToRequest(HttpServletRequest request, ApplicationContext ctx) {
		// The context is bound before the listener runs, so the exposed request already carries
		// the context attribute.
		bindContextToRequest(request, ctx);
		ServletContext servletCtx = request.getSession().getServletContext();
		bindSpringDispatcherServletContext(servletCtx, ctx);

		RequestContextListener listener = new RequestContextListener();
		// The listener exposes this request on the current thread through RequestContextHolder. It
		// stays there for later code on the same thread.
		listener.requestInitialized(new ServletRequestEvent(servletCtx, request));

		// register the session scope manually on the bean factory
		if (ctx instanceof AbstractApplicationContext) {
			AbstractApplicationContext absctx = (AbstractApplicationContext) ctx;
			absctx.getBeanFactory().registerScope("session", new SessionScope());
		}
	}

	/**
	 * Replaces the session scope with a simple map scope.
	 */
	public static SimpleMapScope registerMockSessionScope(ApplicationContext ctx) {
		// Replaces any earlier "session" scope and returns the map-backed scope, so a test can
		// inspect its contents. Contexts of any other kind are rejected.
		if (ctx instanceof AbstractApplicationContext) {
			AbstractApplicationContext absctx = (AbstractApplicationContext) ctx;
			SimpleMapScope scope = new SimpleMapScope();
			absctx.getBeanFactory().registerScope("session", scope);
			return scope;
		} else {
			throw new IllegalArgumentException("The application context is not an AbstractApplicationContext!");
		}
	}

	public static MockMultipartFile createMockMultipartFile(final String name) {
		StringBuilder buffer = new StringBuilder("test content");
		buffer.append(TestObjectFactory.getRandomString());
		buffer.append(TestObjectFactory.createChineseCharacters());
		buffer.append(TestObjectFactory.createGermanCharacters());
		// getBytes uses the platform default charset, so the bytes for the non-ASCII part differ
		// between platforms. The form field is always "attachment" and the file name is always
		// "testfile.txt".
		byte[] content = buffer.toString().getBytes();

		return new MockMultipartFile("attachment", "testfile.txt", "text/plain", content);
	}

	/**
	 * Creates a mock multiparted file from the given file.
	 *
	 * @param name
	 * @param inputFile
	 * @return the mock file, or null if the file is null or can't be read
	 */
	public static MockMultipartFile createMockMultipartFile(final String name, final File inputFile) {
		MockMultipartFile multipartFile = null;

		try {
			if (inputFile != null) {
				final InputStream content = new FileInputStream(inputFile);
				// The bare extension is passed where a content type goes, so "notes.txt" gets
				// content type "txt". The absolute path becomes the file name.
				final String extension = StringUtils.substringAfterLast(inputFile.getName(), ".");
				multipartFile = new MockMultipartFile("multipartFile", inputFile.getAbsolutePath(), extension, content);
			}
		} catch (final Exception ex) {
		}

		return multipartFile;
	}

	public static MockMultipartFile createMockMultipartFile(final String name, final String content) {
		MockMultipartFile multipartFile = null;

		try {
			// A null content returns null. Otherwise the name gives both the file name and the
			// type, so "page.wki" becomes type "wki". Any exception also leaves the result null.
			if (content != null) {
				final String extension = StringUtils.substringAfterLast(name, ".");
				multipartFile = new MockMultipartFile("multipartFile", name, extension, content.getBytes());
			}
		} catch (final Exception ex) {
		}

		return multipartFile;
	}

}
