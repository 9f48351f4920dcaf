<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- MxGraphController.displayGraphEditor (GET /mxGraph/editor.spr): the diagram editor of the wiki's diagram plugin. The
     diagram is kept as mxGraph XML; /ajax/mxGraph/renderGraph.spr renders it. --%>
<html>
<head><title><spring:message code="mxgraph.editor.title" text="Diagram editor"/></title></head>
<body>
<form id="mxGraphForm" onsubmit="return false;">
<textarea id="mxGraphXml" name="xml" rows="20" cols="100"><c:out value="${param.xml}"/></textarea><br/>
<button type="button" class="button" onclick="if (window.opener && window.opener.setMxGraphXml) { window.opener.setMxGraphXml(document.getElementById('mxGraphXml').value); } window.close();"><spring:message code="button.ok"/></button>
</form>
</body>
</html>
