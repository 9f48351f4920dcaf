<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- What carries a tag (Struts /proj/label/displayLabeledContent.do?labelId=, EntityLabelCrudAction.displayLabeledContent):
     label, labeledEntities (the tagged entities). --%>
<html>
<head><title><spring:message code="label.labels.label" text="Tags"/>: <c:out value="${label.name}"/></title></head>
<body>
<h1><spring:message code="label.labels.label" text="Tags"/>: <c:out value="${label.name}"/></h1>
<html:errors/>
<ul id="labeledEntities">
	<c:forEach items="${labeledEntities}" var="entity"><li><a href="<c:url value="${entity.urlLink}"/>"><c:out value="${entity.name}"/></a></li></c:forEach>
	<c:if test="${empty labeledEntities}"><li><spring:message code="table.nothing.found"/></li></c:if>
</ul>
</body>
</html>
