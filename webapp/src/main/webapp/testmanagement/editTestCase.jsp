<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TestCaseEditorController (GET/POST /testcase/edit.spr; the editor of test case trackers): a test case (command
     TestCaseEditorCommand) with its steps (steps), posted as parallel lists actions, expectedResults, critical and
     stepIds (one entry per step; the new rows get their names only when filled). --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><c:out value="${form.tracker.name}"/>: <c:out value="${empty form.trackerItem.id ? transitionName : form.trackerItem.name}"/></title></head>
<body>
<ui:title header="${form.tracker.name}" description="${transitionName}"/>
<ui:globalMessages/>
<form id="testCaseForm" action="<c:url value="${not empty action ? action : '/testcase/edit.spr'}"/>" method="post" onsubmit="return nameNewSteps();">
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<h4><spring:message code="testmanagement.testSteps.label" text="Test steps"/></h4>
<table class="displaytag testSteps" id="testStepsTable">
<thead><tr><th>#</th><th><spring:message code="testmanagement.testStep.action" text="Action"/></th><th><spring:message code="testmanagement.testStep.expectedResult" text="Expected result"/></th><th><spring:message code="testmanagement.testStep.critical" text="Critical"/></th></tr></thead>
<tbody>
<c:forEach items="${steps}" var="step" varStatus="st">
<tr><td>${st.count}<input type="hidden" name="stepIds" value="<c:out value="${step.id}"/>"/></td>
<td><textarea name="actions" rows="2" cols="40"><c:out value="${step.action}"/></textarea></td>
<td><textarea name="expectedResults" rows="2" cols="40"><c:out value="${step.expectedResult}"/></textarea></td>
<td><select name="critical"><option value="false"></option><option value="true" <c:if test="${step.critical}">selected="selected"</c:if>>&#10003;</option></select></td></tr>
</c:forEach>
<c:forEach begin="1" end="3" var="n">
<tr class="newStep"><td>+<input type="hidden" data-name="stepIds" value=""/></td>
<td><textarea data-name="actions" rows="2" cols="40"></textarea></td>
<td><textarea data-name="expectedResults" rows="2" cols="40"></textarea></td>
<td><select data-name="critical"><option value="false"></option><option value="true">&#10003;</option></select></td></tr>
</c:forEach>
</tbody>
</table>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
<script type="text/javascript">
function nameNewSteps() {
	document.querySelectorAll("#testStepsTable tr.newStep").forEach(function(row) {
		var filled = row.querySelector("textarea[data-name=actions]").value.trim() || row.querySelector("textarea[data-name=expectedResults]").value.trim();
		row.querySelectorAll("[data-name]").forEach(function(input) { if (filled) { input.name = input.getAttribute("data-name"); } });
	});
	return true;
}
</script>
</body>
</html>
