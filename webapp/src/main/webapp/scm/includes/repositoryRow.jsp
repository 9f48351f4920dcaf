<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- One row of the repository list (/scm/repository-manager.jsp) and, below it, the rows of its forks, indented
     (request attributes repositoryModel: ScmRepositoryModel, depth; entitySubscriptions). --%>
<c:set var="rowModel" value="${requestScope.repositoryModel}"/>
<c:set var="rowDepth" value="${requestScope.depth}"/>
<c:set var="repo" value="${rowModel.dto}"/>
<tr>
	<td style="padding-left: ${rowDepth * 2}em;"><a href="<c:url value="/proj/scm/repository.spr?repositoryId=${repo.id}"/>"><c:out value="${repo.name}"/></a>
		<c:if test="${not empty repo.description}"><div class="subtext"><c:out value="${repo.description}"/></div></c:if></td>
	<td><spring:message code="scmtype.${repo.type}.displayname" text="${repo.type}"/></td>
	<td><fmt:formatDate value="${rowModel.lastPushDate}" type="both" dateStyle="medium" timeStyle="short"/></td>
	<td><fmt:formatDate value="${rowModel.lastChangeSetDate}" type="both" dateStyle="medium" timeStyle="short"/></td>
	<td>${rowModel.numForks}</td>
	<td><c:if test="${not empty entitySubscriptions[repo.id]}"><spring:message code="scm.repository.subscribed.label"/></c:if></td>
</tr>
<c:forEach items="${rowModel.forks}" var="fork">
	<c:set var="repositoryModel" value="${fork}" scope="request"/>
	<c:set var="depth" value="${rowDepth + 1}" scope="request"/>
	<jsp:include page="/scm/includes/repositoryRow.jsp"/>
</c:forEach>
