<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- QueriesController.editQuery (GET /proj/queries/editQuery.spr?queryId; queryId 0: a new query): a cbQL query
     (queryString) and the items it finds (items, layoutList, decorator: /queries/queryResult.jsp). Run: the same URL
     with cbQl; save: /proj/query/permission.spr; export: /proj/queries/export.spr; subscription:
     /proj/query/newSubscription.spr; the query page's menu (ReportPageActionMenuBuilder, of the saved query). With
     findQueries (/query?findQueries=true, the tool menu's Find Queries) the page goes to the queries' finder. --%>
<c:if test="${findQueries}"><c:redirect url="/proj/queries/picker.spr"/></c:if>
<html>
<head><title><spring:message code="queries.label" text="Queries"/><c:if test="${not empty query.name}">: <c:out value="${query.name}"/></c:if></title><meta name="module" content="queries"/></head>
<body>
<ui:globalMessages/>
<p class="queryMenu"><am:actionLink builder="reportPageActionMenuBuilder" subject="${queryId > 0 ? queryId : null}"/></p>
<c:if test="${not empty query.name}"><ui:title header="${query.name}" description="${queryId > 0 ? query.description : null}"/></c:if>
<form id="queryForm" action="<c:url value="/proj/queries/editQuery.spr"/>" method="get">
<input type="hidden" name="queryId" value="${queryId}"/>
<input type="hidden" name="advanced" value="true"/>
<textarea name="cbQl" rows="4" cols="100"><c:out value="${queryString}"/></textarea><br/>
<c:if test="${hasCurrentProject}"><p class="warning"><spring:message code="queries.currentProject.hint" text="The query names the current project: it runs in a project's context only."/></p></c:if>
<input type="submit" class="button" value="<spring:message code="queries.run.label" text="Run"/>"/>
<c:if test="${not isAnonymous}">
<a href="#" onclick="return openSave(false);"><spring:message code="button.save"/></a>
<c:if test="${queryId > 0}"> | <a href="#" onclick="return openSave(true);"><spring:message code="queries.saveAs.label" text="Save as"/></a>
 | <a href="<c:url value="/proj/query/${empty existingSubscriptionId ? 'newSubscription' : 'editSubscription'}.spr?queryId=${queryId}${empty existingSubscriptionId ? '' : '&subscriptionId='}${existingSubscriptionId}"/>"><spring:message code="queries.subscription.label" text="Subscription"/></a></c:if>
 | <a href="#" onclick="window.location.href = '${contextPath}/proj/queries/export.spr?queryId=${queryId}&cbQl=' + encodeURIComponent(document.getElementById('queryForm').elements['cbQl'].value); return false;"><spring:message code="queries.export.label" text="Export"/></a>
</c:if>
</form>
<c:if test="${not empty aggregatefunctions}"><p class="subtext"><c:out value="${aggregatefunctions}"/></p></c:if>
<div class="queryResult"><jsp:include page="/queries/queryResult.jsp"/></div>
<h4><spring:message code="queries.predefined.label" text="Predefined queries"/></h4>
<ul><c:forEach items="${predefinedQueries}" var="predefined"><li><a href="<c:url value="/query/${predefined.id}"/>"><spring:message code="${predefined.name}" text="${predefined.name}"/></a></li></c:forEach></ul>
<c:if test="${not empty starredQueries}">
<h4><spring:message code="queries.starred.label" text="Starred queries"/></h4>
<ul><c:forEach items="${starredQueries}" var="starred"><li><a href="<c:url value="/proj/queries/editQuery.spr?queryId=${starred.id}"/>"><c:out value="${starred.name}"/></a></li></c:forEach></ul>
</c:if>
<p><a href="<c:url value="/proj/queries/picker.spr"/>"><spring:message code="queries.find.label" text="Find queries"/></a></p>
<script type="text/javascript">
function openSave(duplicate) {
	var cbQl = document.getElementById("queryForm").elements["cbQl"].value;
	window.location.href = "${contextPath}/proj/query/permission.spr?queryId=${queryId}&advanced=true&duplicate=" + duplicate + "&cbQl=" + encodeURIComponent(cbQl);
	return false;
}
</script>
</body>
</html>
