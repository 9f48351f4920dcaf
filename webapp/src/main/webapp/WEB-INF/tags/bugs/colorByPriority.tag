<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="priority" type="java.lang.Integer" %>
<c:if test="${not empty priority}"><span class="priority priority-${priority}">&nbsp;</span></c:if>
