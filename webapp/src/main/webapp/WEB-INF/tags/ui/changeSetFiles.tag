<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="changeSet" type="com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto" %>
<%@ attribute name="showChangedRevisions" type="java.lang.Boolean" %>
<c:if test="${not empty changeSet}">
<table class="changeSetFiles">
<c:forEach items="${changeSet.changeFiles}" var="file">
<tr><td class="action">${fn:escapeXml(file.action)}</td><td class="path">${fn:escapeXml(file.path)}</td>
<c:if test="${showChangedRevisions}"><td class="revisions">${fn:escapeXml(file.oldRevision)} &rarr; ${fn:escapeXml(file.newRevision)}</td></c:if></tr>
</c:forEach>
</table>
</c:if>
