<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- CardboardConfigurationController (GET/POST /cardboard/configureCardboard.spr?task_id|tracker_id; urlParam names which):
     the cardboard's columns (columns: ids, names, minimum and maximum number of cards) and what a card shows (command
     CardboardConfigurationForm); back to cardboardUrl. --%>
<html>
<head><title><spring:message code="cardboard.configure.label" text="Cardboard settings"/>: <c:out value="${subject.name}"/></title></head>
<body>
<form:form modelAttribute="command" method="post">
<input type="hidden" name="${urlParam}" value="${subject.id}"/>
<form:errors path="*" cssClass="error" element="div"/>
<table class="displaytag">
<thead><tr><th><spring:message code="cardboard.column.label" text="Column"/></th><th><spring:message code="cardboard.column.min" text="Min."/></th><th><spring:message code="cardboard.column.max" text="Max."/></th></tr></thead>
<tbody>
<c:forEach items="${columns}" var="column" varStatus="st">
<tr><td><input type="hidden" name="ids" value="${column.id}"/><input type="text" name="names" value="<c:out value="${column.name}"/>"/></td>
<td><input type="text" name="minimum" size="4" value="${column.minimum}"/></td><td><input type="text" name="maximum" size="4" value="${column.maximum}"/></td></tr>
</c:forEach>
</tbody>
</table>
<p>
<label><form:checkbox path="displayUserPhoto"/> <spring:message code="cardboard.display.userPhoto" text="User photo"/></label>
<label><form:checkbox path="displayStoryPoint"/> <spring:message code="cardboard.display.storyPoint" text="Story points"/></label>
<label><form:checkbox path="displayPriority"/> <spring:message code="cardboard.display.priority" text="Priority"/></label>
<label><form:checkbox path="displayUserStory"/> <spring:message code="cardboard.display.userStory" text="User story"/></label>
<label><form:checkbox path="displayReleases"/> <spring:message code="cardboard.display.releases" text="Releases"/></label>
<label><form:checkbox path="displayAssignees"/> <spring:message code="cardboard.display.assignees" text="Assignees"/></label>
<c:if test="${isVersionCategory}"><label><form:checkbox path="recursive"/> <spring:message code="cardboard.recursive" text="Items of the sub-releases too"/></label></c:if>
</p>
<p><spring:message code="cardboard.cardNumber" text="Cards shown at most"/>: <form:input path="displayCardNumber" size="5"/></p>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<a href="<c:url value="${cardboardUrl}"/>"><spring:message code="button.cancel"/></a>
</form:form>
</body>
</html>
