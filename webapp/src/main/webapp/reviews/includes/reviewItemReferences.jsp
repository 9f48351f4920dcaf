<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The references of a reviewed item (ReviewController.getReviewItemReferences renders it): referenceData (the item's
     references), previousBaselineId, baselineId, newVersions, deletedNewVersions, newVersionsBeforeRestart, decorated,
     isReview. --%>
<ul class="reviewItemReferences">
	<c:forEach items="${referenceData}" var="reference"><li><c:out value="${reference}"/></li></c:forEach>
</ul>
