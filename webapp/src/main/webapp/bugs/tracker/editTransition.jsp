<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.editStateTransition (GET) / crudStateTransition (POST /proj/tracker/stateTransition.spr):
     one transition. The handler takes it as the JSON parameter transitionJSON (the JSON it gave, changed by the form). --%>
<html>
<head><title><spring:message code="tracker.transition.label" text="Transition"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}" description="${transition.name}"/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form id="transitionForm" action="${transitionUrl}" method="post" onsubmit="return encodeTransition(event);">
<input type="hidden" name="transitionJSON" value=""/>
<input type="hidden" name="referrer" value="<c:out value="${referrer}"/>"/>
<table class="formTableWithSpacing">
<tr><td class="mandatory"><spring:message code="tracker.transition.name.label" text="Name"/>:</td><td><input type="text" name="name" size="40" value=""/></td></tr>
<tr><td><spring:message code="tracker.transition.from.label" text="From"/>:</td><td><select name="fromStatus"><option value=""><spring:message code="tracker.transition.unset.status" text="Unset"/></option>
<option value="-1"><spring:message code="tracker.transition.any.status" text="Any status"/></option>
<c:forEach items="${statusOptions}" var="status"><option value="${status.id}"><spring:message code="tracker.choice.${status.name}.label" text="${status.name}"/></option></c:forEach></select></td></tr>
<tr><td class="mandatory"><spring:message code="tracker.transition.to.label" text="To"/>:</td><td><select name="toStatus"><option value=""></option>
<c:forEach items="${statusOptions}" var="status"><option value="${status.id}"><spring:message code="tracker.choice.${status.name}.label" text="${status.name}"/></option></c:forEach></select></td></tr>
<tr><td><spring:message code="tracker.description.label"/>:</td><td><textarea name="description" rows="3" cols="60"></textarea></td></tr>
<tr><td></td><td><label><input type="checkbox" name="hidden" value="true"/> <spring:message code="tracker.field.hidden.label" text="Hidden"/></label></td></tr>
</table>
<c:if test="${canAdminTracker}">
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<c:if test="${not empty transition.id}"><input type="submit" class="button" name="DELETE" value="<spring:message code="button.delete"/>"/></c:if>
</c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
<script type="text/javascript">
var transition = ${transitionJSON};
(function() {
	var form = document.getElementById("transitionForm");
	var id = function(value) { return value == null ? "" : String(typeof value === "object" ? value.id : value); };
	form.elements["name"].value = transition.name || "";
	form.elements["fromStatus"].value = id(transition.fromStatus);
	form.elements["toStatus"].value = id(transition.toStatus);
	form.elements["description"].value = transition.description || "";
	form.elements["hidden"].checked = !!transition.hidden;
})();
function encodeTransition(event) {
	var form = document.getElementById("transitionForm");
	var from = form.elements["fromStatus"].value, to = form.elements["toStatus"].value;
	transition.name = form.elements["name"].value;
	transition.fromStatus = from ? {id: parseInt(from, 10)} : null;
	transition.toStatus = to ? {id: parseInt(to, 10)} : null;
	transition.description = form.elements["description"].value || null;
	transition.hidden = form.elements["hidden"].checked;
	form.elements["transitionJSON"].value = JSON.stringify(transition);
	return true;
}
</script>
</body>
</html>
