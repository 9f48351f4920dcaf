<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestCaseController.testCaseReportedBugs (GET /ajax/testCaseReportedBugs.spr?testCaseId[&fromMonths][&allRelatedBugs]):
     the bugs reported while running a test case (reportedBugs), since fromDateFormatted. --%>
<div class="reportedBugs">
<c:if test="${not empty fromDateFormatted}"><p class="subtext"><spring:message code="testmanagement.reportedBugs.since" text="Since"/> <c:out value="${fromDateFormatted}"/></p></c:if>
<ul>
<c:forEach items="${reportedBugs}" var="bug"><li><a href="<c:url value="${bug.urlLink}"/>"><c:out value="${bug.keyAndId}"/></a> <c:out value="${bug.name}"/> <span class="subtext"><c:out value="${bug.status.name}"/></span></li></c:forEach>
<c:if test="${empty reportedBugs}"><li class="subtext"><spring:message code="testmanagement.reportedBugs.none" text="No reported bugs"/></li></c:if>
</ul>
</div>
