<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- TrackerHomePageController.displayConfiguration / saveConfiguration (/trackers/trackerHomePageConfiguration.spr):
     the project's tracker home page settings (command: TrackerHomePageConfigurationCommand). --%>
<html>
<head><title><spring:message code="tracker.homePage.configuration.title" text="Tracker home page settings"/></title></head>
<body>
<c:if test="${not empty errorMessage}"><div class="error"><c:out value="${errorMessage}"/></div></c:if>
<form:form modelAttribute="command" action="${pageContext.request.contextPath}/trackers/trackerHomePageConfiguration.spr" method="post">
<input type="hidden" name="proj_id" value="${projectId}"/>
<label><form:checkbox path="showHiddenTrackers"/> <spring:message code="tracker.homePage.showHiddenTrackers.label" text="Show hidden trackers"/></label>
<br/><input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
