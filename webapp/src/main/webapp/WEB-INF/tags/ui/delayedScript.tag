<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ tag import="java.util.List,java.util.ArrayList" %>
<%@ attribute name="flush" type="java.lang.String" %>
<%@ attribute name="avoidDuplicatesOnly" type="java.lang.Boolean" %>
<%@ attribute name="trim" type="java.lang.Boolean" %>
<jsp:doBody var="delayedScriptBody"/>
<%
	// Scripts are collected in the request and written where the page asks for them with flush="true";
	// with avoidDuplicatesOnly the script is written at once, but only the first time in a request.
	String script = (String) jspContext.getAttribute("delayedScriptBody");
	if (script != null && Boolean.TRUE.equals(trim)) {
		script = script.trim();
	}
	List<String> written = (List<String>) request.getAttribute("delayedScriptWritten");
	if (written == null) {
		written = new ArrayList<String>();
		request.setAttribute("delayedScriptWritten", written);
	}
	List<String> delayed = (List<String>) request.getAttribute("delayedScripts");
	if (delayed == null) {
		delayed = new ArrayList<String>();
		request.setAttribute("delayedScripts", delayed);
	}
	if (script != null && script.trim().length() > 0) {
		if (Boolean.TRUE.equals(avoidDuplicatesOnly)) {
			if (!written.contains(script)) {
				written.add(script);
				out.write(script);
			}
		} else if (!delayed.contains(script)) {
			delayed.add(script);
		}
	}
	if ("true".equals(flush)) {
		for (String s : delayed) {
			out.write(s);
		}
		delayed.clear();
	}
%>
