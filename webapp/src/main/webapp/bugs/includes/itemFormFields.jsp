<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%-- The fields of an item's editor (command addUpdateTaskForm: AddUpdateTaskCommand and its subclasses), included by
     the editor pages of BaseAddUpdateTaskController's handlers. Each editable field of the layout binds as the command
     does: summary (3) and details (80) directly, choice fields as fieldValues[id].choiceFieldValues, the others as
     fieldValues[id].customFieldValue, reference fields as the form's fieldReferenceData (e.g. the item a new referring
     item refers to, source_task_id). errors: the BindingResult (with the form's own validation). --%>
<c:set var="form" value="${addUpdateTaskForm}"/>
<c:set var="item" value="${form.trackerItem}"/>
<ui:showErrors errors="${not empty errors ? errors : requestScope['org.springframework.validation.BindingResult.addUpdateTaskForm']}"/>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<input type="hidden" name="tracker_id" value="${form.tracker_id}"/>
<c:if test="${not empty form.task_id}"><input type="hidden" name="task_id" value="${form.task_id}"/></c:if>
<c:if test="${not empty form.transition_id}"><input type="hidden" name="transition_id" value="${form.transition_id}"/></c:if>
<c:if test="${not empty form.parent_id}"><input type="hidden" name="parent_id" value="${form.parent_id}"/><input type="hidden" name="position" value="${form.position}"/></c:if>
<c:if test="${not empty requestScope._previous_view_id}"><input type="hidden" name="_previous_view_id" value="<c:out value="${requestScope._previous_view_id}"/>"/></c:if>
<c:if test="${not empty param.isPopup}"><input type="hidden" name="isPopup" value="true"/><input type="hidden" name="noReload" value="<c:out value="${param.noReload}"/>"/><input type="hidden" name="callback" value="<c:out value="${param.callback}"/>"/></c:if>
<table class="formTableWithSpacing itemFields">
<c:forEach items="${form.layoutList}" var="field">
<c:if test="${form.editable[field.id] and not field.table and not field.tableColumn and field.id != 88 and field.id != 79 and field.id != 78 and field.id != 76}">
<c:set var="fieldId" value="${field.id.toString()}"/>
<tr><td class="${field.required ? 'mandatory' : 'optional'}"><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/>:</td>
<td>
<c:choose>
<c:when test="${field.id == 3}"><input type="text" name="summary" size="80" maxlength="255" value="<c:out value="${form.summary}"/>"/></c:when>
<c:when test="${field.id == 80}"><textarea name="details" rows="8" cols="80"><c:out value="${form.details}"/></textarea><input type="hidden" name="descriptionFormat" value="${not empty form.descriptionFormat ? form.descriptionFormat : 'W'}"/></c:when>
<c:when test="${field.dynamicChoice}"><bugs:chooseReferences tracker_id="${form.tracker_id}" task_id="${item.id}" label="${field}" ids="${form.getReferenceFieldIds(field.id)}" fieldName="${form.getReferenceFieldName(field)}" htmlId="reference_${field.id}"/></c:when>
<c:when test="${field.choiceField}">
<c:set var="selectedValues" value="${form.getChoiceFieldValues(fieldId)}"/>
<select name="fieldValues[${field.id}].choiceFieldValues"<c:if test="${field.multipleSelection}"> multiple="multiple" size="5"</c:if>>
<c:if test="${not field.multipleSelection}"><option value=""><spring:message code="tracker.field.value.none" text="--"/></option></c:if>
<c:forEach items="${form.getChoiceOptions(fieldId)}" var="option">
<c:set var="isSelected" value="${false}"/><c:forEach items="${selectedValues}" var="v"><c:if test="${v == option.value}"><c:set var="isSelected" value="${true}"/></c:if></c:forEach>
<option value="<c:out value="${option.value}"/>" <c:if test="${isSelected}">selected="selected"</c:if>><c:out value="${option.label}"/></option>
</c:forEach>
</select>
</c:when>
<c:when test="${field.booleanField}"><select name="fieldValues[${field.id}].customFieldValue"><option value=""></option>
<option value="true" <c:if test="${form.getCustomFieldValue(fieldId) == true}">selected="selected"</c:if>><spring:message code="boolean.true" text="true"/></option>
<option value="false" <c:if test="${form.getCustomFieldValue(fieldId) == false}">selected="selected"</c:if>><spring:message code="boolean.false" text="false"/></option></select></c:when>
<c:when test="${field.wikiTextField}"><textarea name="fieldValues[${field.id}].customFieldValue" rows="4" cols="80"><c:out value="${form.getCustomFieldValue(fieldId)}"/></textarea></c:when>
<c:otherwise><input type="text" name="fieldValues[${field.id}].customFieldValue" size="${field.textField ? 60 : 20}" value="<c:out value="${form.getCustomFieldValue(fieldId)}"/>"/>
<c:if test="${field.dateField}"> <span class="subtext"><c:out value="${form.user.dateFormatPattern}"/></span></c:if></c:otherwise>
</c:choose>
</td></tr>
</c:if>
</c:forEach>
<c:if test="${not empty item.id and canAddComment}">
<tr><td class="optional"><spring:message code="comment.label" text="Comment"/>:</td><td><textarea name="comment" rows="3" cols="80"><c:out value="${form.comment}"/></textarea><input type="hidden" name="commentFormat" value="W"/></td></tr>
</c:if>
</table>
