<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- The paragraphs of a document view (paragraphs: ReleaseId -> item): number, name (a link to the item) and description,
     with the item's comments and attachments on demand (/proj/tracker/ajax/getCommentsAndAttachments.spr) and its menu
     (documentViewActionsMenuBuilder; its scripts, the layout's trackerObject, work on the paragraphs by their ids) and its referring-item entries. --%>
<c:forEach items="${paragraphs}" var="paragraph">
<c:set var="item" value="${paragraph.value}"/>
<div class="requirement" id="${item.id}" data-level="${paragraph.key.level}">
<h3 class="paragraphTitle"><span class="releaseid">${paragraph.key}</span> <a href="<c:url value="${item.urlLink}"/>"><c:out value="${item.name}"/></a>
<span class="subtext"><c:out value="${item.keyAndId}"/><c:if test="${not empty item.status}"> &middot; <c:out value="${item.status.name}"/></c:if></span></h3>
<div class="paragraphActions"><am:actionLink builder="documentViewActionsMenuBuilder" subject="${item}" keys="open,openInNewTab,newItemBeforeAjax,newItemAfterAjax,newChildAjax,ajaxCopy,pasteBefore,pasteAfter,pasteChild,addAttachment,addAssociationOverlay,delete"/></div>
<%-- its referring-item entries (overlayTrackerItemReferringItemActionsMenuBuilder, by its licence and option checks): new referring items, then
     each submenu's trackers (generate a test case, risk or mitigation requirement, create a test run) and the items it refers to or is referred by --%>
<c:set var="rowRequest" value="${pageContext.request}"/>
<spring:eval expression="@overlayTrackerItemReferringItemActionsMenuBuilder.build(rowRequest, rowRequest.userPrincipal, item)" var="referringActions"/>
<div class="referringActions"><am:actionLink actions="${referringActions}" keys="newReferringTrackerItem*"/>
<c:forEach items="${referringActions}" var="entry"><c:if test="${not empty entry.value.children}"><span class="referringMenu ${entry.key}"><spring:message code="${entry.value.label}" text="${entry.value.label}"/>:
<c:forEach items="${entry.value.children}" var="child"><c:if test="${not child.disabled and not child.separator}">${child.renderAsHTMLLink(rowRequest, false, true, false, null, 'actionLink')} </c:if></c:forEach></span></c:if></c:forEach></div>
<div class="description"><tag:transformText value="${item.description}" format="${item.descriptionFormat}" owner="${item}"/></div>
<c:if test="${canViewCommentsAttachments != false}">
<details class="requirementComments" ontoggle="if (this.open && !this.getAttribute('data-loaded')) { var d = this; d.setAttribute('data-loaded', 'true'); fetch('<c:url value="/proj/tracker/ajax/getCommentsAndAttachments.spr?issue_id=${item.id}"/>', {credentials: 'same-origin'}).then(function(r) { return r.text(); }).then(function(h) { d.querySelector('div').innerHTML = h; }); }">
<summary><spring:message code="comments.label" text="Comments"/></summary><div></div></details>
</c:if>
</div>
</c:forEach>
<c:if test="${empty paragraphs}"><p class="subtext"><spring:message code="tracker.documentView.empty" text="There are no items."/></p></c:if>
