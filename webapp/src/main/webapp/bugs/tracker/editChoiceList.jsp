<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%-- EditChoiceListAction (Struts /proj/tracker/editChoiceList.do, saved by /proj/tracker/saveChoiceList.do; form
     editChoiceListForm): the options of a choice field (name) of a tracker: per row id, label and visible (indexed
     properties id[i], label[i], visible[i]); blank rows add options; ADD_MORE saves and shows more rows. --%>
<c:set var="form" value="${editChoiceListForm}"/>
<html>
<head><title><spring:message code="tracker.choiceList.edit.title" text="Choice options"/>: <c:out value="${form.name}"/></title></head>
<body>
<html:errors/>
<p><c:out value="${tracker.name}"/> &raquo; <c:out value="${form.name}"/></p>
<form action="<c:url value="/proj/tracker/saveChoiceList.do"/>" method="post">
<input type="hidden" name="tracker_id" value="${form.tracker_id}"/>
<input type="hidden" name="label_id" value="${form.label_id}"/>
<c:if test="${not empty form.targetURL}"><input type="hidden" name="targetURL" value="<c:out value="${form.targetURL}"/>"/></c:if>
<table class="displaytag">
<thead><tr><th>id</th><th><spring:message code="tracker.choiceList.label" text="Option"/></th><th><spring:message code="tracker.choiceList.visible" text="Visible"/></th></tr></thead>
<tbody>
<c:forEach items="${form.label}" var="label" varStatus="st">
<tr><td><input type="hidden" name="id[${st.index}]" value="${form.id[st.index]}"/>${form.id[st.index]}</td>
<td><input type="text" name="label[${st.index}]" size="40" value="<c:out value="${label}"/>"/></td>
<td><input type="checkbox" name="visible[${st.index}]" value="true" <c:if test="${form.visible[st.index] != false}">checked="checked"</c:if>/></td></tr>
</c:forEach>
</tbody>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="button" name="ADD_MORE" value="<spring:message code="tracker.choiceList.addMore" text="Save and add more"/>"/>
<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
