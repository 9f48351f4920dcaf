<%@ tag body-content="scriptless" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="rightAligned" fragment="true" %>
<%@ attribute name="cssClass" type="java.lang.String" %>
<%@ attribute name="cssStyle" type="java.lang.String" %>
<%@ attribute name="id" type="java.lang.String" %>
<div<c:if test="${not empty id}"> id="${id}"</c:if> class="actionBar ${cssClass}" style="${cssStyle}">
<jsp:doBody/>
<c:if test="${not empty rightAligned}"><div class="rightAligned"><jsp:invoke fragment="rightAligned"/></div></c:if>
</div>
