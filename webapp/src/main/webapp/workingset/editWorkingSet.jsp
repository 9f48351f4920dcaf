<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- The form view of CreateUpdateWorkingSetController (old-style, /editWorkingSet.spr; command WorkingSetForm): a working
     set: its name, description and projects (selectedItemId, chosen from availableItems; FILTER narrows them by the
     filter text); DELETE deletes it. The controller reports a missing or used name and a missing project. --%>
<html>
<head><title><spring:message code="workingset.edit.title" text="Working set"/></title></head>
<body>
<form:form modelAttribute="command" method="post">
<form:errors path="*" cssClass="error" element="div"/>
<form:hidden path="workingSetId"/>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="workingset.name.label" text="Name"/>:</td><td><form:input path="name" size="40"/></td></tr>
<tr><td><spring:message code="workingset.description.label" text="Description"/>:</td><td><form:textarea path="description" rows="3" cols="60"/><input type="hidden" name="descriptionFormat" value="W"/></td></tr>
<tr><td><spring:message code="workingset.filter.label" text="Filter"/>:</td><td><form:input path="filter" size="30"/> <input type="submit" class="button" name="FILTER" value="<spring:message code="button.search"/>"/></td></tr>
<tr><td class="mandatory"><spring:message code="workingset.projects.label" text="Projects"/>:</td><td>
<c:forEach items="${availableItems}" var="project"><c:set var="isSelected" value="${command.selectedItemId.contains(project.id)}"/>
<label><input type="checkbox" name="selectedItemId" value="${project.id}" <c:if test="${isSelected}">checked="checked"</c:if>/> <c:out value="${project.name}"/></label><br/></c:forEach></td></tr>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<c:if test="${not empty command.workingSetId}"><input type="submit" class="button" name="DELETE" value="<spring:message code="button.delete"/>"/></c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form:form>
</body>
</html>
