<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="mode" type="java.lang.String" %>
<%@ attribute name="cbProjectID" type="java.lang.String" %>
<%@ attribute name="cbEntityTypeID" type="java.lang.String" %>
<%@ attribute name="cbEntityID" type="java.lang.String" %>
<div class="dynaWysiwygEditor" data-mode="${fn:escapeXml(mode)}" data-project-id="${fn:escapeXml(cbProjectID)}" data-entity-type-id="${fn:escapeXml(cbEntityTypeID)}" data-entity-id="${fn:escapeXml(cbEntityID)}"><jsp:doBody/></div>
