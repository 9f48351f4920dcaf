<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- OverlayIssueEditorController.create / update (and AjaxIssueEditorController's cancel): the card was saved (cardId,
     editorType, groupingFieldChanged), or not (hasErrors: the editor again); the page under the overlay is reloaded. --%>
<html>
<head><title><spring:message code="button.close" text="Close"/></title></head>
<body>
<c:choose>
<c:when test="${hasErrors}"><jsp:include page="/agile/includes/editCard.jsp"/></c:when>
<c:otherwise>
<p class="information" data-card-id="${cardId}" data-editor-type="<c:out value="${editorType}"/>"><spring:message code="issue.added.label" text="Saved"/></p>
<script type="text/javascript">if (window.parent !== window) { window.parent.location.reload(); } else if (window.opener) { window.opener.location.reload(); window.close(); }</script>
<c:if test="${not empty cardId}"><p><a href="<c:url value="/issue/${cardId}"/>">#${cardId}</a></p></c:if>
</c:otherwise>
</c:choose>
</body>
</html>
