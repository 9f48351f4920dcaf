<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The rich text editor of a widget field (TextEditorRenderer renders it into text-editor.vm, which names the field):
     the request attributes value (the wiki markup), entity (the dashboard), uploadConversationId. --%>
<textarea class="wikiEditor" data-field="editor" rows="10" cols="80" data-entity="${entity.id}"><c:out value="${value}"/></textarea>
