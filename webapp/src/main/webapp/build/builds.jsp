<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="buildtaglib" prefix="build" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /proj/build.do (forward): the builds of the current project (request attribute PROJECT_DTO): per source
     repository of the project, its builds (buildManager.findByRepositoryId) and the logs of its last builds (build:buildLogList recent, BuildLogDto: build, status,
     startDate, endDate, startedByUser); a log's messages open through /proj/build/showMessages.do?log_id=. --%>
<html>
<head><title><spring:message code="build.builds.title"/></title><meta name="module" content="build"/></head>
<body>
<h1><spring:message code="build.builds.title"/>: <c:out value="${PROJECT_DTO.name}"/></h1>
<ui:globalMessages/>
<p><a href="<c:url value="/proj/build/addBuild.do?proj_id=${PROJECT_DTO.id}"/>"><spring:message code="build.new.label"/></a>
	| <a href="<c:url value="/proj/build/trends.do?proj_id=${PROJECT_DTO.id}"/>"><spring:message code="build.trends.label"/></a></p>
<c:set var="currentUser" value="${pageContext.request.userPrincipal}"/><spring:eval expression="@scmRepositoryManager.findByProject(currentUser, PROJECT_DTO.id)" var="repositories"/>
<c:if test="${empty repositories}"><p><spring:message code="build.none.label"/></p></c:if>
<c:forEach items="${repositories}" var="repository">
	<h3><c:out value="${repository.name}"/></h3>
	<spring:eval expression="@buildManager.findByRepositoryId(currentUser, repository.id)" var="repositoryBuilds"/>
	<c:if test="${not empty repositoryBuilds}"><p class="builds"><spring:message code="build.builds.title"/>: <c:forEach items="${repositoryBuilds}" var="repositoryBuild" varStatus="status"><c:if test="${!status.first}">, </c:if><c:out value="${repositoryBuild.name}"/></c:forEach></p></c:if>
	<build:buildLogList repositoryId="${repository.id}" recent="true" var="logs"/>
	<table class="displaytag buildLogs">
	<thead><tr><th><spring:message code="build.label"/></th><th><spring:message code="build.status.label"/></th><th><spring:message code="build.startedAt.label"/></th>
		<th><spring:message code="build.finishedAt.label"/></th><th><spring:message code="build.startedBy.label"/></th></tr></thead>
	<tbody>
	<c:forEach items="${logs}" var="log">
		<tr><td><a href="<c:url value="/proj/build/showMessages.do?log_id=${log.id}"/>"><c:out value="${log.build.name}"/></a></td><td><c:out value="${log.status}"/></td>
			<td><fmt:formatDate value="${log.startDate}" type="both"/></td><td><fmt:formatDate value="${log.endDate}" type="both"/></td><td><c:out value="${log.startedByUser.name}"/></td></tr>
	</c:forEach>
	<c:if test="${empty logs}"><tr><td colspan="5"><spring:message code="build.logs.none.label"/></td></tr></c:if>
	</tbody>
	</table>
</c:forEach>
</body>
</html>
