<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerItemController.getTrackerItemChildrenSelector: the item has no children to choose from. --%>
<p class="subtext"><spring:message code="issue.children.none" text="No children"/></p>
