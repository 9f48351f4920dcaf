<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- AjaxIssueEditorController.getIssueComments (GET /trackers/ajax/getIssueComments.spr?task_id; rendered): the comments of
     an item (item, itemAttachments) in the document view. --%>
<div class="docviewComments" data-item-id="${item.id}">
<jsp:include page="/bugs/renderComments.jsp"/>
</div>
