package com.oblavel.codebeamer.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.taglib.tagwrappers.bugs.RenderReferencesWrapper;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.NoSummaryPlaceholderWrapper;
import com.oblavel.codebeamer.taglib.tagwrappers.wiki.tab.WikiFormatSelectWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot.ResourceSetType;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The tag libraries of WEB-INF/tld, the tag files of WEB-INF/tags and the wrapper JSPs of gen/tagwrappers in
 * Tomcat's JSP engine: the module's src/main/webapp is deployed without its web.xml (whose listener starts the
 * installer), beside a root context that holds only the application's message bundle.
 */
class TagLibrariesTest {

	@TempDir
	static File dir;

	private static Tomcat tomcat;
	private static URI base;

	private final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// javax.el then finds Tomcat's expression factory; it is set before Tomcat starts.
		System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
		// The test classes lie two directories below the module directory, so their grandparent
		// holds src/main/webapp.
		File testClasses = new File(TagLibrariesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File webapp = new File(testClasses.getParentFile().getParentFile(), "src/main/webapp");

		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getPath());
		// Port 0 takes a free port; the one assigned is read after start.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "localhost");
		// addContext reads no web.xml, so the defaults, the JSP engine and the resources are added
		// by hand below.
		Context context = tomcat.addContext("/cb", webapp.getPath());
		// The webapp reaches the test's class path, with its tag classes and message bundles,
		// through this loader.
		context.setParentClassLoader(TagLibrariesTest.class.getClassLoader());
		// Adds the default and JSP servlets, welcome files and MIME types.
		Tomcat.initWebappDefaults(context);
		StandardJarScanner jarScanner = (StandardJarScanner) context.getJarScanner();
		// Jars are not followed through manifest Class-Path or scanned for web fragments and
		// initializers. TLD scanning stays on, so tag libraries packed in jars are still found.
		jarScanner.setScanManifest(false);
		((StandardJarScanFilter) jarScanner.getJarScanFilter()).setPluggabilitySkip("*.jar");
		// Starts the JSP engine, which a context made by addContext lacks.
		context.addServletContainerInitializer(new JasperInitializer(), null);

		// the test page stands at /taglib-test/taglibs.jsp
		StandardRoot resources = new StandardRoot(context);
		// PRE resources are looked up before the webapp directory, so a test file shadows one of
		// the same path.
		resources.createWebResourceSet(ResourceSetType.PRE, "/taglib-test", new File(testClasses, "taglib-test").getPath(), null, "/");
		context.setResources(resources);

		// Runs at context start, before any servlet or JSP, so the tags find the root context when
		// they first render.
		context.addServletContainerInitializer((classes, servletContext) -> {
			GenericWebApplicationContext root = new GenericWebApplicationContext(servletContext);
			ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
			// Message keys resolve from ApplicationResources on the class path, read as UTF-8.
			messageSource.setBasename("classpath:ApplicationResources");
			messageSource.setDefaultEncoding("UTF-8");
			root.getBeanFactory().registerSingleton("messageSource", messageSource);
			root.refresh();
			// The attribute under which Spring's web utilities look up the root context.
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		}, Collections.emptySet());

		Tomcat.addServlet(context, "wrappers", new WrappersServlet());
		// A servlet added this way has no mapping until one is given.
		context.addServletMappingDecoded("/wrappers", "wrappers");

		tomcat.start();
		// The real port is only known once the connector has started.
		base = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/cb/");
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void pageWithATagOfEachLibraryRenders() throws Exception {
		HttpResponse<String> response = get("taglib-test/taglibs.jsp?type=cl&symbolName=Box&className=Box&packageName=taglib&fileType=j&attr=1");
		String page = response.body();
		assertEquals(200, response.statusCode(), page);

		assertTrue(page.contains("<p id=\"tag\">abcd...xyz</p>"), page);
		assertTrue(page.contains("<p id=\"acl\">anonymous</p>"), page);
		assertTrue(page.contains("<a href=\"/cb/help.spr\" class='actionLink' >Help</a>"), page);
		assertTrue(page.contains("<p id=\"chart\">0 rows</p>"), page);
		assertTrue(page.contains("<p id=\"navigation\">no history</p>"), page);
		assertTrue(page.contains("<STRONG>Box</STRONG>"), page);
		assertTrue(page.contains("<p id=\"velocity\">42</p>"), page);
		// A tag given an empty value writes this error into the page, yet the status stays 200.
		assertTrue(page.contains("Unexpected error happened: value should not be null or empty"), page);
		// a message key of a tag file shows its text
		assertTrue(page.contains("<span class=\"noSummary\">(no summary)</span>"), page);
		assertTrue(page.contains("<span class=\"reference\">First</span>, <span class=\"reference\">Second</span>"), page);
		assertTrue(page.contains("<option value=\"H\" selected=\"selected\">HTML</option>"), page);
		assertTrue(page.contains(">Some text</textarea>"), page);
	}

	@Test
	void wrapperBeansRenderTheirTagFiles() throws Exception {
		String rendered = get("wrappers").body();

		assertTrue(rendered.contains("<span class=\"noSummary\">(no summary)</span>"), rendered);
		assertTrue(rendered.contains("<span class=\"reference\">Seventh</span>"), rendered);
		assertTrue(rendered.contains("<option value=\"W\" selected=\"selected\">Wiki</option>"), rendered);
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(base.resolve(path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Renders wrapper beans as the application's Java code does (TagFileWrapperBean.render).
	 */
	@SuppressWarnings("serial")
	static class WrappersServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			RenderReferencesWrapper references = new RenderReferencesWrapper();
			references.ids = "7";
			references.labelMap = Collections.singletonMap("7", "Seventh");
			WikiFormatSelectWrapper format = new WikiFormatSelectWrapper();
			format.name = "format";
			format.value = "W";

			response.setContentType("text/html;charset=UTF-8");
			// Each wrapper renders with the request; their outputs are written one after another.
			response.getWriter().write(new NoSummaryPlaceholderWrapper().render(request) + references.render(request) + format.render(request));
		}
	}
}
