<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- ScmRepositoryManagerController.viewScmRepositories (GET /proj/scm/repositories.spr?proj_id=..): the source code
     repositories of the project, each with its forks (repositoryModelBuilder.topLevelRepositories: ScmRepositoryModel
     with dto, forks, lastPushDate, lastChangeSetDate, repositorySize, numPullRequests), entitySubscriptions
     (repository id -> subscription of the user). New repositories are made by the scmProjectSettings flow. --%>
<html>
<head><title><spring:message code="scm.repository.node.label"/></title><meta name="module" content="sources"/></head>
<body>
<h1><spring:message code="scm.repository.node.label"/></h1>
<ui:globalMessages/>
<p><a href="<c:url value="/scmProjectSettings.spr"><c:param name="_flowId" value="scmProjectSettings"/><c:param name="proj_id" value="${param.proj_id}"/></c:url>"><spring:message code="scm.repository.action.create.new.repository.label"/></a></p>
<table class="displaytag" id="repositories">
<thead><tr><th><spring:message code="scm.repository.label"/></th><th><spring:message code="scm.repository.type.label"/></th>
<th><spring:message code="scm.repository.lastPush.label"/></th><th><spring:message code="scm.repository.lastCommit.label"/></th>
<th><spring:message code="scm.repository.forks.label"/></th><th><spring:message code="scm.repository.subscribed.label"/></th></tr></thead>
<tbody>
<c:forEach items="${repositoryModelBuilder.topLevelRepositories}" var="model">
	<c:set var="repositoryModel" value="${model}" scope="request"/>
	<c:set var="depth" value="0" scope="request"/>
	<jsp:include page="/scm/includes/repositoryRow.jsp"/>
</c:forEach>
<c:if test="${empty repositoryModelBuilder.topLevelRepositories}"><tr><td colspan="6"><spring:message code="scm.repository.none"/></td></tr></c:if>
</tbody>
</table>
</body>
</html>
