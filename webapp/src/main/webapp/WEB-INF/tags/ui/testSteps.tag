<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" tagdir="/WEB-INF/tags/ui" %>
<%@ attribute name="owner" type="com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto" %>
<%@ attribute name="testSteps" type="java.util.List" %>
<%@ attribute name="tableId" type="java.lang.String" %>
<%@ attribute name="uploadConversationId" type="java.lang.String" %>
<%@ attribute name="droppable" type="java.lang.String" %>
<%@ attribute name="export" type="java.lang.Boolean" %>
<%@ attribute name="readOnly" type="java.lang.Boolean" %>
<%@ attribute name="onlyTable" type="java.lang.String" %>
<%@ attribute name="showReferences" type="java.lang.String" %>
<c:set var="testStepsTable">
<table<c:if test="${not empty tableId}"> id="${fn:escapeXml(tableId)}"</c:if> class="testSteps" data-owner-id="${owner.id}" data-droppable="${droppable}" data-export="${export}">
<tr><th>#</th><th><spring:message code="tags.testSteps.critical"/></th><th><spring:message code="tags.testSteps.action"/></th><th><spring:message code="tags.testSteps.expectedResult"/></th></tr>
<c:forEach items="${testSteps}" var="step" varStatus="row">
<tr class="testStep"><td>${row.index + 1}</td><td><c:if test="${step.critical}">!</c:if></td>
<td class="action">${fn:escapeXml(step.action)}<c:if test="${showReferences == 'true' and step.referrencing}"> <ui:testStepReferenceLink testStepReference="${step.referredTestStep}" source="${owner}"/></c:if></td>
<td class="expectedResult">${fn:escapeXml(step.expectedResult)}</td></tr>
</c:forEach>
<c:if test="${not readOnly}"><ui:testStepsNewRowTemplate uploadConversationId="${uploadConversationId}"/></c:if>
</table>
</c:set>
<c:choose><c:when test="${onlyTable == 'true'}">${testStepsTable}</c:when><c:otherwise><div class="testStepsContainer">${testStepsTable}</div></c:otherwise></c:choose>
