<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A wiki page exported as work items (ExportWikiIntoTrackerController, GET/POST /exportWikiIntoTracker.spr?doc_id=):
     command (ExportForm: docId, trackerId), trackers (where the items may go), document (the page), issuesShouldBeImported
     (how many items the page makes). --%>
<html>
<head><title><spring:message code="wiki.export.tracker.label"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="wiki.export.tracker.label"/>: <c:out value="${document.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/exportWikiIntoTracker.spr">
	<form:errors path="*" cssClass="error" element="div"/>
	<form:hidden path="docId"/>
	<p><spring:message code="wiki.export.tracker.count" text="Items to create: {0}" arguments="${issuesShouldBeImported}"/></p>
	<p><spring:message code="tracker.label" text="Tracker"/>: <form:select path="trackerId"><c:forEach items="${trackers}" var="tracker"><form:option value="${tracker.id}"><c:out value="${tracker.name}"/></form:option></c:forEach></form:select></p>
	<input type="submit" class="button" value="<spring:message code="wiki.export.tracker.label"/>"/>
	<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
