<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerViewController.showFilterEditor (GET /trackers/ajax/view/filter.spr?tracker_id&field): the editor of one filter
     condition of a tracker view (field; filterNot, filterOp, filterVal: the current condition; operators and options:
     what it may compare with; flagValues for the flags field). --%>
<span class="fieldFilter" id="${htmlId}" data-field-id="${field.id}">
<label><input type="checkbox" name="not" value="true" <c:if test="${filterNot}">checked="checked"</c:if> <c:if test="${disabled}">disabled="disabled"</c:if>/> <spring:message code="tracker.view.filter.not" text="not"/></label>
<c:if test="${not empty operators}"><select name="op"><c:forEach items="${operators}" var="op"><option value="<c:out value="${op.value}"/>" <c:if test="${op.value == filterOp}">selected="selected"</c:if>><c:out value="${op.label}"/></option></c:forEach></select></c:if>
<c:choose>
<c:when test="${not empty options}"><select name="value" multiple="multiple" size="4"><c:forEach items="${options}" var="option"><option value="<c:out value="${option.key}"/>" <c:if test="${option.key == filterVal or flagValues.contains(option.key)}">selected="selected"</c:if>><c:out value="${option.value}"/></option></c:forEach></select></c:when>
<c:otherwise><input type="text" name="value" size="20" value="<c:out value="${filterVal}"/>"/></c:otherwise>
</c:choose>
</span>
