<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CreateUpdateTrackerItemController.showBaselines (GET /proj/tracker/baselines.spr?tracker_id[&baseline_id]): the
     tracker's baselines, the head first; baselineId is the one shown now. --%>
<div class="trackerBaselines">
<ul>
<c:forEach items="${baselines}" var="baseline">
<c:choose>
<c:when test="${empty baseline.baseline}"><li class="${empty baselineId ? 'selected' : ''}"><a href="<c:url value="${tracker.urlLink}"/>"><c:out value="${baseline.name}"/></a></li></c:when>
<c:otherwise><li class="${baseline.baseline.id == baselineId ? 'selected' : ''}"><a href="<c:url value="${tracker.urlLink}?revision=${baseline.baseline.id}"/>"><c:out value="${baseline.baseline.name}"/></a>
 <span class="subtext"><c:out value="${baseline.baseline.createdBy}"/> <c:out value="${baseline.baseline.createdAt}"/></span></li></c:otherwise>
</c:choose>
</c:forEach>
</ul>
</div>
