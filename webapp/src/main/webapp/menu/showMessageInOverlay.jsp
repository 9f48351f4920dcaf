<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%-- A message (model "message": a message key) in an overlay, e.g. TestRunnerAddBugController when the session lost its data --%>
<html>
<head><title><spring:message code="${message}" text="${message}"/></title></head>
<body>
<ui:globalMessages/>
<p class="information"><spring:message code="${message}" text="${message}"/></p>
</body>
</html>
