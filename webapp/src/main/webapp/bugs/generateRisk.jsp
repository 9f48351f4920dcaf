<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- GenerateRiskController (GET/POST /trackers/risk/create.spr): a new risk for a requirement (command GenerateRiskCommand:
     requirementId, fieldId: the requirement's field that refers to the risk, triggerSuspected). --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><spring:message code="tracker.risk.generate.title" text="New risk"/></title></head>
<body>
<ui:title header="${form.tracker.name}" description="${transitionName}"/>
<ui:globalMessages/>
<c:if test="${locked}"><p class="warning"><spring:message code="tracker.risk.generate.locked" text="The requirement is locked."/></p></c:if>
<form action="<c:url value="/trackers/risk/create.spr"/>" method="post">
<input type="hidden" name="requirementId" value="${form.requirementId}"/>
<input type="hidden" name="fieldId" value="${form.fieldId}"/>
<input type="hidden" name="triggerSuspected" value="${form.triggerSuspected}"/>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
