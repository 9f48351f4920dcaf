<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TestLibraryConfigurationController (/cmdb/configureTestLibraries.spr?type) and ReUseLibraryController
     (/trackers/library/configure.spr?tracker_type): which trackers are libraries to reuse items from (nodes: the
     projects with their trackers, selected = a library). Posts selected_tracker_ids (and deselected_tracker_ids,
     or tracker_type for the latter). --%>
<c:set var="reuse" value="${configuredIds != null}"/>
<html>
<head><title><spring:message code="testmanagement.libraries.title" text="Libraries"/></title></head>
<body>
<form id="librariesForm" action="<c:url value="${reuse ? '/trackers/library/configure.spr' : '/cmdb/configureTestLibraries.spr'}"/>" method="post" onsubmit="return collectLibraries(this);">
<input type="hidden" name="${reuse ? 'tracker_type' : 'type'}" value="<c:out value="${type}"/>"/>
<input type="hidden" name="selected_tracker_ids" value=""/>
<c:if test="${not reuse}"><input type="hidden" name="deselected_tracker_ids" value=""/></c:if>
<ul>
<c:forEach items="${nodes}" var="project">
<li><c:out value="${project.data}"/>
<ul><c:forEach items="${project.children}" var="tracker"><c:if test="${not empty tracker.trackerId}">
<li><label><input type="checkbox" class="library" value="${tracker.trackerId}" <c:if test="${tracker.selected}">checked="checked"</c:if> <c:if test="${disabledTrackers.contains(tracker.trackerId)}">disabled="disabled"</c:if>/> <c:out value="${tracker.data}"/></label></li>
</c:if></c:forEach></ul></li>
</c:forEach>
</ul>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
</form>
<script type="text/javascript">
function collectLibraries(form) {
	var selected = [], deselected = [];
	form.querySelectorAll("input.library").forEach(function(box) { (box.checked ? selected : deselected).push(box.value); });
	form.elements["selected_tracker_ids"].value = selected.join(",");
	if (form.elements["deselected_tracker_ids"]) { form.elements["deselected_tracker_ids"].value = deselected.join(","); }
	return true;
}
</script>
</body>
</html>
