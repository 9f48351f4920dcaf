<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The items of a review (ReviewController renders it for /ajax/review/review.spr): review, reviewItems (each: reviewItem
     = the reviewed item, childItems), firstItem, lastItem, newVersions, deletedNewVersions, itemsUpdatedAfterLastVersion,
     referenceDataByItem, diffsPerItem, mergeItemPairs, testStepsPerItem, decorated, canEdit, isModerator, isReviewer,
     canViewCommentsAttachments, canAddCommentsAttachments, command. --%>
<table class="displaytag reviewItems" id="reviewItems-${review.id}">
	<thead><tr><th><spring:message code="issue.id.label" text="ID"/></th><th><spring:message code="issue.summary.label" text="Summary"/></th><th><spring:message code="issue.status.label" text="Status"/></th></tr></thead>
	<jsp:include page="/reviews/includes/reviewItemRows.jsp"/>
</table>
