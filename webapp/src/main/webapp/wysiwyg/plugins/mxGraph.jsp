<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The diagram of the rich text editor's mxGraph plugin (WysiwygPluginController, /wysiwyg/plugins/plugin.spr?page=mxGraph):
     selected (the diagram's markup being edited), conversationId (the upload conversation of the editor), itemId,
     attachments (the diagrams attached), fieldId, searchCheckboxes. --%>
<html>
<head><title><spring:message code="wysiwyg.mxgraph.title" text="Diagram"/></title><meta name="decorator" content="popup"/></head>
<body>
<h1><spring:message code="wysiwyg.mxgraph.title" text="Diagram"/></h1>
<ul id="attachments"><c:forEach items="${attachments}" var="attachment"><li><c:out value="${attachment.name}"/></li></c:forEach></ul>
<textarea id="mxGraphMarkup" rows="10" cols="80" data-conversation="<c:out value="${conversationId}"/>" data-field="<c:out value="${fieldId}"/>"><c:out value="${selected}"/></textarea>
</body>
</html>
