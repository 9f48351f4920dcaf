<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="fieldId" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<input type="color" class="colorPicker ${cssClass}" style="${cssStyle}" data-field-id="${fn:escapeXml(fieldId)}" onchange="document.getElementById('${fn:escapeXml(fieldId)}').value = this.value;"/>
