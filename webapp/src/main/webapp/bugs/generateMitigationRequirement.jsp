<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- GenerateMitigationRequirementController (GET/POST /trackers/mitigationRequirement/create.spr): a new requirement
     that mitigates a risk (command GenerateMitigationRequirementCommand: riskId, fieldId: the risk field to set). --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<html>
<head><title><spring:message code="tracker.risk.mitigation.generate.title" text="New mitigation requirement"/></title></head>
<body>
<ui:title header="${form.tracker.name}" description="${transitionName}"/>
<ui:globalMessages/>
<form action="<c:url value="/trackers/mitigationRequirement/create.spr"/>" method="post">
<input type="hidden" name="riskId" value="${form.riskId}"/>
<input type="hidden" name="fieldId" value="${form.fieldId}"/>
<jsp:include page="/bugs/includes/itemFormFields.jsp"/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
