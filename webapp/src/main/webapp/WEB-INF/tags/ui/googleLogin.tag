<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form class="googleLogin" method="post" action="<c:url value="/signin/google"/>">
<button type="submit"><spring:message code="tags.googleLogin"/></button>
</form>
