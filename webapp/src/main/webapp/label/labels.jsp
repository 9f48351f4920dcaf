<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The tags of the user (Struts /proj/label/labels.do, LabelCrudAction.populate): labels. Each is opened, renamed
     (editLabel.do) or deleted (deleteLabel.do) by its menu (labelsPageContextActionMenuBuilder). --%>
<html>
<head><title><spring:message code="label.labels.label" text="Tags"/></title><meta name="module" content="labels"/></head>
<body>
<h1><spring:message code="label.labels.label" text="Tags"/></h1>
<ui:globalMessages/>
<html:errors/>
<table class="displaytag" id="labels">
	<c:forEach items="${labels}" var="label">
		<tr>
			<td><a href="<c:url value="/proj/label/displayLabeledContent.do"><c:param name="labelId" value="${label.id}"/></c:url>"><c:out value="${label.name}"/></a></td>
			<td><am:actionLink builder="labelsPageContextActionMenuBuilder" subject="${label}"/></td>
		</tr>
	</c:forEach>
	<c:if test="${empty labels}"><tr><td><spring:message code="table.nothing.found"/></td></tr></c:if>
</table>
</body>
</html>
