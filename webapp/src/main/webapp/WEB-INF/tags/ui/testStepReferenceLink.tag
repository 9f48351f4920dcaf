<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="testStepReference" type="com.oblavel.codebeamer.manager.testmanagement.TestStepReference" %>
<%@ attribute name="source" type="com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto" %>
<c:if test="${not empty testStepReference}">
<a class="testStepReferenceLink" href="<c:url value="${testStepReference.openURL}"/>">${fn:escapeXml(testStepReference.asString)}</a>
</c:if>
