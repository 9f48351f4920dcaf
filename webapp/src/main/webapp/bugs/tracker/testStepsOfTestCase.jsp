<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestCaseEditorController.getTestSteps (GET /trackers/ajax/getTestSteps.spr?issue_id; rendered): the steps of a test
     case (steps); editable: the steps are edited through /testcase/edit.spr?task_id. --%>
<div class="testStepsOfTestCase" data-item-id="${item.id}">
<table class="displaytag testSteps">
<thead><tr><th>#</th><th><spring:message code="testmanagement.testStep.action" text="Action"/></th><th><spring:message code="testmanagement.testStep.expectedResult" text="Expected result"/></th><th><spring:message code="testmanagement.testStep.critical" text="Critical"/></th></tr></thead>
<tbody>
<c:forEach items="${steps}" var="step" varStatus="st"><tr><td>${st.count}</td><td><c:out value="${step.action}"/></td><td><c:out value="${step.expectedResult}"/></td><td>${step.critical ? '&#10003;' : ''}</td></tr></c:forEach>
<c:if test="${empty steps}"><tr><td colspan="4"><spring:message code="testmanagement.testSteps.none" text="No steps"/></td></tr></c:if>
</tbody>
</table>
<c:if test="${editable and editingEnabled}"><p><a href="<c:url value="/testcase/edit.spr?task_id=${item.id}"/>"><spring:message code="button.edit"/></a></p></c:if>
</div>
