<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="taglib" prefix="tag" %>
<%@ taglib uri="actionmenutaglib" prefix="am" %>
<%-- The action bar of a wiki page (displayPage.jsp includes it; WikiAjaxEditController renders it alone):
     wikiPage, pageRevision, canEditPage, PAGE_LOCKER, userCanBrowseHistory, userCanDiffRevisions. Then the page's menu
     (wikiPageActionMenuBuilder) for what these links do not do: comment, association, tag, star, Word export and import,
     export of several pages, into a tracker, markup, properties, parent, copy and paste, child dashboard, follow. --%>
<div class="actionBar" id="wikiActionBar">
	<c:if test="${canEditPage and empty PAGE_LOCKER}">
		<a href="<c:url value="/proj/wiki/editWikiPage.spr"><c:param name="doc_id" value="${wikiPage.id}"/></c:url>"><spring:message code="wiki.edit.label" text="Edit"/></a>
		| <a href="<c:url value="/proj/wiki/createWikiPage.spr"><c:param name="parent_id" value="${wikiPage.id}"/></c:url>"><spring:message code="wiki.child.create.label"/></a>
		| <a href="<c:url value="/proj/wiki/lockWikiPage.spr"><c:param name="doc_id" value="${wikiPage.id}"/></c:url>"><spring:message code="document.lock.label"/></a> |
	</c:if>
	<c:if test="${not empty PAGE_LOCKER}">
		<spring:message code="document.lockedBy.label"/> <tag:userLink user_id="${PAGE_LOCKER.id}"/>
		| <a href="<c:url value="/proj/wiki/unlockWikiPage.spr"><c:param name="doc_id" value="${wikiPage.id}"/></c:url>"><spring:message code="document.unlock.label"/></a> |
	</c:if>
	<a href="<c:url value="/proj/wiki/displayWikiPageProperties.spr"><c:param name="doc_id" value="${wikiPage.id}"/></c:url>"><spring:message code="document.properties.label"/></a>
	<c:if test="${userCanDiffRevisions}">
		| <a href="<c:url value="/proj/wiki/compareWikiPageRevisions.spr"><c:param name="doc_id" value="${wikiPage.id}"/></c:url>"><spring:message code="wiki.compare.latest.label"/></a>
	</c:if>
	<c:if test="${canEditPage and wikiPage.deletable}">
		| <a href="<c:url value="/proj/wiki/deleteWikiPage.spr"><c:param name="doc_id" value="${wikiPage.id}"/></c:url>" onclick="return confirm('<spring:message code="wiki.delete.confirm" text="Delete this page?" javaScriptEscape="true"/>');"><spring:message code="button.delete"/></a>
	</c:if>
	<am:actionLink builder="wikiPageActionMenuBuilder" subject="${wikiPage}"
		keys="comment,Add Association,label,Favourite,exportOneWikiPage,importOneWikiPage,exportWikiPages,ExportToTracker,viewInOtherFormat,editWikiPageProperties,showParent,copyWiki,paste,addChildDashboard,Follow"/>
</div>
