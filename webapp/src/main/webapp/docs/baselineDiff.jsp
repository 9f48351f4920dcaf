<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The differences of a document or directory between two baselines (CompareBaselinesController, ?doc_id=&baseline1=&baseline2=):
     first, second (the two sides), diffs (a page of differences: the artifact and its change), defaultOrder. --%>
<html>
<head><title><spring:message code="project.baselines.compare.label"/></title></head>
<body>
<h1><spring:message code="project.baselines.compare.label"/>: <c:out value="${first}"/> - <c:out value="${second}"/></h1>
<table class="displaytag" id="diffs">
	<c:forEach items="${diffs.list}" var="diff"><tr><td><c:out value="${diff}"/></td></tr></c:forEach>
	<c:if test="${empty diffs.list}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
