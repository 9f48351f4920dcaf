<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The rating of a forum topic (ViewForumMessage renders it for the topic): the request attribute forumPost. --%>
<span class="forumRating" data-post="${forumPost.id}"></span>
