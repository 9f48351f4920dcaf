<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<a class="workingSetSelector" href="<c:url value="/viewWorkingSets.spr"/>"><spring:message code="tags.workingSets"/></a>
