<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- MxGraphController.displayDocumentGraphEditor with a revision or viewer=true: a diagram document as an image
     (exportedImage: the image markup the exporter rendered). --%>
<html>
<head><title><spring:message code="mxgraph.view.title" text="Diagram"/></title></head>
<body>
<div class="mxGraphDocument">${exportedImage}</div>
</body>
</html>
