<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Included by /bugs/tracker/admin.jsp: the tracker's escalation rules (TrackerController.showTrackerEscalationRules),
     saved as JSON to trackerEscalationURL. units, anchors and statuses name what a rule may use. --%>
<p>
<spring:message code="tracker.escalation.units.label" text="Units"/>: <c:forEach items="${units}" var="unit" varStatus="st"><c:out value="${unit.name}"/><c:if test="${not st.last}">, </c:if></c:forEach><br/>
<spring:message code="tracker.escalation.anchors.label" text="Anchors"/>: <c:forEach items="${anchors}" var="anchor" varStatus="st"><c:out value="${anchor.key}"/> = <c:out value="${anchor.value}"/><c:if test="${not st.last}">, </c:if></c:forEach><br/>
<spring:message code="tracker.escalation.calendars.label" text="Work time calendars"/>: <a href="${systemCalendarURL}"><spring:message code="sysadmin.calendar.label" text="System"/></a>, <a href="${projectCalendarURL}"><spring:message code="project.label" text="Project"/></a>
</p>
<c:set var="jsonEditorId" value="escalation" scope="request"/>
<c:set var="jsonEditorUrl" value="${trackerEscalationURL}" scope="request"/>
<c:set var="jsonEditorValue" value="${escalationsJSON}" scope="request"/>
<c:set var="jsonEditorReadOnly" value="${not canAdminTracker}" scope="request"/>
<jsp:include page="/bugs/includes/jsonEditor.jsp"/>
