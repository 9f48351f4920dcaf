<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- IssueDiffMergeController (/issuediff/diff.spr, diffCombined.spr, diffVersion.spr, editable/diffVersion.spr,
     diffSuspected.spr, diffDate.spr): two items or two versions of an item field by field (original, copy; diff: the
     field pairs with their rendered values). When editable, chosen fields are copied one way or the other
     (POST /ajax/issuediff/diff.spr: originalId, copyId, originalToCopyFieldIds, copyToOriginalFieldIds, resetSuspected,
     associationId; command IssueDiffCommand). noDiff: nothing differs. --%>
<html>
<head><title><spring:message code="issue.diff.title" text="Compare"/></title></head>
<body>
<p><a href="<c:url value="${original.urlLink}"/>"><c:out value="${original.keyAndId}"/></a> <c:out value="${original.name}"/> &harr;
<a href="<c:url value="${copy.urlLink}"/>"><c:out value="${copy.keyAndId}"/></a> <c:out value="${copy.name}"/></p>
<c:choose>
<c:when test="${noDiff}"><p class="information"><spring:message code="issue.diff.none" text="There are no differences."/></p></c:when>
<c:otherwise>
<form action="<c:url value="/ajax/issuediff/diff.spr"/>" method="post">
<input type="hidden" name="originalId" value="${not empty originalId ? originalId : original.id}"/>
<input type="hidden" name="copyId" value="${not empty copyId ? copyId : copy.id}"/>
<c:if test="${not empty associationId}"><input type="hidden" name="associationId" value="${associationId}"/></c:if>
<table class="displaytag issueDiff">
<thead><tr><th><spring:message code="issue.history.field.label" text="Field"/></th><th><c:out value="${original.keyAndId}"/></th><th></th><th><c:out value="${copy.keyAndId}"/></th></tr></thead>
<tbody>
<c:forEach items="${diff.diff}" var="field">
<c:if test="${field.different}">
<tr><td><spring:message code="tracker.field.${field.fieldPair.left.label}.label" text="${field.fieldPair.left.label}"/></td><td>${empty field.originalHtml ? field.originalRendered : field.originalHtml}</td>
<td><c:if test="${editable and not justView and field.editable}">
<label title="&rarr;"><input type="checkbox" name="originalToCopyFieldIds" value="${field.fieldPair.left.id}"/>&rarr;</label>
<label title="&larr;"><input type="checkbox" name="copyToOriginalFieldIds" value="${field.fieldPair.right.id}"/>&larr;</label></c:if></td>
<td>${empty field.copyHtml ? field.copyRendered : field.copyHtml}</td></tr>
</c:if>
</c:forEach>
</tbody>
</table>
<c:if test="${editable and (not justView or clearSuspect)}">
<c:if test="${clearSuspect}"><label><input type="checkbox" name="resetSuspected" value="true" checked="checked"/> <spring:message code="issue.diff.clearSuspected" text="Clear the suspected mark"/></label></c:if>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</c:if>
</form>
</c:otherwise>
</c:choose>
</body>
</html>
