<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tab" tagdir="/WEB-INF/tags/wiki/tab" %>
<%@ attribute name="id" type="java.lang.String" %>
<%@ attribute name="entity" type="com.oblavel.codebeamer.persistence.dto.base.ReferableDto" %>
<%@ attribute name="entityRef" type="java.lang.String" %>
<%@ attribute name="jsTabListener" type="java.lang.String" %>
<%@ attribute name="mode" type="java.lang.String" %>
<%@ attribute name="resizingMode" type="java.lang.String" %>
<%@ attribute name="formControl" type="java.lang.String" %>
<%@ attribute name="focus" type="java.lang.String" %>
<%@ attribute name="showWysiwyg" type="java.lang.String" %>
<%@ attribute name="showMarkup" type="java.lang.String" %>
<%@ attribute name="showPreview" type="java.lang.String" %>
<%@ attribute name="onValidate" type="java.lang.String" %>
<%@ attribute name="cbProjectID" type="java.lang.String" %>
<%@ attribute name="cbEntityTypeID" type="java.lang.String" %>
<%@ attribute name="cbEntityID" type="java.lang.String" %>
<%@ attribute name="useAutoResize" type="java.lang.String" %>
<%@ attribute name="manualResize" type="java.lang.Boolean" %>
<%@ attribute name="wysiwygoptions" type="java.lang.String" %>
<%@ attribute name="height" type="java.lang.String" %>
<%@ attribute name="resizeEditorToFillParent" type="java.lang.String" %>
<%@ attribute name="resizeEditorToFillParentMinHeight" type="java.lang.String" %>
<%@ attribute name="afterTabsFragment" type="java.lang.String" %>
<%@ attribute name="formatSelectorSpringPath" type="java.lang.String" %>
<%@ attribute name="formatSelectorStrutsProperty" type="java.lang.String" %>
<%@ attribute name="formatSelectorDisabled" type="java.lang.Boolean" %>
<%@ attribute name="insertNonImageAttachments" type="java.lang.Boolean" %>
<%@ attribute name="showSaveCancel" type="java.lang.Boolean" %>
<div id="${fn:escapeXml(id)}" class="wikiTabContainer" data-entity-ref="${fn:escapeXml(entityRef)}" data-mode="${fn:escapeXml(mode)}" data-resizing-mode="${fn:escapeXml(resizingMode)}"
 data-form-control="${fn:escapeXml(formControl)}" data-project-id="${fn:escapeXml(cbProjectID)}" data-entity-type-id="${fn:escapeXml(cbEntityTypeID)}" data-entity-id="${fn:escapeXml(cbEntityID)}"
 data-manual-resize="${manualResize}" data-wysiwyg-options="${fn:escapeXml(wysiwygoptions)}" data-tab-listener="${fn:escapeXml(jsTabListener)}"
 data-insert-non-image-attachments="${insertNonImageAttachments}"<c:if test="${not empty onValidate}"> data-on-validate="${fn:escapeXml(onValidate)}"</c:if>
 style="<c:if test="${not empty height}">height: ${height};</c:if><c:if test="${resizeEditorToFillParent == 'true' and not empty resizeEditorToFillParentMinHeight}"> min-height: ${resizeEditorToFillParentMinHeight};</c:if>">
<ul class="tabs">
<c:if test="${showWysiwyg != 'false'}"><li class="wysiwyg"><spring:message code="tags.wiki.wysiwyg"/></li></c:if>
<c:if test="${showMarkup != 'false'}"><li class="markup"><spring:message code="tags.wiki.markup"/></li></c:if>
<c:if test="${showPreview != 'false'}"><li class="preview"><spring:message code="tags.wiki.preview"/></li></c:if>
</ul>
<c:set var="formatSelectorField" value="${not empty formatSelectorSpringPath ? formatSelectorSpringPath : formatSelectorStrutsProperty}"/>
<c:if test="${not empty formatSelectorField}"><tab:wikiFormatSelect name="${formatSelectorField}" tabContainerId="${id}" disabled="${formatSelectorDisabled}"/></c:if>
${afterTabsFragment}
<jsp:doBody/>
<c:if test="${showSaveCancel}"><div class="saveCancel"><button type="submit" name="save"><spring:message code="tags.save"/></button> <button type="submit" name="_cancel"><spring:message code="tags.cancel"/></button></div></c:if>
</div>
