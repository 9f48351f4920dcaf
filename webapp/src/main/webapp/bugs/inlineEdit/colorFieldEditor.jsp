<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- DisplaytagTrackerItemsInlineEditController.renderColorField (existing: the field's value) and
     QueryConditionWidgetController.renderColorField (uniqueId, dialogCssClass): a color field's editor (fragment). --%>
<div class="colorFieldEditor ${dialogCssClass}">
<input type="text" id="${not empty uniqueId ? uniqueId : 'inlineColorField'}" name="value" size="10" value="<c:out value="${existing}"/>"/>
<ui:colorPicker fieldId="${not empty uniqueId ? uniqueId : 'inlineColorField'}"/>
</div>
