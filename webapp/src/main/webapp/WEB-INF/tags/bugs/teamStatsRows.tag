<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="groups" type="java.util.List" %>
<c:forEach items="${groups}" var="group">
<tr class="teamStats" data-id="${group.id}">
<td style="padding-left: ${group.level}em;"><c:if test="${not empty group.color}"><span class="teamColor" style="background-color: ${group.color};">&nbsp;</span> </c:if>${fn:escapeXml(group.team.name)}</td>
<td class="issueCount">${group.issueCount}</td>
<td class="storyPoints">${group.storyPoints}</td>
</tr>
</c:forEach>
