<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- TestParametersOverviewController (GET /testmanagement/showTestParametersOverview.spr?task_id): the parameters of a
     test set or test case (request attribute testParametersOverviewModel: own, inherited and used parameters). --%>
<c:set var="overview" value="${testParametersOverviewModel}"/>
<div class="testParametersOverview">
<c:choose>
<c:when test="${empty overview}"><p class="subtext"><spring:message code="testing.parameters.none" text="No parameters"/></p></c:when>
<c:otherwise>
<h4><spring:message code="testing.parameters.own" text="Own parameters"/></h4>
<tag:transformText value="${overview.ownParametersDescriptionAsWiki}" format="W" owner="${overview.item}"/>
<c:if test="${not overview.nothingInhertied}"><h4><spring:message code="testing.parameters.inherited" text="Inherited parameters"/></h4><p><c:out value="${overview.inheritedParameters}"/></p></c:if>
<h4><spring:message code="testing.parameters.used" text="Used parameters"/></h4><p><c:out value="${overview.usedParameters}"/></p>
</c:otherwise>
</c:choose>
</div>
