<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="uploadConversationId" type="java.lang.String" %>
<tr class="testStep newTestStep">
<td class="critical"><input type="checkbox" name="critical" value="true"/></td>
<td class="action"><textarea name="action" rows="3" cols="40"></textarea></td>
<td class="expectedResult"><textarea name="expectedResult" rows="3" cols="40"></textarea>
<c:if test="${not empty uploadConversationId}"><input type="hidden" name="uploadConversationId" value="${fn:escapeXml(uploadConversationId)}"/></c:if></td>
</tr>
