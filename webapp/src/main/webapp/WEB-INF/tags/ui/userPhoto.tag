<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="userId" type="java.lang.String" %>
<%@ attribute name="userName" type="java.lang.String" %>
<%@ attribute name="url" type="java.lang.String" %>
<%@ attribute name="large" type="java.lang.String" %>
<%@ attribute name="placeholderGeneration" type="java.lang.String" %>
<c:set var="photoUrl"><c:choose><c:when test="${not empty url}">${url}</c:when><c:otherwise>/user/photo/${userId}${large == 'true' ? '/large' : ''}</c:otherwise></c:choose></c:set>
<img class="userPhoto${large == 'true' ? ' large' : ''}" src="<c:url value="${photoUrl}"/>" alt="${fn:escapeXml(userName)}" title="${fn:escapeXml(userName)}"/><jsp:doBody/>
