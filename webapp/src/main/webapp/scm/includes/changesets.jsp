<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerItemDetailsTabController.getScmHistory (GET /itemdetails/scmHistory.spr?itemId): the source code change
     sets (commits) that name the item. --%>
<table class="displaytag changesets">
<thead><tr><th><spring:message code="scm.changeset.revision.label" text="Revision"/></th><th><spring:message code="scm.changeset.author.label" text="Author"/></th>
<th><spring:message code="scm.changeset.message.label" text="Message"/></th><th><spring:message code="scm.repository.label" text="Repository"/></th></tr></thead>
<tbody>
<c:forEach items="${commits}" var="commit">
<tr><td><a href="<c:url value="${commit.urlLink}"/>"><c:out value="${commit.revision}"/></a></td><td><ui:changeSetAuthor changeSet="${commit}"/></td>
<td><c:out value="${commit.message}"/></td><td><c:out value="${commit.repository.name}"/></td></tr>
</c:forEach>
<c:if test="${empty commits}"><tr><td colspan="4"><spring:message code="scm.changesets.none" text="No change sets"/></td></tr></c:if>
</tbody>
</table>
