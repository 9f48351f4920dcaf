<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- StatusEditingController (GET/POST /proj/doc/editStatus.spr): the statuses documents of the project may have
     (statusItems; a new one has id -1), posted as parallel lists status_id and name (command StatusEditingCommand). --%>
<html>
<head><title><spring:message code="document.status.edit.title" text="Document statuses"/></title></head>
<body>
<form action="<c:url value="/proj/doc/editStatus.spr"/>" method="post">
<c:if test="${not empty command.doc_id}"><input type="hidden" name="doc_id" value="${command.doc_id}"/></c:if>
<c:if test="${not empty command.dir_id}"><input type="hidden" name="dir_id" value="${command.dir_id}"/></c:if>
<table class="displaytag">
<tbody>
<c:forEach items="${statusItems}" var="status"><tr><td><input type="hidden" name="status_id" value="${status.id}"/><input type="text" name="name" size="40" value="<c:out value="${status.name}"/>"/></td></tr></c:forEach>
</tbody>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
