<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="height" type="java.lang.Integer" %>
<%@ attribute name="attachTo" type="java.lang.String" %>
<%@ attribute name="triggerOnClick" type="java.lang.Boolean" %>
<%@ attribute name="message" type="java.lang.String" %>
<%@ attribute name="imageUrl" type="java.lang.String" %>
<div class="inProgressDialog" style="display: none;<c:if test="${not empty height}"> height: ${height}px;</c:if>" data-attach-to="${fn:escapeXml(attachTo)}">
<c:if test="${not empty imageUrl}"><img src="<c:url value="${imageUrl}"/>" alt=""/></c:if>
<span class="message"><c:choose><c:when test="${not empty message}">${fn:escapeXml(message)}</c:when><c:otherwise><spring:message code="tags.inProgress"/></c:otherwise></c:choose></span>
</div>
<c:if test="${triggerOnClick and not empty attachTo}">
<script type="text/javascript">
(function() {
	var dialogs = document.querySelectorAll("div.inProgressDialog"), dialog = dialogs[dialogs.length - 1];
	var target = document.querySelector(dialog.getAttribute("data-attach-to"));
	if (target) { target.addEventListener("click", function() { dialog.style.display = "block"; }); }
})();
</script>
</c:if>
