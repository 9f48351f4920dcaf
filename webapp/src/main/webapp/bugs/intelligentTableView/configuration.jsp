<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- IntelligentTableViewController.showConfiguration (GET /intelligentTableView/showConfiguration.spr): how a report's
     items are shown with their traced items (existing: the configuration JSON of the report); the trackers and
     tracker types the levels may name (trackerEntities, trackerTypeEntities), the columns (layoutList). Saved to
     /intelligentTableView/saveConfiguration.spr (reportId, configuration). --%>
<html>
<head><title><spring:message code="intelligentTableView.configuration.title" text="Intelligent table view"/>: <c:out value="${trackerName}"/></title></head>
<body>
<p><img src="${trackerIcon}" alt=""/> <c:out value="${trackerName}"/></p>
<table class="propertyTable">
<tr><td><spring:message code="intelligentTableView.trackers.label" text="Trackers"/>:</td><td><c:forEach items="${trackerEntities}" var="entity" varStatus="st">${entity.id}: <c:out value="${entity.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></td></tr>
<tr><td><spring:message code="intelligentTableView.trackerTypes.label" text="Tracker types"/>:</td><td><c:forEach items="${trackerTypeEntities}" var="entity" varStatus="st">${entity.id}: <c:out value="${entity.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></td></tr>
<tr><td><spring:message code="intelligentTableView.columns.label" text="Columns"/>:</td><td><c:forEach items="${layoutList}" var="field" varStatus="st"><c:out value="${field.label}"/><c:if test="${not st.last}">, </c:if></c:forEach></td></tr>
</table>
<form id="intelligentTableViewForm" onsubmit="return saveConfiguration();">
<textarea name="configuration" rows="12" cols="100"><c:out value="${existing}"/></textarea><br/>
<c:if test="${not empty reportId}"><input type="submit" class="button" value="<spring:message code="button.save"/>"/></c:if>
<span id="intelligentTableViewResult"></span>
</form>
<script type="text/javascript">
function saveConfiguration() {
	var body = new URLSearchParams();
	body.append("reportId", "${reportId}");
	body.append("configuration", document.getElementById("intelligentTableViewForm").elements["configuration"].value);
	fetch("${contextPath}/intelligentTableView/saveConfiguration.spr", {method: "POST", credentials: "same-origin", body: body})
		.then(function(response) { return response.text(); })
		.then(function(text) { document.getElementById("intelligentTableViewResult").textContent = text; });
	return false;
}
</script>
</body>
</html>
