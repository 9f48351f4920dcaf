<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerBranchingController.showCreateBranchForm / createBranch (/branching/createBranch.spr?trackerId): a branch of a
     tracker (command TrackerBranchingCommand: branchName, branchKeyPostfix, description, baselineId from baselines,
     inheritance from inheritanceOptions, branchColor); errors: the name is missing or taken. --%>
<html>
<head><title><spring:message code="tracker.branching.create.title" text="New branch"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<c:if test="${not hasBranchLicense}"><p class="warning"><spring:message code="tracker.branching.license.disabled" text="Branching is not licensed."/></p></c:if>
<ui:showSpringErrors errors="${errors}"/>
<form:form modelAttribute="command" action="${pageContext.request.contextPath}/branching/createBranch.spr" method="post">
<form:hidden path="trackerId"/>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="tracker.branching.name.label" text="Name"/>:</td><td><form:input path="branchName" size="40"/></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.branching.keyPostfix.label" text="Key postfix"/>:</td><td><form:input path="branchKeyPostfix" size="10"/></td></tr>
<tr><td><spring:message code="tracker.description.label"/>:</td><td><form:textarea path="description" rows="3" cols="60"/></td></tr>
<c:if test="${not empty baselines}"><tr><td><spring:message code="tracker.baseline.label" text="Baseline"/>:</td><td><form:select path="baselineId"><form:option value=""><spring:message code="document.baselines.head.label" text="Head"/></form:option><c:forEach items="${baselines}" var="b"><form:option value="${b.id}"><c:out value="${b.name}"/></form:option></c:forEach></form:select></td></tr></c:if>
<tr><td><spring:message code="tracker.branching.inheritance.label" text="Permissions"/>:</td><td><form:select path="inheritance"><c:forEach items="${inheritanceOptions}" var="option"><form:option value="${option}"><spring:message code="tracker.branching.inheritance.${option}" text="${option}"/></form:option></c:forEach></form:select></td></tr>
<tr><td><spring:message code="tracker.color.label" text="Color"/>:</td><td><form:input path="branchColor" size="10"/></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
