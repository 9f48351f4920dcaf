<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="infoMessages" type="com.oblavel.codebeamer.controller.support.InfoMessages" %>
<%@ attribute name="id" type="java.lang.String" %>
<c:if test="${not empty infoMessages and not infoMessages.isEmpty()}">
<div<c:if test="${not empty id}"> id="${id}"</c:if> class="infoPanel">
<c:forEach items="${infoMessages.errors}" var="message"><div class="error">${message}</div></c:forEach>
<c:forEach items="${infoMessages.warnings}" var="message"><div class="warning">${message}</div></c:forEach>
<c:forEach items="${infoMessages.infos}" var="message"><div class="information">${message}</div></c:forEach>
<c:forEach items="${infoMessages.notifications}" var="message"><div class="notification">${message}</div></c:forEach>
</div>
</c:if>
