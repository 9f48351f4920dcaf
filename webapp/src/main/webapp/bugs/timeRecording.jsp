<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- The form view of TimeRecordingController (old-style, /proj/tracker/timeRecording.spr?task_id; command
     TimeRecordingForm): work recorded on an item (subject: estimation, recording, personally; workLog: the entries so far):
     a new entry with its start date, spent time (spentMillis, e.g. 2h 30m), category (categories) and comment (details). --%>
<html>
<head><title><spring:message code="issue.time.recording.title" text="Time recording"/>: <c:out value="${subject.name}"/></title></head>
<body>
<p><a href="<c:url value="${subject.urlLink}"/>"><c:out value="${subject.keyAndId}"/></a> <c:out value="${subject.name}"/></p>
<p class="subtext"><spring:message code="issue.time.recording.summary" text="Estimated: {0}, recorded: {1}, by you: {2}" arguments="${estimation},${recording},${personally}"/></p>
<form:form modelAttribute="command" method="post">
<form:errors path="*" cssClass="error" element="div"/>
<input type="hidden" name="task_id" value="${subject.id}"/>
<c:if test="${not empty tracker_id}"><input type="hidden" name="tracker_id" value="${tracker_id}"/></c:if>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="tracker.field.Start Date.label" text="Start Date"/>:</td><td><form:input path="startDate" size="20"/> <span class="subtext"><c:out value="${user.dateFormatPattern}"/></span></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.field.Spent Hours.label" text="Spent Hours"/>:</td><td><form:input path="spentMillis" size="10"/></td></tr>
<c:if test="${not empty categories}"><tr><td><spring:message code="issue.time.recording.category" text="Category"/>:</td><td><select name="choiceFieldValues(2)"><c:forEach items="${categories}" var="option"><option value="<c:out value="${option.value}"/>"><c:out value="${option.label}"/></option></c:forEach></select></td></tr></c:if>
<tr><td><spring:message code="comment.label" text="Comment"/>:</td><td><form:textarea path="details" rows="3" cols="60"/></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
<c:if test="${not empty workLog}">
<table class="displaytag"><tbody>
<c:forEach items="${workLog}" var="entry"><tr><td><c:out value="${entry.submitter.name}"/></td><td><c:out value="${entry.startDate}"/></td><td><c:out value="${entry.name}"/></td></tr></c:forEach>
</tbody></table>
</c:if>
</body>
</html>
