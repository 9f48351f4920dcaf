<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The progress of a review in the review list (ReviewControllerSupport.getReviewProgressBarPerItem renders it for each
     review): stats (the votes of all reviewers: total, accepted, rejected, reviewed, notReviewed, comments), completedByCurrentUser. --%>
<span class="reviewProgress"><c:out value="${stats.reviewed}"/> / <c:out value="${stats.total}"/><c:if test="${completedByCurrentUser}"> &#10003;</c:if></span>
