<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- DocumentViewOverlayIssueController.create: the new item is saved; the document view under the overlay is reloaded. --%>
<jsp:forward page="/menu/closeInlinePopup.jsp"/>
