<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%-- The picture and name of the author of a forum message (ViewForumMessage renders it for each message): the request
     attribute submitter. --%>
<c:if test="${not empty submitter}">
	<img class="userPhoto" src="<c:url value="/user/photo/${submitter.id}"/>" width="32" height="32" alt=""/><br/>
	<tag:userLink user_id="${submitter.id}"/>
</c:if>
