<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ attribute name="errors" type="org.springframework.validation.BindingResult" %>
<c:if test="${not empty errors and errors.errorCount > 0}">
<ul class="errors"><c:forEach items="${errors.allErrors}" var="error"><li class="error"><spring:message message="${error}" htmlEscape="true"/></li></c:forEach></ul>
</c:if>
