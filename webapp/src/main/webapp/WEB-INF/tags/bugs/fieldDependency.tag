<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ attribute name="id" type="java.lang.Integer" %>
<%@ attribute name="tracker" type="java.lang.Integer" %>
<%@ attribute name="status" type="java.lang.Integer" %>
<%@ attribute name="field" type="com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto" %>
<%@ attribute name="disabled" type="java.lang.Boolean" %>
<%@ attribute name="decorator" type="com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator" %>
<%@ attribute name="context" type="javax.servlet.jsp.JspContext" %>
<span class="fieldDependency" data-id="${id}" data-tracker-id="${tracker}" data-status-id="${status}" data-field-id="${field.id}" data-disabled="${disabled}"></span>
