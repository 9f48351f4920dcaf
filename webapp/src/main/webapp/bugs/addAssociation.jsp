<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%-- AddAssociation (Struts /proj/tracker/addAssociation.do, parameter method: create, update, delete, search, populate;
     form addAssociationForm): an association from an item (or other entity: fromTypeId, fromId) to others: the chosen
     targets (searchItem / historyItem: "typeId-id", e.g. 9-123 for an item; urlItems: web addresses), the type
     (assocType from detailedAssocTypes), a comment. The action reports missing choices as errors. --%>
<c:set var="form" value="${addAssociationForm}"/>
<html>
<head><title><spring:message code="association.add.title" text="Add association"/></title></head>
<body>
<html:errors/>
<c:if test="${not empty form.entity}"><p><spring:message code="association.from.label" text="From"/>: <a href="<c:url value="${form.entity.urlLink}"/>"><c:out value="${form.entity.name}"/></a></p></c:if>
<form action="<c:url value="/proj/tracker/addAssociation.do"/>" method="post" onsubmit="this.querySelectorAll('input.itemId').forEach(function(i) { if (/^\d+$/.test(i.value.trim())) { i.value = '9-' + i.value.trim(); } }); return true;">
<input type="hidden" name="method" value="${form.editing ? 'update' : 'create'}"/>
<input type="hidden" name="fromTypeId" value="<c:out value="${form.fromTypeId}"/>"/>
<input type="hidden" name="fromId" value="<c:out value="${form.fromId}"/>"/>
<c:if test="${form.editing}"><input type="hidden" name="assoc_id" value="<c:out value="${form.assoc_id}"/>"/></c:if>
<c:if test="${form.inline}"><input type="hidden" name="inline" value="true"/></c:if>
<input type="hidden" name="referrer" value="<c:out value="${form.referrer}"/>"/>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="association.typeId.label"/>:</td>
<td><select name="assocType"><option value=""></option><c:forEach items="${detailedAssocTypes}" var="type"><option value="${type.id}" <c:if test="${type.id.toString() == form.assocType}">selected="selected"</c:if>><c:out value="${type.name}"/></option></c:forEach></select></td></tr>
<c:if test="${not form.editing}">
<tr><td class="mandatory"><spring:message code="association.to.label" text="To (item ids)"/>:</td>
<td><input type="text" class="itemId" name="searchItem" size="10"/> <input type="text" class="itemId" name="searchItem" size="10"/> <input type="text" class="itemId" name="searchItem" size="10"/></td></tr>
<tr><td><spring:message code="association.url.label" text="Or a web address"/>:</td><td><input type="text" name="urlItems" size="60"/></td></tr>
</c:if>
<tr><td><spring:message code="association.comment.label" text="Comment"/>:</td><td><textarea name="comment" rows="3" cols="60"><c:out value="${form.comment}"/></textarea><input type="hidden" name="format" value="W"/></td></tr>
<tr><td></td><td><label><input type="checkbox" name="propagatingSuspects" value="true" <c:if test="${form.propagatingSuspects}">checked="checked"</c:if>/> <spring:message code="association.propagatingSuspects" text="Propagate suspects"/></label></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
