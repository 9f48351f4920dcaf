<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- RiskMatrixDiagramController.showRiskMatrix (GET /proj/tracker/riskmatrix.spr?tracker_id): the risk matrix of the
     tracker's items, once based on the requirements and once on the risks (wiki markup of the risk matrix plugin,
     rendered here); another risk tracker is chosen through refreshUrl; Word and Excel exports. --%>
<html>
<head><title><spring:message code="tracker.riskMatrix.label" text="Risk matrix"/>: <c:out value="${currentTracker.name}"/></title></head>
<body>
<ui:title header="${currentTracker.name}"/>
<form id="riskMatrixForm" onsubmit="return refreshRiskMatrix();">
<spring:message code="tracker.riskMatrix.riskTracker.label" text="Risk tracker"/>:
<select name="risk_tracker_id"><option value="all"><spring:message code="tracker.riskMatrix.allTrackers" text="All"/></option>
<c:forEach items="${riskTrackers}" var="tracker"><option value="${tracker.id}"><c:out value="${tracker.name}"/></option></c:forEach></select>
<select name="based_on"><option value="requirement"><spring:message code="tracker.type.Requirement.plural"/></option><option value="risk"><spring:message code="tracker.type.Risk.plural" text="Risks"/></option></select>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
<a href="${exportWordUrl}?tracker_id=${trackerId}&risk_tracker=all"><img src="${exportWordImgUrl}" alt="Word"/></a>
<a href="${exportExcelUrl}?tracker_id=${trackerId}&risk_tracker=all"><img src="${exportExcelImgUrl}" alt="Excel"/></a>
</form>
<div id="riskMatrix">
<h4><spring:message code="tracker.type.Requirement.plural"/></h4>
<tag:transformText value="${riskMatrixWikiMarkupReq}" format="W" owner="${currentTracker}"/>
<h4><spring:message code="tracker.type.Risk.plural" text="Risks"/></h4>
<tag:transformText value="${riskMatrixWikiMarkupRisk}" format="W" owner="${currentTracker}"/>
</div>
<script type="text/javascript">
function refreshRiskMatrix() {
	var form = document.getElementById("riskMatrixForm");
	var query = "?tracker_id=${trackerId}&risk_tracker_id=" + encodeURIComponent(form.elements["risk_tracker_id"].value) + "&based_on=" + form.elements["based_on"].value;
	fetch("${refreshUrl}" + query, {credentials: "same-origin", headers: {"Accept": "application/json"}})
		.then(function(response) { return response.json(); })
		.then(function(html) { document.getElementById("riskMatrix").innerHTML = html; });
	return false;
}
</script>
</body>
</html>
