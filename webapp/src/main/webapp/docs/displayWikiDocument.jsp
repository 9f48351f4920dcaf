<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- A wiki note (a document of wiki markup; Struts /proj/doc/displayWikiDocument.do?doc_id=, a forward to this page):
     its properties and content are on the document page. --%>
<c:redirect url="/proj/doc/details.spr"><c:param name="doc_id" value="${param.doc_id}"/><c:if test="${not empty param.revision}"><c:param name="revision" value="${param.revision}"/></c:if></c:redirect>
