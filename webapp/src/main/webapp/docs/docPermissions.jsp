<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The permissions of the chosen documents (Struts /proj/doc/prepareDocPermissions.do, reached from /proj/doc/browse.do
     with the selection of the session form listDocumentForm): shown by /proj/doc/permissions.spr. --%>
<c:url var="permissionsUrl" value="/proj/doc/permissions.spr"><c:forEach items="${listDocumentForm.selectedArtifactIds}" var="id"><c:param name="selectedArtifactIds" value="${id}"/></c:forEach><c:if test="${not empty param.doc_id}"><c:param name="selectedArtifactIds" value="${param.doc_id}"/></c:if></c:url>
<c:redirect url="${permissionsUrl}" context="/"/>
