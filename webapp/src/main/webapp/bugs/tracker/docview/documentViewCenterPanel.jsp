<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The document view of a tracker: its items as numbered paragraphs (paragraphs: ReleaseId -> item, in outline order).
     Included by /bugs/browseTracker.jsp; rendered by the docview DocumentViewController (getDocumentView.spr,
     showDocumentView.spr); extended: the view with the items' fields (extendedDocumentView.jsp). --%>
<c:choose>
<c:when test="${extended}"><jsp:include page="/bugs/tracker/docview/extendedDocumentView.jsp"/></c:when>
<c:otherwise>
<div class="documentView" data-tracker-id="${tracker.id}">
<c:if test="${canCreateIssue}"><p><a href="<c:url value="/proj/tracker/submitNew.spr?tracker_id=${tracker.id}"/>"><spring:message code="issue.new.label" text="New item"/></a></p></c:if>
<jsp:include page="/bugs/tracker/docview/documentViewRows.jsp"/>
<c:if test="${not empty totalCount}"><p class="subtext"><spring:message code="tracker.documentView.count" text="{0} items" arguments="${totalCount}"/></p></c:if>
</div>
</c:otherwise>
</c:choose>
