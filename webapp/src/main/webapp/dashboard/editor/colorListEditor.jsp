<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The colors of a chart widget (ColorListAttributeEditorRenderer): the request attributes value (the colors),
     valueAsList (comma separated), fieldName, fieldLabel, isMandatory, selectorId, postParamater. --%>
<tr class="widget-editor-field"><td class="${isMandatory ? 'mandatory' : 'optional'}"><label for="${selectorId}"><c:out value="${fieldLabel}"/></label></td>
<td><input type="text" id="${selectorId}"<c:if test="${postParamater ne false}"> name="params[<c:out value="${fieldName}"/>]"</c:if> value="<c:out value="${valueAsList}"/>" size="60"/>
	<c:forEach items="${value}" var="color"><span class="colorSample" style="background-color:<c:out value="${color}"/>">&nbsp;&nbsp;&nbsp;</span></c:forEach></td></tr>
