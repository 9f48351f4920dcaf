<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- VersionStatsController.displayBurndownConfigurationPage (GET /bugs/tracker/versionStats/burndown/configuration.spr):
     what the release's burndown chart shows (dataSource: numberOfItems, storyPoints, both; showBurnDown, showVelocity,
     showNew, showIdealLine, applyProjectCalendar), saved to submitUrl. --%>
<html>
<head><title><spring:message code="cmdb.version.burndown.configuration" text="Burndown chart"/></title></head>
<body>
<form action="${submitUrl}" method="post">
<p><label><input type="radio" name="dataSource" value="numberOfItems" <c:if test="${numberOfItemsDataSourceEnabled}">checked="checked"</c:if>/> <spring:message code="cmdb.version.burndown.items" text="Number of items"/></label>
<label><input type="radio" name="dataSource" value="storyPoints" <c:if test="${storyPointsDataSourceEnabled}">checked="checked"</c:if>/> <spring:message code="cmdb.version.burndown.storyPoints" text="Story points"/></label>
<label><input type="radio" name="dataSource" value="both" <c:if test="${bothDataSourcesEnabled}">checked="checked"</c:if>/> <spring:message code="cmdb.version.burndown.both" text="Both"/></label></p>
<p><c:forEach items="${['showBurnDown','showVelocity','showNew','showIdealLine','applyProjectCalendar']}" var="option">
<c:set var="enabledKey" value="is${option.substring(0,1).toUpperCase()}${option.substring(1)}Enabled"/>
<label><input type="checkbox" name="${option}" value="true" <c:if test="${requestScope[enabledKey]}">checked="checked"</c:if>/> <spring:message code="cmdb.version.burndown.${option}" text="${option}"/></label><br/>
</c:forEach></p>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
</body>
</html>
