<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.getDiff (GET /proj/tracker/compareBaselines.spr?tracker_id&revision1&revision2): the paragraphs
     of the tracker that differ between two baselines (viewDiff), rendered by paragraphDiffDecorator. --%>
<html>
<head><title><spring:message code="tracker.baseline.compare.label" text="Compare baselines"/></title></head>
<body>
<c:choose>
<c:when test="${empty viewDiff}"><p class="information"><spring:message code="baseline.diff.none" text="No differences."/></p></c:when>
<c:otherwise>
<ui:title header="${viewDiff.tracker.name}" description="${viewDiff.first.name} - ${viewDiff.second.name}"/>
<display:table name="${viewDiff.diffs}" id="diff" decorator="paragraphDiffDecorator" class="displaytag" requestURI="" defaultsort="0">
	<display:column title="${viewDiff.first.name}" property="oldParagraph"/>
	<display:column title="" property="action"/>
	<display:column title="${viewDiff.second.name}" property="newParagraph"/>
</display:table>
</c:otherwise>
</c:choose>
</body>
</html>
