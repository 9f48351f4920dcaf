<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TraceabilityController.configuration (GET /traceabilityBrowser/configuration.spr): the user's traceability browser
     settings, saved to submitUrl (POST /traceabilityBrowser/saveUserSettings.spr: showHiddenTrackers, showSuggestions,
     excludedTrackerTypeIds: ids separated by commas, referer). --%>
<html>
<head><title><spring:message code="tracker.traceability.browser.configuration" text="Settings"/></title></head>
<body>
<form action="${submitUrl}" method="post" onsubmit="var ids = []; this.querySelectorAll('input[data-type]:checked').forEach(function(b) { ids.push(b.value); }); this.elements['excludedTrackerTypeIds'].value = ids.join(','); return true;">
<input type="hidden" name="referer" value="<c:out value="${referer}"/>"/>
<input type="hidden" name="excludedTrackerTypeIds" value=""/>
<input type="hidden" name="showHiddenTrackers" value="false"/><input type="hidden" name="showSuggestions" value="false"/>
<p><label><input type="checkbox" name="showHiddenTrackers" value="true" <c:if test="${showHiddenTrackers}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.showHiddenTrackers" text="Show hidden trackers"/></label><br/>
<label><input type="checkbox" name="showSuggestions" value="true" <c:if test="${showSuggestions}">checked="checked"</c:if>/> <spring:message code="tracker.traceability.browser.showSuggestions" text="Show suggestions"/></label></p>
<p><spring:message code="tracker.traceability.browser.excludedTypes" text="Tracker types left out"/>:<br/>
<c:forEach items="${availableTrackerTypes}" var="type"><label><input type="checkbox" data-type="true" value="${type.id}" <c:if test="${excludedTrackerTypeIds.contains(type.id.toString())}">checked="checked"</c:if>/> <spring:message code="tracker.type.${type.name}" text="${type.name}"/></label> </c:forEach></p>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
</body>
</html>
