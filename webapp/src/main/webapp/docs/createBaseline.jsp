<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- The form view of CreateBaselineController (old-style, /proj/doc/createBaseline.spr; command: the new baseline, an
     ArtifactDto): a baseline of a document (doc_id), of a tracker (tracker_id) or of the project (proj_id): its name,
     description and, to sign it, the user's password (comment). --%>
<html>
<head><title><spring:message code="baseline.create.label" text="New Baseline"/></title></head>
<body>
<ui:globalMessages/>
<form:form modelAttribute="command" method="post">
<form:errors path="*" cssClass="error" element="div"/>
<c:forEach items="doc_id,tracker_id,proj_id" var="name"><c:if test="${not empty param[name]}"><input type="hidden" name="${name}" value="<c:out value="${param[name]}"/>"/></c:if></c:forEach>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="baseline.name.label" text="Name"/>:</td><td><form:input path="name" size="60"/></td></tr>
<tr><td><spring:message code="document.description.label" text="Description"/>:</td><td><form:textarea path="description" rows="3" cols="60"/></td></tr>
<tr><td><spring:message code="review.signature.label" text="Signature (password)"/>:</td><td><input type="password" name="comment" size="20" autocomplete="off"/></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
