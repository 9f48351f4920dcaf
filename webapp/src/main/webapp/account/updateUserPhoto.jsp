<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- UserPhotoController.getExisting (/updateUserPhoto.spr?userId=): contextPath, hasPhotoUploaded, canModifyPhoto, user.
     The form posts to the same URL with one of the buttons upload, delete, cancel. --%>
<html>
<head><title><spring:message code="user.upload.photo.page.title" arguments="${user.name}" htmlEscape="true"/></title></head>
<body>
<h1><spring:message code="user.photo.edit"/>: <c:out value="${user.name}"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:if test="${not canModifyPhoto}"><div class="warning"><spring:message code="user.upload.photo.not.authorized"/></div></c:if>

<p><ui:userPhoto userId="${user.id}" userName="${user.name}" large="true"/></p>

<form method="post" action="${contextPath}/updateUserPhoto.spr" enctype="multipart/form-data">
	<input type="hidden" name="userId" value="${user.id}"/>
	<c:if test="${canModifyPhoto}">
		<p><label for="file"><spring:message code="user.photo.file.label"/>:</label> <input type="file" id="file" name="file" accept="image/*"/></p>
		<input type="submit" name="upload" value="<spring:message code="user.photo.upload.label"/>"/>
		<c:if test="${hasPhotoUploaded}"><input type="submit" name="delete" value="<spring:message code="button.delete"/>"/></c:if>
	</c:if>
	<input type="submit" name="cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
