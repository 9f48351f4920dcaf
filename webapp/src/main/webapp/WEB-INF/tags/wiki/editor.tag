<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tab" tagdir="/WEB-INF/tags/wiki/tab" %>
<%@ attribute name="editorId" type="java.lang.String" %>
<%@ attribute name="entity" type="com.oblavel.codebeamer.persistence.dto.base.ReferableDto" %>
<%@ attribute name="entityRef" type="java.lang.String" %>
<%@ attribute name="height" type="java.lang.String" %>
<%@ attribute name="heightMin" type="java.lang.String" %>
<%@ attribute name="heightMax" type="java.lang.String" %>
<%@ attribute name="footerHeight" type="java.lang.String" %>
<%@ attribute name="uploadConversationId" type="java.lang.String" %>
<%@ attribute name="insertNonImageAttachments" type="java.lang.Boolean" %>
<%@ attribute name="formatSelectorSpringPath" type="java.lang.String" %>
<%@ attribute name="formatSelectorStrutsProperty" type="java.lang.String" %>
<%@ attribute name="formatSelectorDisabled" type="java.lang.Boolean" %>
<%@ attribute name="formatSelectorName" type="java.lang.String" %>
<%@ attribute name="formatSelectorValue" type="java.lang.String" %>
<%@ attribute name="mode" type="java.lang.String" %>
<%@ attribute name="useAutoResize" type="java.lang.String" %>
<%@ attribute name="showSaveCancel" type="java.lang.Boolean" %>
<%@ attribute name="resizeEditorToFillParent" type="java.lang.Boolean" %>
<%@ attribute name="hideQuickInsert" type="java.lang.Boolean" %>
<%@ attribute name="getMarkup" type="java.lang.String" %>
<%@ attribute name="toolbarSticky" type="java.lang.Boolean" %>
<%@ attribute name="focus" type="java.lang.String" %>
<%@ attribute name="overlayHeaderKey" type="java.lang.String" %>
<%@ attribute name="overlayDefaultHeaderKey" type="java.lang.String" %>
<%@ attribute name="disablePreview" type="java.lang.Boolean" %>
<%@ attribute name="readonly" type="java.lang.Boolean" %>
<%@ attribute name="disableFormattingOptionsOpening" type="java.lang.Boolean" %>
<%@ attribute name="hideUndoRedo" type="java.lang.Boolean" %>
<%@ attribute name="hideOverlayEditor" type="java.lang.Boolean" %>
<%@ attribute name="ignorePreviouslyUploadedFiles" type="java.lang.Boolean" %>
<%@ attribute name="allowTestParameters" type="java.lang.Boolean" %>
<div class="wikiEditor" data-entity-ref="${fn:escapeXml(entityRef)}" data-mode="${fn:escapeXml(mode)}" data-toolbar-sticky="${toolbarSticky}"
 data-insert-non-image-attachments="${insertNonImageAttachments}" data-hide-quick-insert="${hideQuickInsert}" data-disable-preview="${disablePreview}"
 data-allow-test-parameters="${allowTestParameters}" data-get-markup="${fn:escapeXml(getMarkup)}">
<c:if test="${not empty overlayHeaderKey or not empty overlayDefaultHeaderKey}"><div class="header"><spring:message code="${not empty overlayHeaderKey ? overlayHeaderKey : overlayDefaultHeaderKey}" text="${not empty overlayDefaultHeaderKey ? overlayDefaultHeaderKey : overlayHeaderKey}"/></div></c:if>
<c:set var="formatSelectorField" value="${not empty formatSelectorName ? formatSelectorName : (not empty formatSelectorSpringPath ? formatSelectorSpringPath : formatSelectorStrutsProperty)}"/>
<c:if test="${not empty formatSelectorField}"><tab:wikiFormatSelect name="${formatSelectorField}" value="${formatSelectorValue}" disabled="${formatSelectorDisabled}"/></c:if>
<textarea id="${fn:escapeXml(editorId)}" name="${fn:escapeXml(editorId)}" rows="10" cols="80" style="<c:if test="${not empty height}">height: ${height};</c:if><c:if test="${not empty heightMin}"> min-height: ${heightMin};</c:if><c:if test="${not empty heightMax}"> max-height: ${heightMax};</c:if>"<c:if test="${readonly}"> readonly="readonly"</c:if><c:if test="${focus == 'true'}"> autofocus="autofocus"</c:if>><jsp:doBody/></textarea>
<c:if test="${not empty uploadConversationId}"><input type="hidden" name="uploadConversationId" value="${fn:escapeXml(uploadConversationId)}"/></c:if>
<c:if test="${showSaveCancel}"><div class="saveCancel"><button type="submit" name="save"><spring:message code="tags.save"/></button> <button type="submit" name="_cancel"><spring:message code="tags.cancel"/></button></div></c:if>
</div>
