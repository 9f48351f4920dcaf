<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.getTrackerStateTransitions (GET /proj/tracker/stateTransitions.spr) returns the relative view
     "adminTransitions.jsp", which the dispatcher resolves next to the request path, i.e. here.
     The tracker's workflow: its transitions, each edited on /proj/tracker/stateTransition.spr. --%>
<html>
<head><title><spring:message code="tracker.stateTransitions.label" text="State transitions"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}" description="${TrackerTypeName}"/>
<ui:globalMessages/>
<table class="displaytag">
<thead><tr><th><spring:message code="tracker.transition.name.label" text="Name"/></th><th><spring:message code="tracker.transition.from.label" text="From"/></th>
<th><spring:message code="tracker.transition.to.label" text="To"/></th><th><spring:message code="tracker.field.hidden.label" text="Hidden"/></th></tr></thead>
<tbody>
<c:forEach items="${transitions}" var="transition">
<tr><td><a href="<c:url value="/proj/tracker/stateTransition.spr"><c:param name="tracker_id" value="${tracker.id}"/><c:param name="transitionId" value="${transition.id}"/><c:param name="referrer" value="/proj/tracker/stateTransitions.spr?tracker_id=${tracker.id}"/></c:url>"><c:out value="${transition.name}"/></a></td>
<td><c:out value="${empty transition.fromStatus ? '--' : transition.fromStatusName}"/></td><td><c:out value="${transition.toStatusName}"/></td><td>${transition.hidden}</td></tr>
</c:forEach>
<c:if test="${empty transitions}"><tr><td colspan="4"><spring:message code="tracker.transitions.none" text="No transitions"/></td></tr></c:if>
</tbody>
</table>
<p><spring:message code="tracker.transition.statuses.label" text="Statuses"/>: <c:forEach items="${statusOptions}" var="status" varStatus="st"><spring:message code="tracker.choice.${status.name}.label" text="${status.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></p>
<p><a href="<c:url value="/proj/tracker/stateTransition.spr"><c:param name="tracker_id" value="${tracker.id}"/><c:param name="referrer" value="/proj/tracker/stateTransitions.spr?tracker_id=${tracker.id}"/></c:url>"><spring:message code="tracker.transition.new.label" text="New transition"/></a>
 | <a href="<c:url value="/proj/tracker/workflowGraph.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.workflow.graph.label" text="Workflow diagram"/></a>
 | <a href="<c:url value="/proj/tracker/configuration.spr?tracker_id=${tracker.id}"/>"><spring:message code="tracker.configuration.label" text="Configuration"/></a></p>
<c:if test="${not empty stateTransitionChart}"><div class="stateTransitionChart">${stateTransitionChart}</div></c:if>
</body>
</html>
