<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Struts /sysadmin/logoAndSlogan.do (form), posted to /sysadmin/saveLogoAndSlogan.do (LogoAndSloganAction):
     logoAndSloganForm (slogan, logoLinkTargetUrl, recentHistoryItems, itemsPerPage, selectedLogo default/custom,
     isCustomLogoAvailable, customLogoUrl, cookiePolicy*, uploadConversationId: the new logo image uploaded in it) --%>
<c:set var="form" value="${logoAndSloganForm}"/>
<html>
<head><title><spring:message code="sysadmin.logoAndSlogan.title"/></title></head>
<body>
<h1><spring:message code="sysadmin.logoAndSlogan.title"/></h1>
<ui:globalMessages/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<div class="errors"><html:errors/></div>
<form method="post" action="<c:url value="/sysadmin/saveLogoAndSlogan.do"/>">
	<input type="hidden" name="uploadConversationId" value="${fn:escapeXml(form.uploadConversationId)}"/>
	<table class="formTableWithSpacing">
		<tr><td class="optional"><spring:message code="sysadmin.logoAndSlogan.logo.label"/>:</td>
			<td><label><input type="radio" name="selectedLogo" value="default"<c:if test="${form.selectedLogo != 'custom'}"> checked="checked"</c:if>/> <spring:message code="sysadmin.logoAndSlogan.defaultLogo.label"/></label>
				<c:if test="${form.isCustomLogoAvailable}"><label><input type="radio" name="selectedLogo" value="custom"<c:if test="${form.selectedLogo == 'custom'}"> checked="checked"</c:if>/> <spring:message code="sysadmin.logoAndSlogan.customLogo.label"/></label>
					<c:if test="${not empty form.customLogoUrl}"><img src="<c:url value="${form.customLogoUrl}"/>" alt="" style="max-height: 40px;"/></c:if></c:if></td></tr>
		<tr><td class="optional"><spring:message code="sysadmin.logoAndSlogan.newLogo.label"/>:</td>
			<td><ui:fileUpload single="true" uploadConversationId="${form.uploadConversationId}"/></td></tr>
		<tr><td class="optional"><label for="logoLinkTargetUrl"><spring:message code="sysadmin.logoAndSlogan.logoLink.label"/>:</label></td>
			<td><input type="text" id="logoLinkTargetUrl" name="logoLinkTargetUrl" size="60" value="${fn:escapeXml(form.logoLinkTargetUrl)}"/></td></tr>
		<tr><td class="optional"><label for="slogan"><spring:message code="sysadmin.logoAndSlogan.slogan.label"/>:</label></td>
			<td><input type="text" id="slogan" name="slogan" size="60" value="${fn:escapeXml(form.slogan)}"/></td></tr>
		<tr><td class="optional"><label for="recentHistoryItems"><spring:message code="sysadmin.logoAndSlogan.recentHistoryItems.label"/>:</label></td>
			<td><input type="text" id="recentHistoryItems" name="recentHistoryItems" size="4" value="${form.recentHistoryItems}"/></td></tr>
		<tr><td class="optional"><label for="itemsPerPage"><spring:message code="sysadmin.logoAndSlogan.itemsPerPage.label"/>:</label></td>
			<td><input type="text" id="itemsPerPage" name="itemsPerPage" size="4" value="${form.itemsPerPage}"/></td></tr>
		<tr><td></td><td><label><input type="checkbox" name="cookiePolicyEnabled" value="true"<c:if test="${form.cookiePolicyEnabled}"> checked="checked"</c:if>/> <spring:message code="sysadmin.logoAndSlogan.cookiePolicy.label"/></label></td></tr>
		<tr><td></td><td><select name="cookiePolicyFormat">
				<option value="W"<c:if test="${form.cookiePolicyFormat == 'W'}"> selected="selected"</c:if>><spring:message code="text.format.W"/></option>
				<option value="H"<c:if test="${form.cookiePolicyFormat == 'H'}"> selected="selected"</c:if>><spring:message code="text.format.H"/></option>
			</select><br/>
			<textarea name="cookiePolicy" rows="5" cols="80"><c:out value="${form.cookiePolicy}"/></textarea></td></tr>
	</table>
	<p>
		<input type="submit" value="<spring:message code="button.save"/>"/>
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
	</p>
</form>
</body>
</html>
