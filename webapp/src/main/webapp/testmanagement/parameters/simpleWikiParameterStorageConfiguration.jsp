<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The configuration page of SimpleWikiParameterStorageConfiguration (getConfigurationJSPPage), included with the bean as
     request attribute storageConfiguration: the parameters as wiki text (parametersInWiki). --%>
<div class="parameterStorageConfiguration">
<spring:message code="testing.parameters.wiki.label" text="Parameters (wiki table)"/>:<br/>
<textarea name="parametersInWiki" rows="8" cols="80"><c:out value="${storageConfiguration.parametersInWiki}"/></textarea>
</div>
