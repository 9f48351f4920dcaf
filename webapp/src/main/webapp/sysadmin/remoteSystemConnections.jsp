<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- RemoteSynchronizationControllers.showRemoteSystemConnections (GET /sysadmin/remoteSystemConnections.spr): the
     connections of trackers to remote systems (DOORS, Jira, ...): controllers (JSON: [{id, name, icon}] of the remote
     system types); the trackers synchronized with each come from /sysadmin/ajax/remoteAssociations.spr?remoteTypeId=..
     (JSON: projects with their trackers and connections). --%>
<html>
<head><title><spring:message code="sysadmin.remoteSystemConnections.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.remoteSystemConnections.title"/></h1>
<ui:globalMessages/>
<div id="remoteConnections"><spring:message code="sysadmin.remoteSystemConnections.none"/></div>
<script type="text/javascript">
(function() {
	var controllers = ${empty controllers ? '[]' : controllers};
	var root = document.getElementById('remoteConnections');
	if (controllers.length == 0) { return; }
	root.textContent = '';
	controllers.forEach(function(controller) {
		var section = document.createElement('div');
		var title = document.createElement('h2');
		title.textContent = controller.name;
		section.appendChild(title);
		var list = document.createElement('ul');
		section.appendChild(list);
		root.appendChild(section);
		var xhr = new XMLHttpRequest();
		xhr.open('GET', '${pageContext.request.contextPath}/sysadmin/ajax/remoteAssociations.spr?remoteTypeId=' + controller.id);
		xhr.setRequestHeader('Accept', 'application/json');
		xhr.onload = function() {
			var projects = xhr.status == 200 ? JSON.parse(xhr.responseText) : [];
			projects.forEach(function(project) {
				(project.trackers || []).forEach(function(tracker) {
					var item = document.createElement('li');
					item.textContent = project.name + ' / ' + tracker.name;
					list.appendChild(item);
				});
			});
			if (list.childNodes.length == 0) {
				var item = document.createElement('li');
				item.textContent = '<spring:message code="sysadmin.remoteSystemConnections.noTrackers" javaScriptEscape="true"/>';
				list.appendChild(item);
			}
		};
		xhr.send();
	});
})();
</script>
</body>
</html>
