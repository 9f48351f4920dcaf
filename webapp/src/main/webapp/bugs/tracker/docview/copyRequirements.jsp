<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- DocumentViewLinkingController.showLinkRequirementsDialog / linkRequirements (/docview/ajax/linkRequirements.spr): copies
     items (copiedItems) from a library into a tracker (target, tracker), with their test cases (command
     CopyFromLibraryCommand: trackerId, itemIds, parentId, position, copyTestCases, testCaseTrackerId). --%>
<html>
<head><title><spring:message code="tracker.library.copy.title" text="Copy from a library"/></title></head>
<body>
<form action="<c:url value="/docview/ajax/linkRequirements.spr"/>" method="post">
<input type="hidden" name="trackerId" value="${tracker.id}"/>
<c:if test="${not empty target}"><input type="hidden" name="parentId" value="${target.id}"/></c:if>
<input type="hidden" name="position" value="<c:out value="${command.position}"/>"/>
<p><spring:message code="tracker.label" text="Tracker"/>: <c:out value="${tracker.name}"/><c:if test="${not empty target}"> &raquo; <c:out value="${target.name}"/></c:if></p>
<ul><c:forEach items="${copiedItems}" var="item"><li><label><input type="checkbox" name="itemIds" value="${item.id}" checked="checked"/> <c:out value="${item.keyAndId}"/> <c:out value="${item.name}"/></label></li></c:forEach></ul>
<c:if test="${not empty testCases}">
<p><label><input type="checkbox" name="copyTestCases" value="true"/> <spring:message code="tracker.library.copy.testCases" text="Copy their test cases too"/></label>
<select name="testCaseTrackerId"><c:forEach items="${referencingTestCaseTrackers}" var="entry"><c:forEach items="${entry.value}" var="t"><option value="${t.id}"><c:out value="${t.name}"/></option></c:forEach></c:forEach></select></p>
</c:if>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
</body>
</html>
