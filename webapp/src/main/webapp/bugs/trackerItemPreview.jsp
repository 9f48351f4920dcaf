<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- AjaxPreviewController.getTrackerItemPreview (rendered): an item (issue) in a tooltip: its fields (layoutList) and
     description. --%>
<div class="trackerItemPreview">
<div class="previewTitle"><a href="<c:url value="${issue.urlLink}"/>"><c:out value="${issue.keyAndId}"/></a> <c:out value="${issue.name}"/></div>
<table class="propertyTable">
<c:forEach items="${layoutList}" var="field">
<c:if test="${field.id != 3 and field.id != 80}"><c:set var="value" value="${field.getValue(issue)}"/>
<c:if test="${not empty value}"><tr><td><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/>:</td><td><c:out value="${value}"/></td></tr></c:if></c:if>
</c:forEach>
</table>
<div class="previewDescription"><tag:transformText value="${issue.description}" format="${issue.descriptionFormat}" owner="${issue}"/></div>
</div>
