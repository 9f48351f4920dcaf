<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerViewController.showTrackerView / crudTrackerView (/proj/tracker/view.spr?tracker_id[&view_id]): a tracker view
     (its name, columns, filter and order), taken by the handler as the JSON parameter configuration (the JSON it gave,
     changed here); save_as saves a copy, DELETE deletes it, _cancel goes back. --%>
<html>
<head><title><spring:message code="tracker.view.label" text="View"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}" description="${view.name}"/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<form id="viewForm" action="<c:url value="/proj/tracker/view.spr"/>" method="post" onsubmit="return encodeView();">
<input type="hidden" name="tracker_id" value="${tracker.id}"/>
<input type="hidden" name="referrer" value="<c:out value="${referrer}"/>"/>
<c:if test="${saveAs}"><input type="hidden" name="save_as" value="true"/></c:if>
<c:if test="${forcePublicView}"><input type="hidden" name="forcePublicView" value="true"/></c:if>
<p><spring:message code="tracker.view.name.label" text="Name"/>: <input type="text" id="viewName" size="40"/></p>
<textarea name="configuration" rows="14" cols="100"><c:out value="${configuration}"/></textarea><br/>
<input type="submit" class="button" name="SUBMIT" value="<spring:message code="button.save"/>"/>
<c:if test="${canDelete}"><input type="submit" class="button" name="DELETE" value="<spring:message code="button.delete"/>"/></c:if>
<input type="submit" class="cancelButton" name="_cancel" value="<spring:message code="button.cancel"/>"/>
</form>
<script type="text/javascript">
(function() {
	var form = document.getElementById("viewForm");
	try { document.getElementById("viewName").value = JSON.parse(form.elements["configuration"].value).name || ""; } catch (e) {}
})();
function encodeView() {
	var form = document.getElementById("viewForm");
	try {
		var view = JSON.parse(form.elements["configuration"].value);
		view.name = document.getElementById("viewName").value;
		form.elements["configuration"].value = JSON.stringify(view);
	} catch (e) {}
	return true;
}
</script>
</body>
</html>
