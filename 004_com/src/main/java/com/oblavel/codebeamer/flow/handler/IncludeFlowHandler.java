/*
 * Extends Spring Web Flow URL handling for included flows. Each flow URL it builds is also stored
 * in the "flowUrl" request attribute. When the request's _flowId parameter names the same flow,
 * that attribute gets a context-relative "<flowId>.spr" launcher URL instead, while the method
 * still returns the superclass URL. getFlowId tries the parameter first, then the request path,
 * then the superclass.
 */
package com.oblavel.codebeamer.flow.handler;

import com.oblavel.codebeamer.servlet.perffilters.IncludeExcludeURLPattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.webflow.context.servlet.DefaultFlowUrlHandler;
import org.springframework.webflow.core.collection.AttributeMap;

/**
 * A special {@link DefaultFlowUrlHandler} for flow inclusion, that also publishes
 * the flow URL as the "flowUrl" request attribute.
 *
 */
public class IncludeFlowHandler extends DefaultFlowUrlHandler {

	static final String EXECUTION_PARAM = "execution";

	static final String FLOWID_PARAM = "_flowId";

    @Override
    public String createFlowDefinitionUrl(String flowId, AttributeMap input, HttpServletRequest request) {

    	String url = super.createFlowDefinitionUrl(flowId, input, request);

        // trimToEmpty turns a missing parameter into "", so the equals check below never sees
        // null.
        String flowIdQuery = StringUtils.trimToEmpty(request.getParameter(FLOWID_PARAM));

        // if the flow id came as a request parameter, publish a <flowId>.spr launcher URL
        if (flowId.equals(flowIdQuery)) {
            String flowUrl = request.getContextPath() + "/" + flowId + ".spr?" +
                FLOWID_PARAM + "=" + flowId;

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

        // if the flow id came as a request parameter, publish a <flowId>.spr launcher URL
        if (flowId.equals(flowIdQuery)) {
            // Example: context "/cb", flow "wiz", key "e1s1" gives
            // "/cb/wiz.spr?execution=e1s1&_flowId=wiz".
            String flowUrl = request.getContextPath() + "/" + flowId + ".spr?" +
                EXECUTION_PARAM + "=" + flowExecutionKey + "&" + FLOWID_PARAM + "=" + flowId;

            request.setAttribute("flowUrl", flowUrl);
            return url;
        }

        request.setAttribute("flowUrl", url);
        return url;
    }

    @Override
    public String getFlowId(HttpServletRequest request) {

        // trimToNull makes a blank parameter fall through to path-based lookup.
        String flowIdQuery = StringUtils.trimToNull(request.getParameter(FLOWID_PARAM));
        if (flowIdQuery != null) {
            return flowIdQuery;
        }

        flowIdQuery = StringUtils.trimToNull(IncludeExcludeURLPattern.getPath(request));
        if (flowIdQuery != null) {
            // Example: path "/proj/wizard.spr" becomes "wizard.spr", then "wizard". A path without
            // "/" yields "", and a segment without "." is kept whole.
            flowIdQuery = StringUtils.substringAfterLast(flowIdQuery, "/");
            flowIdQuery = StringUtils.substringBeforeLast(flowIdQuery, ".");
            return flowIdQuery;
        }

        return super.getFlowId(request);
    }

}
