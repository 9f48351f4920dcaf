<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- TrackerItemController.getTrackerItemChildrenSelector (GET /trackers/ajax/childrenSelector.spr): the children of an
     item that a reference field may choose (filterResult), as checkboxes or radio buttons (selectInputType);
     selectedItems: the ids already chosen. --%>
<ul class="itemSelector">
<c:forEach items="${filterResult.list}" var="child" varStatus="row">
${decorator.initRow(child, row.index, row.index)}
<li><label><input type="${not empty selectInputType ? selectInputType : 'checkbox'}" name="selectedItems" value="${child.id}" <c:if test="${not empty selectedItems[child.id.toString()]}">checked="checked"</c:if>/>
<c:if test="${showID}"><c:out value="${child.keyAndId}"/> </c:if><c:out value="${child.name}"/></label></li>
</c:forEach>
</ul>
