<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The changes of the configuration of trackers (TrackerHistoryAuditTrailPlugin renders it): project, data (tracker ->
     its audit data: the changes with their time, author and what changed). --%>
<div class="trackerConfigurationHistory">
	<c:forEach items="${data}" var="entry">
		<h4><c:out value="${entry.key.name}"/></h4>
		<div><c:out value="${entry.value}"/></div>
	</c:forEach>
	<c:if test="${empty data}"><p><spring:message code="table.nothing.found"/></p></c:if>
</div>
