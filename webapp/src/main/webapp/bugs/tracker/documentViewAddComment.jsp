<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- servlet.bugs.DocumentViewCommentController (the older twin of the docview one, left out of the component scan):
     the same dialog. --%>
<jsp:include page="/bugs/tracker/docview/documentViewAddComment.jsp"/>
