package com.oblavel.codebeamer.flow.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.webflow.context.servlet.DefaultFlowUrlHandler;
import org.springframework.webflow.core.collection.AttributeMap;

/**
 * Your webflow jsp have to put form into <br/>
 * <br/>
 * <code>
 * &lt;form action=&quot;${flowUrl}&quot; method=&quot;post&quot;&gt;
 * </code> <br/>
 * <br/>
 * In continue-page your flow's continue button have to named with <code>
 * Flower.Global.pageProgress.nextPageId
 * </code> to be able to use <code>
 * &lt;pa:pagenavigator&gt;
 * </code> <br/>
 * <br/>
 * Example of properly made FlowHandler lookup for usage in webflow:<br/>
 * 
 * <pre>
 * &lt;filter&gt;
 *   &lt;filter-name&gt;FlowFilter&lt;/filter-name&gt;
 *   &lt;filter-class&gt;org.springframework.webflow.mvc.servlet.FlowExecutionFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 * 
 * &lt;filter-mapping&gt;
 *   &lt;filter-name&gt;FlowFilter&lt;/filter-name&gt;
 *   &lt;url-pattern&gt;*.spr&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * 
 * &lt;servlet&gt;
 *   &lt;servlet-name&gt;dispatcher&lt;/servlet-name&gt;
 *   &lt;servlet-class&gt;org.springframework.web.servlet.DispatcherServlet&lt;/servlet-class&gt;
 *   &lt;load-on-startup&gt;1&lt;/load-on-startup&gt;
 * &lt;/servlet&gt;
 * 
 * &lt;servlet-mapping&gt;
 *   &lt;servlet-name&gt;dispatcher&lt;/servlet-name&gt;
 *   &lt;url-pattern&gt;*.spr&lt;/url-pattern&gt;
 * &lt;/servlet-mapping&gt;
 * </pre>
 * 
 * <pre>
 * &lt;beans&gt;
 *   &lt;bean id=&quot;urlMapping&quot; class=&quot;org.springframework.webflow.mvc.servlet.FlowHandlerMapping&quot;&gt;
 *     &lt;property name=&quot;flowRegistry&quot; ref=&quot;flowRegistry&quot;/&gt;
 *     &lt;property name=&quot;flowUrlHandler&quot; ref=&quot;flowUrlHandler&quot;/&gt;
 *   &lt;/bean&gt;
 *   
 *   &lt;bean id=&quot;flowUrlHandler&quot; class=&quot;com.oblavel.codebeamer.flow.handler.IncludeFlowHandler&quot; /&gt;
 *   
 *   &lt;bean class=&quot;org.springframework.webflow.mvc.servlet.FlowHandlerAdapter&quot;&gt;
 *     &lt;property name=&quot;flowExecutor&quot; ref=&quot;flowExecutor&quot;/&gt;
 *   &lt;/bean&gt;
 * &lt;/beans&gt;
 * </pre>
 * 
 */
public class IncludeFlowHandler extends DefaultFlowUrlHandler {

	/**
	 * Query parameter names that must match the ones DefaultFlowUrlHandler reads and writes.
	 */
	static final String EXECUTION_PARAM = "execution";
	static final String FLOWID_PARAM = "_flowId";

	@Override
	public String createFlowDefinitionUrl(String flowId, AttributeMap input, HttpServletRequest request) {

		String url = super.createFlowDefinitionUrl(flowId, input, request);
		String flowIdQuery = StringUtils.trimToEmpty(request.getParameter(FLOWID_PARAM));

		// Runs when the flow was addressed explicitly through ?_flowId=. JSPs then post to this
		// context-relative .spr URL, which carries _flowId so the flow is found again. The
		// returned URL is still the default one.
		if (flowId.equals(flowIdQuery)) {
			// need to trim the servletmapping
			String flowUrl = request.getContextPath() + "/" + flowId + ".spr?" + FLOWID_PARAM + "=" + flowId;
			// JSP forms read this request attribute as ${flowUrl}.
			request.setAttribute("flowUrl", flowUrl);
			return url;
		}

		request.setAttribute("flowUrl", url);
		return url;
	}

	@Override
	public String createFlowExecutionUrl(String flowId, String flowExecutionKey, HttpServletRequest request) {

		String url = super.createFlowExecutionUrl(flowId, flowExecutionKey, request);
		String flowIdQuery = StringUtils.trimToEmpty(request.getParameter(FLOWID_PARAM));

		// Same as for definition URLs. The execution key is kept in the query, so posting back
		// resumes this execution.
		if (flowId.equals(flowIdQuery)) {
			// need to trim the servletmapping
			String flowUrl = request.getContextPath() + "/" + flowId + ".spr?" + EXECUTION_PARAM + "=" + flowExecutionKey + "&" + FLOWID_PARAM + "=" + flowId;

			request.setAttribute("flowUrl", flowUrl);
			return url;
		}

		request.setAttribute("flowUrl", url);
		return url;
	}

	/**
	 * FlowId is chosen from:
	 * <ol>
	 * <li>_flowId in query</li>
	 * <li>request_path without spr</li>
	 * <li>default flow</li>
	 * </ol>
	 */
	@Override
	public String getFlowId(HttpServletRequest request) {

		// An explicit _flowId query parameter wins over the request path.
		String flowIdQuery = StringUtils.trimToNull(request.getParameter(FLOWID_PARAM));
		if (flowIdQuery != null) {
			return flowIdQuery;
		} else {
			// This Tomcat-specific attribute holds the path of an included or forwarded dispatch.
			// Other containers leave it null, so control falls through to the default lookup.
			flowIdQuery = StringUtils.trimToNull((String) request.getAttribute("org.apache.catalina.core.DISPATCHER_REQUEST_PATH"));
			if (flowIdQuery != null) {
				// trim servlet-mapping
				flowIdQuery = StringUtils.substringAfterLast(flowIdQuery, "/");
				// The last path segment minus its extension becomes the flow id, so
				// "/app/project/scmSettings.spr" gives "scmSettings". A segment without a dot is
				// kept whole.
				flowIdQuery = StringUtils.substringBeforeLast(flowIdQuery, ".");
				return flowIdQuery;
			}
		}

		return super.getFlowId(request);
	}
}
