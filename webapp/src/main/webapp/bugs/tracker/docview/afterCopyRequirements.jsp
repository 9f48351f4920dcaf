<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- DocumentViewLinkingController.linkRequirements: the copy is done (requirement: the item to reload), or nothing was found
     (noItemsFound); notLinked: what could not be linked. --%>
<html>
<head><title><spring:message code="tracker.library.copy.title" text="Copy from a library"/></title></head>
<body>
<c:if test="${noItemsFound}"><p class="warning"><spring:message code="tracker.library.copy.none" text="No items were chosen."/></p></c:if>
<c:if test="${not empty notLinked}"><p class="warning"><spring:message code="testmanagement.linkTestCases.notLinked" text="Not linked"/>: <c:forEach items="${notLinked}" var="item" varStatus="st"><c:out value="${item.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></p></c:if>
<c:if test="${not noItemsFound}"><script type="text/javascript">if (window.parent !== window) { window.parent.location.reload(); }</script></c:if>
</body>
</html>
