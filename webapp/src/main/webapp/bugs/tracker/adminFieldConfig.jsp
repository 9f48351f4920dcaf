<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- TrackerController.getTrackerLayout (GET /proj/tracker/layout.spr): the tracker's fields. fieldsJSON is the field
     configuration that the handler of layoutUrl (POST /trackers/ajax/fieldConfiguration.spr) takes back as JSON;
     the form changes label, title, list/mandatory/hidden flags, adds a custom field (id from nextCustomFieldIdUrl)
     and posts the whole list. --%>
<html>
<head><title><spring:message code="tracker.fields.label" text="Fields"/>: <c:out value="${tracker.name}"/></title></head>
<body>
<ui:title header="${tracker.name}" description="${TrackerTypeName}"/>
<form id="fieldConfigForm" onsubmit="return saveFieldConfig();">
<table class="displaytag" id="fieldConfigTable">
<thead><tr><th>#</th><th><spring:message code="tracker.field.label.label" text="Label"/></th><th><spring:message code="tracker.field.title.label" text="Title"/></th>
<th><spring:message code="tracker.field.type.label" text="Type"/></th><th><spring:message code="tracker.field.listable.label" text="List"/></th>
<th><spring:message code="tracker.field.required.label" text="Mandatory"/></th><th><spring:message code="tracker.field.hidden.label" text="Hidden"/></th></tr></thead>
<tbody></tbody>
<tfoot><tr><td><spring:message code="tracker.field.new.label" text="New field"/></td>
<td><input type="text" id="newFieldLabel" size="20"/></td><td></td>
<td><select id="newFieldType"><c:forEach items="${allTypes}" var="type"><option value="${type}">${fieldTypeNames[type]}</option></c:forEach></select></td>
<td><input type="checkbox" id="newFieldListable" checked="checked"/></td><td><input type="checkbox" id="newFieldRequired"/></td><td></td></tr></tfoot>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<a href="<c:url value="/proj/tracker/configuration.spr?tracker_id=${tracker.id}"/>"><spring:message code="button.cancel"/></a>
<span id="fieldConfigResult"></span>
</form>
<script type="text/javascript">
var fieldConfigs = ${fieldsJSON};
var fieldTypeNames = [<c:forEach items="${fieldTypeNames}" var="name" varStatus="st">"<spring:escapeBody javaScriptEscape="true">${name}</spring:escapeBody>"<c:if test="${not st.last}">,</c:if></c:forEach>];
var choiceTypes = [<c:forEach items="${choiceTypes}" var="type" varStatus="st">${type}<c:if test="${not st.last}">,</c:if></c:forEach>];
(function() {
	var body = document.querySelector("#fieldConfigTable tbody");
	fieldConfigs.forEach(function(field, i) {
		var row = body.insertRow(-1);
		row.insertCell(-1).textContent = field.id;
		var label = document.createElement("input"); label.type = "text"; label.size = 20; label.value = field.label || ""; label.name = "label_" + i;
		row.insertCell(-1).appendChild(label);
		var title = document.createElement("input"); title.type = "text"; title.size = 20; title.value = field.title || ""; title.name = "title_" + i;
		row.insertCell(-1).appendChild(title);
		row.insertCell(-1).textContent = field.typeName || fieldTypeNames[field.type] || "";
		["listable", "required", "hidden"].forEach(function(flag) {
			var box = document.createElement("input"); box.type = "checkbox"; box.name = flag + "_" + i; box.checked = !!field[flag];
			row.insertCell(-1).appendChild(box);
		});
	});
})();
function saveFieldConfig() {
	var form = document.getElementById("fieldConfigForm");
	var result = document.getElementById("fieldConfigResult");
	fieldConfigs.forEach(function(field, i) {
		field.label = form.elements["label_" + i].value;
		field.title = form.elements["title_" + i].value || null;
		field.listable = form.elements["listable_" + i].checked;
		field.required = form.elements["required_" + i].checked;
		field.hidden = form.elements["hidden_" + i].checked;
	});
	var post = function() {
		fetch("<spring:escapeBody javaScriptEscape="true">${layoutUrl}</spring:escapeBody>", {method: "POST", credentials: "same-origin", headers: {"Content-Type": "application/json"}, body: JSON.stringify(fieldConfigs)})
			.then(function(response) { return response.text().then(function(text) {
				if (response.ok) { window.location.reload(); } else { result.textContent = response.status + " " + text; }
			}); });
	};
	var newLabel = document.getElementById("newFieldLabel").value;
	if (newLabel) {
		var type = parseInt(document.getElementById("newFieldType").value, 10);
		var idType = choiceTypes.indexOf(type) >= 0 ? "choiceList" : "customField";
		fetch("<spring:escapeBody javaScriptEscape="true">${nextCustomFieldIdUrl}</spring:escapeBody>&type=" + idType, {credentials: "same-origin"})
			.then(function(response) { return response.text(); })
			.then(function(id) {
				fieldConfigs.push({id: parseInt(id, 10), label: newLabel, type: type, listable: document.getElementById("newFieldListable").checked,
					required: document.getElementById("newFieldRequired").checked});
				post();
			});
	} else {
		post();
	}
	return false;
}
</script>
</body>
</html>
