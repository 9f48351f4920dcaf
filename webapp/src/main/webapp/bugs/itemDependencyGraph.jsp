<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TrackerController.displayTrackerItemDependencyGraph (GET /proj/tracker/itemDependencyGraph.spr): the item's
     references as a diagram (graphHtmlMarkup). --%>
<html>
<head><title><spring:message code="tracker.item.dependencyGraph.label" text="Dependency graph"/></title></head>
<body>
<div class="itemDependencyGraph">${graphHtmlMarkup}</div>
</body>
</html>
