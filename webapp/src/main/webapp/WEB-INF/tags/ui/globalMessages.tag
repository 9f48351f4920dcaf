<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ tag import="com.oblavel.codebeamer.controller.support.GlobalMessages" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="ui" tagdir="/WEB-INF/tags/ui" %>
<%
	// The session's messages are shown once: a page that already showed them marks the request
	// (GlobalMessages.setDisabledForRequest), and shown messages are cleared.
	if (request.getAttribute("globalMessagesAlreadyIncluded") == null && request.getSession(false) != null) {
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		if (!globalMessages.isEmpty()) {
			jspContext.setAttribute("globalInfoMessages", globalMessages.getInfoMessages());
		}
	}
%>
<c:if test="${not empty globalInfoMessages}">
<ui:infoPanel infoMessages="${globalInfoMessages}" id="globalMessages"/>
<% GlobalMessages.getInstance(request).clear(); %>
</c:if>
