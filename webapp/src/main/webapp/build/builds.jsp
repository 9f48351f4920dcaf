<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="buildtaglib" prefix="build" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- Struts /proj/build.do (forward): the builds of the current project (request attribute PROJECT_DTO): per source
     repository of the project, its builds (buildManager.findByRepositoryId) and the logs of its last builds (build:buildLogList recent, BuildLogDto: build, status,
     startDate, endDate, startedByUser); a log's messages open through /proj/build/showMessages.do?log_id=. The menus:
     the page's (buildsPageActionMenuBuilder: new build, trends), each build's (buildsListContextPageActionMenuBuilder:
     run, edit, logs, delete) and each log's (buildLogActionMenuBuilder: messages, run, edit). --%>
<html>
<head><title><spring:message code="build.builds.title"/></title><meta name="module" content="build"/></head>
<body>
<h1><spring:message code="build.builds.title"/>: <c:out value="${PROJECT_DTO.name}"/></h1>
<ui:globalMessages/>
<p><am:actionLink builder="buildsPageActionMenuBuilder" subject="${PROJECT_DTO}"/></p>
<c:set var="currentUser" value="${pageContext.request.userPrincipal}"/><spring:eval expression="@scmRepositoryManager.findByProject(currentUser, PROJECT_DTO.id)" var="repositories"/>
<c:if test="${empty repositories}"><p><spring:message code="build.none.label"/></p></c:if>
<c:forEach items="${repositories}" var="repository">
	<h3><c:out value="${repository.name}"/></h3>
	<spring:eval expression="@buildManager.findByRepositoryId(currentUser, repository.id)" var="repositoryBuilds"/>
	<c:if test="${not empty repositoryBuilds}"><table class="displaytag builds"><c:forEach items="${repositoryBuilds}" var="repositoryBuild">
		<tr><td><c:out value="${repositoryBuild.name}"/></td><td><am:actionLink builder="buildsListContextPageActionMenuBuilder" subject="${repositoryBuild}"/></td></tr></c:forEach></table></c:if>
	<build:buildLogList repositoryId="${repository.id}" recent="true" var="logs"/>
	<table class="displaytag buildLogs">
	<thead><tr><th><spring:message code="build.label"/></th><th><spring:message code="build.status.label"/></th><th><spring:message code="build.startedAt.label"/></th>
		<th><spring:message code="build.finishedAt.label"/></th><th><spring:message code="build.startedBy.label"/></th><th></th></tr></thead>
	<tbody>
	<c:forEach items="${logs}" var="log">
		<tr><td><a href="<c:url value="/proj/build/showMessages.do?log_id=${log.id}"/>"><c:out value="${log.build.name}"/></a></td><td><c:out value="${log.status}"/></td>
			<td><fmt:formatDate value="${log.startDate}" type="both"/></td><td><fmt:formatDate value="${log.endDate}" type="both"/></td><td><c:out value="${log.startedByUser.name}"/></td>
			<td><am:actionLink builder="buildLogActionMenuBuilder" subject="${log}"/></td></tr>
	</c:forEach>
	<c:if test="${empty logs}"><tr><td colspan="6"><spring:message code="build.logs.none.label"/></td></tr></c:if>
	</tbody>
	</table>
</c:forEach>
</body>
</html>
