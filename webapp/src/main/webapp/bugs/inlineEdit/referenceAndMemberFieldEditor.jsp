<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%-- DisplaytagTrackerItemsInlineEditController.renderReferenceAndMemberFieldEditor: the editor of a reference or member
     field of a table cell (item, fieldLayout, ids: the current values). --%>
<div class="referenceAndMemberFieldEditor">
<c:choose>
<c:when test="${fieldLayout.memberChoice or fieldLayout.userReferenceField}">
<bugs:userSelector ids="${ids}" fieldName="value" htmlId="inlineEdit_${item.id}_${fieldLayout.id}" singleSelect="${not fieldLayout.multipleSelection}"/>
</c:when>
<c:otherwise>
<bugs:chooseReferences tracker_id="${item.tracker.id}" task_id="${item.id}" label="${fieldLayout}" ids="${ids}" fieldName="value" htmlId="inlineEdit_${item.id}_${fieldLayout.id}"/>
</c:otherwise>
</c:choose>
</div>
