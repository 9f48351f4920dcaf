<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="navigationtaglib" prefix="navigation" %>
<%-- The user menu's History (Struts /history.do, a forward to this page, in a window of its own): the pages the user
     visited last (the history tag's list: NavigationHistoryDao, newest first, with their entities), each a link. --%>
<navigation:history command="list" var="history"/>
<html>
<head><title><spring:message code="user.history.label"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="user.history.label"/></h1>
<ul id="history">
	<c:forEach items="${history}" var="entry">
		<c:if test="${not empty entry.dto}"><li><a href="<c:url value="${entry.dto.urlLink}"/>"><c:out value="${entry.dto.shortDescription}"/></a></li></c:if>
	</c:forEach>
</ul>
</body>
</html>
