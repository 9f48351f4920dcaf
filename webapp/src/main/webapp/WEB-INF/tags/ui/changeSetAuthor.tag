<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="changeSet" type="com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto" %>
<c:if test="${not empty changeSet}">
<span class="changeSetAuthor">${fn:escapeXml(not empty changeSet.authorName ? changeSet.authorName : changeSet.submitterName)}</span>
<c:if test="${not empty changeSet.submitterName and not empty changeSet.authorName and changeSet.submitterName != changeSet.authorName}">
<span class="changeSetSubmitter">(<spring:message code="tags.changeSetAuthor.submittedBy" arguments="${changeSet.submitterName}" argumentSeparator="&#0;" htmlEscape="true"/>)</span>
</c:if>
</c:if>
