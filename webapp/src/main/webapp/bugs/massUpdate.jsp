<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%-- MassUpdateTaskAction (Struts /proj/tracker/massUpdate.do, form massUpdateTaskForm; its input page): the same change
     to several items (task_id_list; selectedTasks): each field keeps its values unless another value is chosen
     (choiceFieldValues(id), customFieldValue(id) as Struts mapped properties; summary): a field left at the form's
     "don't modify" value (its getter's value while the field is not to be updated) is not changed. Opened by GET, the form's
     validation refuses the method to show this page; only a save's errors are shown. --%>
<c:set var="form" value="${massUpdateTaskForm}"/>
<html>
<head><title><spring:message code="issue.massEdit.title" text="Mass edit"/></title></head>
<body>
<c:if test="${pageContext.request.method == 'POST'}"><html:errors/></c:if>
<form action="<c:url value="/proj/tracker/massUpdate.do"/>" method="post">
<input type="hidden" name="tracker_id" value="${form.tracker_id}"/>
<c:forEach items="${form.task_id_list}" var="id"><input type="hidden" name="clipboard_task_id" value="${id}"/><input type="hidden" name="task_id_list" value="${id}"/></c:forEach>
<p><spring:message code="issue.massEdit.items" text="Items"/>: <c:forEach items="${form.selectedTasks}" var="item" varStatus="st"><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.keyAndId}"/></a><c:if test="${not st.last}">, </c:if></c:forEach></p>
<table class="formTableWithSpacing">
<c:forEach items="${form.listLayout}" var="field">
<c:set var="fieldId" value="${field.id.toString()}"/>
<tr><td><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/>:</td><td>
<c:choose>
<c:when test="${field.choiceField}"><select name="choiceFieldValues(${field.id})"><c:forEach items="${form.getChoiceOptions(fieldId)}" var="option"><option value="<c:out value="${option.value}"/>"><c:out value="${option.label}"/></option></c:forEach></select></c:when>
<c:when test="${field.id == 3}"><input type="text" name="summary" size="60" value="<c:out value="${form.summary}"/>"/></c:when>
<c:otherwise><input type="text" name="customFieldValue(${field.id})" size="30" value="<c:out value="${form.getCustomFieldValue(fieldId)}"/>"/></c:otherwise>
</c:choose>
</td></tr>
</c:forEach>
</table>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/>
<input type="submit" class="cancelButton" name="org.apache.struts.taglib.html.CANCEL" value="<spring:message code="button.cancel"/>"/>
</form>
</body>
</html>
