<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The form view of SelectReferenceController (old-style; command SelectReferenceCommand): chooses the items (or other
     entities) a reference field (trackerLabel of trackerLayout) refers to: the search (filter) finds them (filterResult),
     the chosen ones are searchItem, the shown ones visibleItem; selectedItems keeps the choice. --%>
<html>
<head><title><spring:message code="tracker.reference.select.title" text="Choose references"/>: <c:out value="${trackerLabel.label}"/></title></head>
<body>
<form method="post">
<c:forEach items="${['tracker_id','labelId','status_id','htmlId','fieldName','selectedItems','forceMultiSelect']}" var="name"><c:if test="${not empty param[name]}"><input type="hidden" name="${name}" value="<c:out value="${param[name]}"/>"/></c:if></c:forEach>
<input type="text" name="filter" size="40" value="<c:out value="${filter}"/>"/> <input type="submit" class="button" value="<spring:message code="button.search"/>"/>
<ul>
<c:forEach items="${filterResult.list}" var="item"><li><input type="hidden" name="visibleItem" value="${item.id}"/><label><input type="checkbox" name="searchItem" value="${item.id}"/> <c:out value="${item.name}"/></label></li></c:forEach>
</ul>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.ok"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
