<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestRunnerController.selectParameter (GET /testset/testRunner/selectParameter.spr?task_id): the parameter sets of a
     parameterised test case (TestParameters: rows of name -> value): the used ones and the unused or skipped ones;
     choosing a row runs the test case with it (selectedParametersHash: TestParameters.getParametersHash of the row). --%>
<html>
<head><title><spring:message code="testing.parameters.select.title" text="Choose the parameters"/></title></head>
<body>
<c:forEach items="${[usedParameters, unusedOrSkipped]}" var="group" varStatus="gs">
<h4><spring:message code="${gs.first ? 'testing.parameters.used' : 'testing.parameters.unused'}" text="${gs.first ? 'Run' : 'Not run yet'}"/></h4>
<table class="displaytag">
<thead><tr><c:forEach items="${group.parameterNames}" var="name"><th><c:out value="${name}"/></th></c:forEach><th></th></tr></thead>
<tbody>
<c:forEach items="${group}" var="row">
<% java.util.Map<String, ?> row = (java.util.Map<String, ?>) pageContext.getAttribute("row"); pageContext.setAttribute("rowHash", TestParameters.getParametersHash(row)); %>
<tr><c:forEach items="${group.parameterNames}" var="name"><td><c:out value="${row[name]}"/></td></c:forEach>
<td><a href="<c:url value="/testset/testRunner.spr"><c:param name="task_id" value="${command.task_id}"/><c:param name="selectedParametersHash" value="${rowHash}"/></c:url>"><spring:message code="testrunner.run.label" text="Run"/></a></td></tr>
</c:forEach>
</tbody>
</table>
</c:forEach>
</body>
</html>
