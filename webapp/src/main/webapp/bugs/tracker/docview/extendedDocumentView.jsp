<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The extended document view (DocumentViewController: getDocumentView.spr with extended, newEditor.spr): the paragraphs
     with the fields of the view (selectedFields, rendered by decorated) beside them. --%>
<div class="documentView extended" data-tracker-id="${tracker.id}">
<table class="displaytag extendedDocumentView">
<thead><tr><th></th><c:forEach items="${selectedFields}" var="field"><th><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/></th></c:forEach></tr></thead>
<tbody><jsp:include page="/bugs/tracker/docview/extendedDocumentViewRows.jsp"/></tbody>
</table>
</div>
