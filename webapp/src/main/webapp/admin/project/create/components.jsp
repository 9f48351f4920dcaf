<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The components of a template project and their entities, as fields of componentsToCopySelection (included in the
     form of componentsToCopy.jsp). Request attribute components (CreateProjectAction.Component -> entities or null);
     the selection of createProjectForm decides what is checked. A component is copied when it is in copyFromTemplate,
     inherited when in defaultInherit; its entities are copied (itemsToCopy) or inherited (itemsToInherit). --%>
<c:set var="selection" value="${createProjectForm.componentsToCopySelection}"/>
<table class="displaytag" id="components">
	<thead><tr><th></th><th><spring:message code="project.create.components.copy.label"/></th><th><spring:message code="project.create.components.inherit.label"/></th></tr></thead>
	<c:forEach items="${components}" var="entry">
		<c:set var="component" value="${entry.key}"/>
		<c:set var="key" value="${component.id}"/>
		<c:set var="copied" value="false"/><c:forEach items="${selection.copyFromTemplate}" var="id"><c:if test="${id == key}"><c:set var="copied" value="true"/></c:if></c:forEach>
		<c:set var="inherited" value="false"/><c:forEach items="${selection.defaultInherit}" var="id"><c:if test="${id == key}"><c:set var="inherited" value="true"/></c:if></c:forEach>
		<tr class="component">
			<td><input type="hidden" name="componentsToCopySelection.components" value="${key}"/><strong><spring:message code="project.create.component.${component.name}" text="${component.name}"/></strong></td>
			<td><input type="checkbox" name="componentsToCopySelection.copyFromTemplate" value="${key}"<c:if test="${copied}"> checked="checked"</c:if>/></td>
			<td><c:if test="${component.canInherit}"><input type="checkbox" name="componentsToCopySelection.defaultInherit" value="${key}"<c:if test="${inherited}"> checked="checked"</c:if>/></c:if></td>
		</tr>
		<c:forEach items="${entry.value}" var="entity">
			<c:set var="toCopy" value="false"/><c:forEach items="${selection.itemsToCopy[key]}" var="id"><c:if test="${id == entity.id}"><c:set var="toCopy" value="true"/></c:if></c:forEach>
			<c:set var="toInherit" value="false"/><c:forEach items="${selection.itemsToInherit[key]}" var="id"><c:if test="${id == entity.id}"><c:set var="toInherit" value="true"/></c:if></c:forEach>
			<tr class="entity">
				<td style="padding-left: 2em;"><input type="hidden" name="componentsToCopySelection.componentItems[${key}]" value="${entity.id}"/><c:out value="${entity.name}"/></td>
				<td><input type="checkbox" name="componentsToCopySelection.itemsToCopy[${key}]" value="${entity.id}"<c:if test="${toCopy}"> checked="checked"</c:if>/></td>
				<td><c:if test="${component.canInherit}"><input type="checkbox" name="componentsToCopySelection.itemsToInherit[${key}]" value="${entity.id}"<c:if test="${toInherit}"> checked="checked"</c:if>/></c:if></td>
			</tr>
		</c:forEach>
	</c:forEach>
</table>
<%-- empty markers: unchecked boxes send nothing, so the lists are cleared before the checked values bind --%>
<input type="hidden" name="_componentsToCopySelection.copyFromTemplate" value="on"/>
<input type="hidden" name="_componentsToCopySelection.defaultInherit" value="on"/>
