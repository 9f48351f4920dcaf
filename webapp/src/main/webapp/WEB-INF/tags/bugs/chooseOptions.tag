<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="id" type="java.lang.Integer" %>
<%@ attribute name="property" type="java.lang.String" %>
<%@ attribute name="tracker" type="java.lang.Integer" %>
<%@ attribute name="status" type="java.lang.Integer" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="field" type="com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto" %>
<%@ attribute name="options" type="java.util.List" %>
<%@ attribute name="decorator" type="com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator" %>
<select name="${fn:escapeXml(property)}" id="${fn:escapeXml(property)}_${id}" data-tracker-id="${tracker}" data-status-id="${status}" data-field-id="${field.id}"<c:if test="${field.multipleSelection}"> multiple="multiple"</c:if><c:if test="${disabled}"> disabled="disabled"</c:if>>
<c:forEach items="${options}" var="option"><option value="${fn:escapeXml(option.value)}">${fn:escapeXml(option.label)}</option></c:forEach>
</select>
