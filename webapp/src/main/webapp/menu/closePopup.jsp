<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Shown after a form that ran in a popup window (or as a page of its own) was saved: the same as
     closeInlinePopup.jsp (parameters targetURL, noReload, callback, executeJS). --%>
<jsp:include page="/menu/closeInlinePopup.jsp"/>
