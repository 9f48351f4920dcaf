<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<form class="facebookLogin ${cssClass}" style="${cssStyle}" method="post" action="<c:url value="/signin/facebook"/>">
<button type="submit"><spring:message code="tags.facebookLogin"/></button>
</form>
