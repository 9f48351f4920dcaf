<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- How the baseline comparison is ordered (BaselineTreeController, GET /baselines/ajax/viewBaselineCompareConfig.spr,
     saved by POST /baselines/ajax/applyBaselineCompareConfig.spr): command (BaselineCompareSettingsForm), projectId,
     orderSelectItems, baseline1, baseline2. --%>
<form method="post" action="<c:url value="/baselines/ajax/applyBaselineCompareConfig.spr"/>">
	<input type="hidden" name="projectId" value="${projectId}"/>
	<input type="hidden" name="baseline1" value="${baseline1}"/>
	<input type="hidden" name="baseline2" value="${baseline2}"/>
	<c:forEach items="${orderSelectItems}" var="items" varStatus="st">
		<p><select name="order"><c:forEach items="${items}" var="item"><option value="${item}">${item}</option></c:forEach></select></p>
	</c:forEach>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
