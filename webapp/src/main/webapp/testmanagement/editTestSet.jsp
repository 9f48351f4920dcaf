<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TestSetEditorController (GET/POST /testset/edit.spr; the editor of test set trackers): a test set (command
     TestSetEditorCommand) and its test cases in order (testCases; posted as testCaseIdsInOrder). More test cases are
     added by id, and listed by /ajax/testset/testCasesListForTestSet (/testmanagement/testSetsTestCases.jsp). --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><c:out value="${form.tracker.name}"/>: <c:out value="${empty form.trackerItem.id ? transitionName : form.trackerItem.name}"/></title></head>
<body>
<ui:title header="${form.tracker.name}" description="${transitionName}"/>
<ui:globalMessages/>
<form action="<c:url value="${not empty action ? action : '/testset/edit.spr'}"/>" method="post">
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<h4><spring:message code="tracker.type.Testcase.plural"/></h4>
<ul class="testSetTestCases">
<c:forEach items="${testCases}" var="testCase"><li><label><input type="checkbox" name="testCaseIdsInOrder" value="${testCase.id}" checked="checked"/> <c:out value="${testCase.keyAndId}"/> <c:out value="${testCase.name}"/></label></li></c:forEach>
</ul>
<p><spring:message code="testmanagement.testSet.addTestCases" text="Add test cases (ids)"/>: <input type="text" id="newTestCaseIds" size="30" onchange="addTestCaseIds(this)"/>
<c:if test="${not empty testPlanTracker}"><span class="subtext"><a href="<c:url value="${testPlanTracker.urlLink}"/>" target="_blank"><c:out value="${testPlanTracker.name}"/></a></span></c:if></p>
<c:if test="${not empty allowDuplicatesField}"><input type="hidden" name="allowDuplicates" value="${allowDuplicates}"/></c:if>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
<script type="text/javascript">
function addTestCaseIds(input) {
	var list = document.querySelector("ul.testSetTestCases");
	input.value.split(/[ ,]+/).filter(function(id) { return /^\d+$/.test(id); }).forEach(function(id) {
		var li = document.createElement("li");
		li.innerHTML = '<label><input type="checkbox" name="testCaseIdsInOrder" value="' + id + '" checked="checked"/> #' + id + '</label>';
		list.appendChild(li);
	});
	input.value = "";
}
</script>
</body>
</html>
