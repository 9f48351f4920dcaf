<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- AccountSshKeysController (/updateaccountsshkeys.spr): sshKeys (the keys as text), invalidFields (field name -> message).
     The form posts the keys as sshkey_0..n and sshkey_new, or a key file with "upload"; buttons save, upload, cancel. --%>
<html>
<head><title><spring:message code="user.keys.edit"/></title></head>
<body>
<h1><spring:message code="user.keys.edit"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form method="post" action="<c:url value="/updateaccountsshkeys.spr"/>" enctype="multipart/form-data">
	<c:forEach items="${sshKeys}" var="sshKey" varStatus="status">
		<c:set var="fieldName" value="sshkey_${status.index}"/>
		<p>
			<textarea name="${fieldName}" rows="4" cols="80"><c:out value="${sshKey}"/></textarea>
			<c:if test="${not empty invalidFields[fieldName]}"><br/><span class="invalidfield"><c:out value="${invalidFields[fieldName]}"/></span></c:if>
		</p>
	</c:forEach>
	<p>
		<label for="sshkey_new"><spring:message code="user.keys.new.label"/>:</label><br/>
		<textarea id="sshkey_new" name="sshkey_new" rows="4" cols="80"></textarea>
	</p>
	<p>
		<label for="file"><spring:message code="user.keys.file.label"/>:</label> <input type="file" id="file" name="file"/>
		<input type="submit" name="upload" value="<spring:message code="user.keys.upload.label"/>"/>
	</p>
	<p>
		<input type="submit" name="save" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="cancel" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
