<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="buildtaglib" prefix="build" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /proj/build/trends.do (forward): the outcome of the builds of the current project over time: per source
     repository, its build logs (build:buildLogList) counted by status. --%>
<html>
<head><title><spring:message code="build.trends.label"/></title></head>
<body>
<h1><spring:message code="build.trends.label"/>: <c:out value="${PROJECT_DTO.name}"/></h1>
<c:set var="currentUser" value="${pageContext.request.userPrincipal}"/><spring:eval expression="@scmRepositoryManager.findByProject(currentUser, PROJECT_DTO.id)" var="repositories"/>
<c:if test="${empty repositories}"><p><spring:message code="build.none.label"/></p></c:if>
<table class="displaytag buildTrends">
<thead><tr><th><spring:message code="build.repository.label"/></th><th><spring:message code="build.status.label"/></th><th><spring:message code="build.count.label"/></th></tr></thead>
<tbody>
<c:forEach items="${repositories}" var="repository">
	<build:buildLogList repositoryId="${repository.id}" var="logs"/>
	<c:set var="counted" value=","/>
	<c:forEach items="${logs}" var="log">
		<c:if test="${not fn:contains(counted, ','.concat(log.status).concat(','))}">
			<c:set var="count" value="0"/>
			<c:forEach items="${logs}" var="other"><c:if test="${other.status == log.status}"><c:set var="count" value="${count + 1}"/></c:if></c:forEach>
			<tr><td><c:out value="${repository.name}"/></td><td><c:out value="${log.status}"/></td><td>${count}</td></tr>
			<c:set var="counted" value="${counted}${log.status},"/>
		</c:if>
	</c:forEach>
</c:forEach>
</tbody>
</table>
</body>
</html>
