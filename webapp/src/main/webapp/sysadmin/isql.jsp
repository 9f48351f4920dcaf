<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- IsqlController (/sysadmin/isql.spr): iSqlForm (command, numberOfRuns), resultSet (rows: columnName, columnCss, value),
     updatedRows, performanceResults (PerformanceDto: query, min, max, avg, runs); "performanceTest" runs the test --%>
<html>
<head><title><spring:message code="sysadmin.isql.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.isql.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form:form modelAttribute="iSqlForm" method="post" action="${pageContext.request.contextPath}/sysadmin/isql.spr">
	<p><form:textarea path="command" rows="8" cols="100" cssStyle="font-family: monospace;"/></p>
	<form:errors path="command" element="div" cssClass="errors"/>
	<p>
		<input type="submit" value="<spring:message code="sysadmin.isql.execute.label"/>"/>
		<spring:message code="sysadmin.isql.numberOfRuns.label"/>: <form:input path="numberOfRuns" size="4"/>
		<input type="submit" name="performanceTest" value="<spring:message code="sysadmin.isql.performanceTest.label"/>"/>
	</p>
</form:form>
<c:if test="${not empty updatedRows}"><p><spring:message code="sysadmin.isql.updatedRows" arguments="${updatedRows}"/></p></c:if>
<c:if test="${not empty resultSet}">
	<table class="displaytag" id="resultSet">
		<thead><tr><c:forEach items="${resultSet[0].columnName}" var="column"><th><c:out value="${column}"/></th></c:forEach></tr></thead>
		<c:forEach items="${resultSet}" var="row">
			<tr><c:forEach items="${row.value}" var="value" varStatus="st"><td class="${row.columnCss[st.index]}"><c:out value="${value}"/></td></c:forEach></tr>
		</c:forEach>
	</table>
	<p><spring:message code="sysadmin.isql.rows" arguments="${fn:length(resultSet)}"/></p>
</c:if>
<c:if test="${not empty performanceResults}">
	<table class="displaytag" id="performanceResults">
		<thead><tr><th></th><th>min</th><th>max</th><th>avg</th><th><spring:message code="sysadmin.isql.runs.label"/></th></tr></thead>
		<c:forEach items="${performanceResults}" var="result">
			<tr><td><c:out value="${result.query}"/></td><td>${result.min}</td><td>${result.max}</td><td>${result.avg}</td><td><c:forEach items="${result.runs}" var="run" varStatus="st"><c:if test="${not st.first}">, </c:if>${run}</c:forEach></td></tr>
		</c:forEach>
	</table>
</c:if>
</body>
</html>
