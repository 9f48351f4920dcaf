<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="initialState" type="java.lang.Boolean" %>
<%@ attribute name="name" type="java.lang.String" %>
<input type="checkbox" name="${fn:escapeXml(name)}" value="true"<c:if test="${initialState}"> checked="checked"</c:if>/>
