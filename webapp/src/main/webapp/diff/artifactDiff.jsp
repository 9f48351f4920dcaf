<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- AuditController.showDiff (/audit/entries/diff.spr?entryId=): the permission changes of an audit entry:
     copy (the artifact), original (the earlier one), diff (ArtifactFieldDiff: fieldPair, copyHtml, originalHtml,
     different), differenceCount, totalCount. --%>
<html>
<head><title><spring:message code="sysadmin.audit.actions.changes"/></title></head>
<body>
<h1><spring:message code="sysadmin.audit.actions.changes"/><c:if test="${not empty copy}">: <c:out value="${copy.name}"/></c:if></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:choose>
	<c:when test="${empty diff}"><p><spring:message code="sysadmin.audit.diff.none"/></p></c:when>
	<c:otherwise>
		<p><spring:message code="sysadmin.audit.diff.summary" arguments="${differenceCount},${totalCount}"/></p>
		<table class="displaytag" id="artifactDiff">
			<thead><tr><th></th><th><spring:message code="sysadmin.audit.diff.new.label"/></th><th><spring:message code="sysadmin.audit.diff.old.label"/></th></tr></thead>
			<c:forEach items="${diff}" var="field">
				<c:if test="${not field.fieldPair.left.hidden}">
				<tr class="${field.different ? 'different' : ''}">
					<td><c:out value="${field.fieldPair.left.label}"/></td>
					<td>${field.copyHtml}</td>
					<td>${field.originalHtml}</td>
				</tr>
				</c:if>
			</c:forEach>
		</table>
	</c:otherwise>
</c:choose>
</body>
</html>
