<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- QueriesController.showReportFinder (GET /proj/queries/picker.spr): finds saved queries; the table (queries) is
     /queries/pickerTab.jsp, filtered and paged through /proj/queries/pickerTable.spr. --%>
<html>
<head><title><spring:message code="queries.find.label" text="Find queries"/></title><meta name="module" content="queries"/></head>
<body>
<form id="pickerForm" onsubmit="return loadPicker(1);">
<input type="text" name="filter" size="40"/>
<input type="submit" class="button" value="<spring:message code="button.search"/>"/>
</form>
<div id="pickerTable"><jsp:include page="/queries/pickerTab.jsp"/></div>
<script type="text/javascript">
function loadPicker(page) {
	var body = new URLSearchParams();
	body.append("page", page);
	body.append("filter", document.getElementById("pickerForm").elements["filter"].value);
	body.append("sort", "${sort}"); body.append("dir", "${dir}");
	body.append("reportMode", "${reportSelectorMode == true}");
	body.append("optionIds", "<spring:escapeBody javaScriptEscape="true">${optionIds}</spring:escapeBody>");
	fetch("<c:url value="/proj/queries/pickerTable.spr"/>", {method: "POST", credentials: "same-origin", body: body})
		.then(function(response) { return response.text(); })
		.then(function(html) { document.getElementById("pickerTable").innerHTML = html; });
	return false;
}
</script>
</body>
</html>
