<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerBranchingController.showCreateMultiTrackerBranchForm / createMultiTrackerBranch
     (/branching/createMultiTrackerBranch.spr): branches of several trackers at once (command MultiTrackerBranchingCommand:
     trackerIds, branchName, ...; projectIdList: the projects); errors: a missing name or no tracker. --%>
<html>
<head><title><spring:message code="tracker.branching.createMulti.title" text="New branches"/></title></head>
<body>
<c:if test="${not hasBranchLicense}"><p class="warning"><spring:message code="tracker.branching.license.disabled" text="Branching is not licensed."/></p></c:if>
<ui:showSpringErrors errors="${errors}"/>
<form:form modelAttribute="command" action="${pageContext.request.contextPath}/branching/createMultiTrackerBranch.spr" method="post">
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="tracker.branching.trackers.label" text="Trackers (ids)"/>:</td><td><input type="text" name="trackerIds" size="40" value="<c:forEach items="${command.trackerIds}" var="id" varStatus="st">${id}<c:if test="${not st.last}">,</c:if></c:forEach>"/></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.branching.name.label" text="Name"/>:</td><td><form:input path="branchName" size="40"/></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.branching.keyPostfix.label" text="Key postfix"/>:</td><td><form:input path="branchKeyPostfix" size="10"/></td></tr>
<tr><td><spring:message code="tracker.description.label"/>:</td><td><form:textarea path="description" rows="3" cols="60"/></td></tr>
<tr><td><spring:message code="tracker.branching.inheritance.label" text="Permissions"/>:</td><td><form:select path="inheritance"><c:forEach items="${inheritanceOptions}" var="option"><form:option value="${option}"><spring:message code="tracker.branching.inheritance.${option}" text="${option}"/></form:option></c:forEach></form:select></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
