<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- CreateStoryController (GET/POST /proj/tracker/createStory.spr?tracker_id): a new card from the cardboard with just a
     summary and description (command CreateStoryForm; releaseId, statusId, groupById, roleId: where it goes); errors:
     the summary or description is empty. --%>
<div class="fastAddStory">
<ui:showSpringErrors errors="${errors}"/>
<form action="<c:url value="/proj/tracker/createStory.spr"/>" method="post">
<input type="hidden" name="tracker_id" value="${not empty tracker ? tracker.id : param.tracker_id}"/>
<c:forEach items="${['releaseId','statusId','groupById','roleId']}" var="name"><c:if test="${not empty command[name] or not empty param[name]}"><input type="hidden" name="${name}" value="<c:out value="${not empty command[name] ? command[name] : param[name]}"/>"/></c:if></c:forEach>
<input type="text" name="summary" size="50" value="<c:out value="${command.summary}"/>" placeholder="<spring:message code="tracker.field.Summary.label" text="Summary"/>"/><br/>
<textarea name="description" rows="3" cols="50"><c:out value="${command.description}"/></textarea><br/>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
</div>
