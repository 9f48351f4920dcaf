package com.oblavel.codebeamer.struts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs *.do requests through the Struts ActionServlet with the application's WEB-INF/struts-config.xml.
 */
public class StrutsConfigTest {

	private static ActionServlet servlet;

	@BeforeAll
	static void startActionServlet() throws Exception {
		// The path is relative to the working directory, which must be the module directory for
		// WEB-INF/struts-config.xml to be found.
		MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		servlet = new ActionServlet();
		// With no config parameter, init reads the default /WEB-INF/struts-config.xml.
		servlet.init(new MockServletConfig(context, "action"));
	}

	@AfterAll
	static void stopActionServlet() {
		servlet.destroy();
	}

	private static MockHttpServletResponse get(String servletPath, String... params) throws Exception {
		// Context and servlet path are set apart: Struts picks the mapping by the servlet path,
		// and redirects add the context path, as /cb in the expected URLs shows.
		MockHttpServletRequest request = new MockHttpServletRequest(servlet.getServletContext(), "GET", "/cb" + servletPath);
		request.setContextPath("/cb");
		request.setServletPath(servletPath);
		for (int i = 0; i < params.length; i += 2) {
			// Parameters come as name and value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	void forwardOnlyMappingShowsItsPage() throws Exception {
		assertEquals("/admin/permissionDenied.jsp", get("/permissionDenied.do").getForwardedUrl());
	}

	@Test
	void actionForwardsToItsPage() throws Exception {
		// an item link without a valid task_id
		assertEquals("/admin/permissionDenied.jsp", get("/proj/tracker/updateTrackerItem.do", "task_id", "x").getForwardedUrl());
	}

	@Test
	void formFailingItsValidationRulesReturnsToItsInputPage() throws Exception {
		// validation.xml: the project of the mount point form is required
		assertEquals("/sysadmin/setProjectMountPoint.jsp", get("/sysadmin/setProjectMountPoint.do").getForwardedUrl());
	}

	@Test
	void linkWithoutButtonRunsTheMethodTheMappingNames() throws Exception {
		// /proj/doc/deleteComment.do runs delete(), which returns to the document; the wiki link names the method itself
		assertEquals("/cb/proj/doc/details.do?doc_id=null", get("/proj/doc/deleteComment.do").getRedirectedUrl());
		assertEquals("/cb/proj/doc/details.do?doc_id=null", get("/proj/wiki/deleteComment.do", "method", "delete").getRedirectedUrl());
	}
}
