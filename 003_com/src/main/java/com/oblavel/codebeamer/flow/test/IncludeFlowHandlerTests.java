/*
 * Checks how IncludeFlowHandler derives a flow id and builds flow URLs. It covers a direct
 * /scmProjectSettings.spr request and the same request once its URI and servlet path point at
 * /templates/MasterLayout.jsp. Each test changes one MockHttpServletRequest step by step, so every
 * assertion depends on the changes made before it. Besides the URL it returns, the handler stores
 * a URL in the request attribute flowUrl, which the tests check separately.
 */
package com.oblavel.codebeamer.flow.test;

import com.oblavel.codebeamer.flow.handler.IncludeFlowHandler;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;

public class IncludeFlowHandlerTests extends TestCase {

	public void testGetFlowId() {
		String requestURI = "/scmProjectSettings.spr";
        MockHttpServletRequest request = new MockHttpServletRequest("GET", requestURI);
        request.setServletPath(requestURI);
        
		request.setContextPath("/cb");
		request.addParameter("_flowId", "scmProjectSettings");
		
		IncludeFlowHandler handler = new IncludeFlowHandler();
		
		assertEquals("scmProjectSettings", handler.getFlowId(request));
		
		requestURI = "/templates/MasterLayout.jsp";
		request.setRequestURI(requestURI);
		request.setServletPath(requestURI);
		
		assertEquals("scmProjectSettings", handler.getFlowId(request));
		
		// Without _flowId, the id comes from the servlet path minus the leading slash and
		// extension: /templates/MasterLayout.jsp gives templates/MasterLayout.
		request.removeParameter("_flowId");
		assertEquals("templates/MasterLayout", handler.getFlowId(request));
		
		// Once set, the dispatcher request path attribute is used instead of the servlet path:
		// /scmProjectSettings.spr yields scmProjectSettings.
		request.setAttribute("org.apache.catalina.core.DISPATCHER_REQUEST_PATH","/scmProjectSettings.spr");
		assertEquals("scmProjectSettings", handler.getFlowId(request));
	}
	
	public void testCreateFlowDefinitionUrl() {
		String requestURI = "/scmProjectSettings.spr";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", requestURI);
        request.setServletPath(requestURI);
        
		request.setContextPath("/cb");
		request.addParameter("_flowId", "scmProjectSettings");
		
		IncludeFlowHandler handler = new IncludeFlowHandler();
		
		// The returned URL is the context path, the flow id and the extension of the current
		// servlet path. flowUrl also carries the _flowId parameter.
		assertEquals(request.getContextPath() + "/scmProjectSettings.spr",handler.createFlowDefinitionUrl("scmProjectSettings", null, request));
		assertEquals(request.getContextPath() + "/scmProjectSettings.spr?_flowId=scmProjectSettings", request.getAttribute("flowUrl").toString());
		
		requestURI = "/templates/MasterLayout.jsp";
		request.setRequestURI(requestURI);
		request.setServletPath(requestURI);
		
		// With a .jsp servlet path the returned URL takes .jsp, while flowUrl keeps the .spr form
		// because _flowId is still present.
		assertEquals(request.getContextPath() + "/scmProjectSettings.jsp",handler.createFlowDefinitionUrl("scmProjectSettings", null, request));
		assertEquals(request.getContextPath() + "/scmProjectSettings.spr?_flowId=scmProjectSettings", request.getAttribute("flowUrl").toString());
		
		request.removeParameter("_flowId");
	
		// Without _flowId, flowUrl equals the returned URL.
		assertEquals(request.getContextPath() + "/scmProjectSettings.jsp",handler.createFlowDefinitionUrl("scmProjectSettings", null, request));
		assertEquals(request.getContextPath() + "/scmProjectSettings.jsp", request.getAttribute("flowUrl").toString());
	}
	
	public void testCreateFlowExecutionUrl() {
		String requestURI = "/scmProjectSettings.spr";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", requestURI);
        request.setServletPath(requestURI);
        
		request.setContextPath("/cb");
		request.addParameter("_flowId", "scmProjectSettings");
		
		IncludeFlowHandler handler = new IncludeFlowHandler();
		
		// The returned URL is the servlet path with the execution key appended and no context
		// path. flowUrl is built from the context path, the flow id with .spr, the execution key
		// and _flowId.
		assertEquals("/scmProjectSettings.spr?execution=e1s1", handler.createFlowExecutionUrl("scmProjectSettings", "e1s1", request));
		assertEquals(request.getContextPath() + "/scmProjectSettings.spr?execution=e1s1&_flowId=scmProjectSettings", request.getAttribute("flowUrl").toString());
		
		requestURI = "/templates/MasterLayout.jsp";
		request.setRequestURI(requestURI);
		request.setServletPath(requestURI);
		
		assertEquals("/templates/MasterLayout.jsp?execution=e1s1", handler.createFlowExecutionUrl("scmProjectSettings", "e1s1", request));
		assertEquals(request.getContextPath() + "/scmProjectSettings.spr?execution=e1s1&_flowId=scmProjectSettings", request.getAttribute("flowUrl").toString());
		
		request.removeParameter("_flowId");
	
		// Without _flowId, flowUrl is the same path-only URL that is returned.
		assertEquals("/templates/MasterLayout.jsp?execution=e1s1", handler.createFlowExecutionUrl("scmProjectSettings", "e1s1", request));
		assertEquals("/templates/MasterLayout.jsp?execution=e1s1", request.getAttribute("flowUrl").toString());
	}
}
