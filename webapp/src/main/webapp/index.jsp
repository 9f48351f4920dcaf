<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The start page (web.xml's welcome file; the security filter sends visitors to the login first): the projects --%>
<c:redirect url="/projects/browse.spr"/>
