<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%-- The rows of the extended document view: each paragraph (number, name, description) and its fields. --%>
<c:forEach items="${paragraphs}" var="paragraph" varStatus="row">
<c:set var="item" value="${paragraph.value}"/>
<c:if test="${not empty decorated}">${decorated.initRow(item, row.index, row.index)}</c:if>
<tr class="requirement" id="${item.id}">
<td><strong>${paragraph.key} <c:choose><c:when test="${not empty item.id}"><a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.name}"/></a></c:when><c:otherwise><c:out value="${item.name}"/></c:otherwise></c:choose></strong>
<div class="description"><tag:transformText value="${item.description}" format="${item.descriptionFormat}" owner="${item}"/></div></td>
<c:forEach items="${selectedFields}" var="field"><td>${not empty decorated ? decorated.getRenderValue(field) : ''}</td></c:forEach>
</tr>
</c:forEach>
