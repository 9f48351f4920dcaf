<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerItemDetailsTabController.getItemHistory (GET /itemdetails/itemHistory.spr?itemId) and the item diff of
     TrackerController.getItemDiff (rendered): the item's history tab. --%>
<div class="itemHistoryTab">
<jsp:include page="/bugs/itemHistoryTable.jsp"/>
<c:if test="${showAllHistoryButton}"><p><a href="?itemId=${param.itemId}&allhistory=true"><spring:message code="issue.history.showAll.label" text="Show all ({0})" arguments="${historyFullCount}"/></a></p></c:if>
<c:if test="${not empty trackerItemStateHistoryPlugin}"><div class="stateHistory">${trackerItemStateHistoryPlugin}</div></c:if>
</div>
