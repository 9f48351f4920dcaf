<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="sourcestaglib" prefix="sources" %>
<%-- Struts /proj/sources/symbolInfo.do (forward), the link of a symbol in a highlighted source file (Scanner): the symbol
     of the request's parameters (symbolName, type, className, packageName, arguments, fileType, attr: its modifier bits) as
     sources:showSymbolInfo (ShowSymbolInfo) writes it, with its links to the symbol's cross references. --%>
<html>
<head><title><c:out value="${param.symbolName}"/></title></head>
<body>
<h1><c:out value="${param.symbolName}"/></h1>
<sources:showSymbolInfo/>
</body>
</html>
