<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A reviewer opens the finished review again (CompleteReviewController, GET/POST /proj/review/reopenReviewForUser.spr):
     review, user, command (CompleteReviewForm). --%>
<html>
<head><title><spring:message code="review.reopen.label" text="Reopen my review"/></title></head>
<body>
<h1><spring:message code="review.reopen.label" text="Reopen my review"/>: <c:out value="${review.name}"/></h1>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post" action="${pageContext.request.contextPath}/proj/review/reopenReviewForUser.spr">
	<form:errors path="*" cssClass="error" element="div"/>
	<form:hidden path="reviewId"/>
	<p><spring:message code="document.comment.label"/>: <form:textarea path="comment" rows="3" cols="60"/></p>
	<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form:form>
</body>
</html>
