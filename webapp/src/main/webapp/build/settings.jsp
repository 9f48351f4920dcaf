<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /proj/build/addBuild.do and /proj/build/customize.do?build_id= (forwards), and the input page of
     /proj/build/saveSettings.do (SettingsAction; validation: name required): the settings of a build of a source
     repository (form bean buildSettingsForm: name, description, build_filename, targets, properties, classpath, level,
     status, server_run, build_interval (hours), server_run_after_commit, delay_after_commit (minutes), metrics_run,
     synchronization; hidden build_id and repositoryId). --%>
<html>
<head><title><spring:message code="build.settings.title"/></title></head>
<body>
<h1><spring:message code="build.settings.title"/></h1>
<ui:globalMessages/>
<html:messages id="error"><div class="errors"><c:out value="${error}"/></div></html:messages>
<html:form action="/proj/build/saveSettings">
	<html:hidden property="build_id"/>
	<c:if test="${not empty buildSettingsForm.map.build_id}"><c:set var="currentUser" value="${pageContext.request.userPrincipal}"/><spring:eval expression="@buildManager.findById(currentUser, buildSettingsForm.map['build_id']).repository.id" var="repositoryId"/>
		<input type="hidden" name="repositoryId" value="${repositoryId}"/></c:if>
	<input type="hidden" name="proj_id" value="<c:out value="${PROJECT_DTO.id}"/>"/>
	<table class="formTableWithSpacing">
		<c:if test="${empty buildSettingsForm.map.build_id}">
		<tr><td class="mandatory"><label for="repositoryId"><spring:message code="build.repository.label"/>:</label></td>
			<td><c:set var="currentUser" value="${pageContext.request.userPrincipal}"/><spring:eval expression="@scmRepositoryManager.findByProject(currentUser, PROJECT_DTO.id)" var="repositories"/>
				<select name="repositoryId" id="repositoryId"><c:forEach items="${repositories}" var="repository"><option value="${repository.id}"<c:if test="${param.repositoryId == repository.id}"> selected="selected"</c:if>><c:out value="${repository.name}"/></option></c:forEach></select></td></tr>
		</c:if>
		<tr><td class="mandatory"><label for="name"><spring:message code="build.name.label"/>:</label></td><td><html:text property="name" styleId="name" size="40"/></td></tr>
		<tr><td class="optional"><spring:message code="build.description.label"/>:</td><td><html:textarea property="description" rows="3" cols="60"/><html:hidden property="descriptionFormat" value="W"/></td></tr>
		<tr><td class="optional"><spring:message code="build.file.label"/>:</td><td><html:text property="build_filename" size="40"/></td></tr>
		<tr><td class="optional"><spring:message code="build.targets.label"/>:</td><td><html:text property="targets" size="40"/></td></tr>
		<tr><td class="optional"><spring:message code="build.properties.label"/>:</td><td><html:textarea property="properties" rows="3" cols="60"/></td></tr>
		<tr><td class="optional"><spring:message code="build.classpath.label"/>:</td><td><html:text property="classpath" size="60"/></td></tr>
		<tr><td class="optional"><spring:message code="build.level.label"/>:</td><td><html:text property="level" size="2"/></td></tr>
		<tr><td></td><td><label><html:checkbox property="status"/> <spring:message code="build.enabled.label"/></label></td></tr>
		<tr><td class="optional"><spring:message code="build.serverRun.label"/>:</td>
			<td><label><html:radio property="server_run" value=""/> <spring:message code="build.serverRun.manual.label"/></label>
				<label><html:radio property="server_run" value="period"/> <spring:message code="build.serverRun.period.label"/></label>
				<label><html:radio property="server_run" value="every"/> <spring:message code="build.serverRun.every.label"/></label>
				<html:text property="build_interval" size="3"/> <spring:message code="build.hours.label"/></td></tr>
		<tr><td></td><td><label><html:checkbox property="server_run_after_commit"/> <spring:message code="build.afterCommit.label"/></label>
			<html:text property="delay_after_commit" size="3"/> <spring:message code="build.minutes.label"/></td></tr>
		<tr><td></td><td><label><html:checkbox property="metrics_run"/> <spring:message code="build.metrics.label"/></label></td></tr>
		<tr><td></td><td><label><html:checkbox property="synchronization"/> <spring:message code="build.synchronization.label"/></label></td></tr>
	</table>
	<p><html:submit property="SUBMIT"><spring:message code="button.save"/></html:submit> <html:cancel><spring:message code="button.cancel"/></html:cancel></p>
</html:form>
</body>
</html>
