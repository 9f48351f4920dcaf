<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- Two baselines of a project (or of a document) compared (ArtifactController.compareBaselines,
     /proj/doc/compareBaselines.spr?baseline1=&baseline2=&doc_id=): first, second, noDifference, tabs (id, modelAttributeName,
     i18nKey, display) with a page of the differences of each tab under its modelAttributeName, stats, diffTypes,
     baselineRenderer, baselineDecorator. --%>
<html>
<head><title><spring:message code="project.baselines.compare.label"/></title></head>
<body>
<h1><spring:message code="project.baselines.compare.label"/>: <c:out value="${first.name}"/> - <c:out value="${second.name}"/></h1>
<ui:globalMessages/>
<c:choose>
	<c:when test="${noDifference}"><p><spring:message code="baseline.compare.noDifference" text="No differences."/></p></c:when>
	<c:otherwise>
		<c:forEach items="${tabs}" var="tab">
			<c:if test="${tab.display}">
				<h3><spring:message code="${tab.i18nKey}" text="${tab.id}"/></h3>
				<ul id="${tab.id}"><c:forEach items="${requestScope[tab.modelAttributeName].list}" var="diff"><li><c:out value="${diff}"/>
					<%-- a changed wiki page's or tracker's Show Diff (its two versions, in a window of their own) --%>
					<c:catch var="diffMenuError"><am:actionLink builder="newSkinArtifactListContextActionMenuBuilder" subject="${diff}" keys="Show diff"/></c:catch></li></c:forEach></ul>
			</c:if>
		</c:forEach>
	</c:otherwise>
</c:choose>
</body>
</html>
