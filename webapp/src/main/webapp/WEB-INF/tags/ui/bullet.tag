<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="valign" type="java.lang.String" %>
<%@ attribute name="icon" type="java.lang.String" %>
<%@ attribute name="tr" type="java.lang.String" %>
<%@ attribute name="body" type="java.lang.String" %>
<c:set var="bulletCells"><td class="bullet" valign="${empty valign ? 'top' : valign}"><c:if test="${not empty icon}"><img src="<c:url value="${icon}"/>" alt=""/></c:if></td><td>${body}<jsp:doBody/></td></c:set>
<c:choose>
<c:when test="${tr == 'true'}"><tr>${bulletCells}</tr></c:when>
<c:otherwise><table class="bullet"><tr>${bulletCells}</tr></table></c:otherwise>
</c:choose>
