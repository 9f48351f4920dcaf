<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The tags of an entity or of several items (Struts /proj/label/openEntityLabelPopup.do?entityTypeId=&entityId= or
     &itemIds=, EntityLabelCrudAction: populate shows, method=update saves): the form entityLabelForm (entityTypeId,
     entityId, itemIds, entityLabels: the tags separated by ";", forwardUrl), entity, entityName, numberOfItems,
     numberOfParents, mostPopularLabels, mostRecentLabels, publicLabels. --%>
<c:set var="form" value="${entityLabelForm}"/>
<html>
<head><title><spring:message code="label.labels.label" text="Tags"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="label.labels.label" text="Tags"/><c:if test="${not empty entity}">: <c:out value="${entity.name}"/></c:if></h1>
<html:errors/>
<form method="post" action="<c:url value="/proj/label/openEntityLabelPopup.do"/>">
	<input type="hidden" name="method" value="update"/>
	<input type="hidden" name="entityTypeId" value="${form.map.entityTypeId}"/>
	<input type="hidden" name="entityId" value="${form.map.entityId}"/>
	<input type="hidden" name="itemIds" value="<c:out value="${form.map.itemIds}"/>"/>
	<input type="hidden" name="forwardUrl" value="<c:out value="${form.map.forwardUrl}"/>"/>
	<input type="text" name="entityLabels" size="60" value="<c:out value="${form.map.entityLabels}"/>"/>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
	<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
<c:forEach items="mostPopularLabels,mostRecentLabels,publicLabels" var="group">
	<c:if test="${not empty requestScope[group]}">
		<h3><spring:message code="label.${group}" text="${group}"/></h3>
		<p><c:forEach items="${requestScope[group]}" var="label" varStatus="st"><c:out value="${label.name}"/><c:if test="${not st.last}">; </c:if></c:forEach></p>
	</c:if>
</c:forEach>
</body>
</html>
