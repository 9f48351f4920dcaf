<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="am" uri="actionmenutaglib" %>
<%-- TrackerItemDetailsController.displayTrackerItem (its trackerItemView and configItemView; reached through
     RestfulUrlController for /issue/{id} and /item/{id}): an item (task, the shown revision taskRevision, head), its
     fields (layout, rendered by decorated), description, comments (itemAttachments), test steps, the actions
     (actionBuilder, the transitions) and the tabs (history, references, children, source code, traceability; #task-traceability-tab opens it), loaded on demand. --%>
<c:set var="itemUrl" value="${pageContext.request.contextPath}${requestURI}"/>
<html>
<head><title><c:out value="${task.keyAndId}"/> <c:out value="${task.name}"/></title><meta name="module" content="tracker"/></head>
<body>
<ui:globalMessages/>
<div class="itemHeader">
<a href="<c:url value="${tracker.urlLink}"/>"><c:out value="${tracker.name}"/></a> &raquo;
<h2 class="itemTitle"><c:out value="${task.keyAndId}"/> <c:out value="${task.name}"/></h2>
<c:if test="${not headRevision}"><p class="warning"><spring:message code="issue.revision.notHead" text="This is an earlier version of the item."/> <a href="${headUrl}"><spring:message code="issue.revision.head" text="Current version"/></a></p></c:if>
<c:if test="${not empty itemLocker}"><p class="warning"><spring:message code="issue.locked.label" text="Locked by"/> <c:out value="${itemLocker.name}"/></p></c:if>
<c:if test="${not empty branchSwitchWarningTargetName}"><p class="warning"><spring:message code="tracker.branching.switch.warning" text="You are now on"/> <c:out value="${branchSwitchWarningTargetName}"/></p></c:if>
</div>

<div class="itemActions">
<c:if test="${editable}"><a class="actionLink" href="<c:url value="/proj/tracker/addUpdateTrackerItem.spr?task_id=${task.id}"/>"><spring:message code="button.edit"/></a></c:if>
<c:if test="${editable}"><c:catch var="transitionsError"><am:actionLink builder="trackerItemTransitionsActionsMenuBuilder" subject="${task}"/></c:catch></c:if>
<%-- the item menu's entries for this page (configItemActionsMenuBuilder's for a release, test case or other configuration item); its
     cut, copy, paste, copy/move to and delete scripts (the layout's) work on the item's tracker, issueCopyMoveContext --%>
<c:catch var="actionsError"><am:actionLink builder="${actionBuilder}" subject="${task}" keys="newTrackerItem,addSubTask,addAttachment,addAssociation,addLabel,Favourite,viewTraceabilityBrowser,Follow,subscribeOthers,addReminder,cut,copy,pasteBefore,pasteAfter,pasteChild,copyTo,moveTo,delete,newItemBefore,newItemAfter,useAsTemplate,newTestRun*,runTestRun,goToTestSetRun,showCoverage,versionStats,planner,cardboard,bubbleChart,traceability,import,exportToWord,setAsRoot,referenceSettings"/></c:catch>
<c:catch var="referringError"><am:actionLink builder="trackerItemReferringItemActionsMenuBuilder" subject="${task}"/></c:catch>
<a class="actionLink" href="<c:url value="/notifications.spr?task_id=${task.id}"/>"><spring:message code="tracker.notification.label" text="Notifications"/></a>
</div>
<script type="text/javascript">var issueCopyMoveContext = {tracker: {id: ${tracker.id}, projectId: ${tracker.project.id}}};</script>

<table class="propertyTable itemFields">
<c:forEach items="${layout.fields}" var="field">
<c:if test="${not field.hidden and field.id != 3 and field.id != 80 and field.id != 88 and not field.table and not field.tableColumn}">
<c:set var="fieldValue" value="${decorated.getRenderValue(field)}"/>
<c:if test="${not empty fieldValue}"><tr><td class="fieldLabel"><spring:message code="tracker.field.${field.label}.label" text="${field.label}"/>:</td><td class="fieldValue">${fieldValue}</td></tr></c:if>
</c:if>
</c:forEach>
</table>

<div class="itemDescription"><tag:transformText value="${task.description}" format="${task.descriptionFormat}" owner="${task}"/></div>

<c:if test="${not empty testSteps}">
<h4><spring:message code="testmanagement.testSteps.label" text="Test steps"/></h4>
<table class="displaytag testSteps"><thead><tr><th>#</th><th><spring:message code="testmanagement.testStep.action" text="Action"/></th><th><spring:message code="testmanagement.testStep.expectedResult" text="Expected result"/></th></tr></thead>
<tbody><c:forEach items="${testSteps}" var="step" varStatus="st"><tr><td>${st.count}</td><td><c:out value="${step.action}"/></td><td><c:out value="${step.expectedResult}"/></td></tr></c:forEach></tbody></table>
</c:if>
<c:if test="${not empty testSetTestCases}">
<h4><spring:message code="tracker.type.Testcase.plural"/></h4>
<ul><c:forEach items="${testSetTestCases}" var="testCase"><li><a href="<c:url value="${testCase.urlLink}"/>"><c:out value="${testCase.keyAndId}"/></a> <c:out value="${testCase.name}"/></li></c:forEach></ul>
</c:if>
<c:if test="${not empty testCaseRuns}">
<h4><spring:message code="testmanagement.testCaseRuns.label" text="Test case runs"/></h4>
<ul><c:forEach items="${testCaseRuns}" var="run"><li><a href="<c:url value="${run.delegate.urlLink}"/>"><c:out value="${run.delegate.keyAndId}"/></a> <c:out value="${run.delegate.name}"/> <c:out value="${run.delegate.status.name}"/></li></c:forEach></ul>
</c:if>

<div class="itemTabs">
<h4><spring:message code="comments.label" text="Comments"/></h4>
<jsp:include page="/bugs/renderComments.jsp"/>
<c:if test="${canAddComment}"><jsp:include page="/bugs/includes/commentForm.jsp"><jsp:param name="itemId" value="${task.id}"/></jsp:include></c:if>
<c:forEach items="${['itemHistory','relations','children','scmHistory','traceability']}" var="tab">
<details class="itemTab" id="task-${tab}-tab" data-tab="${tab}" ontoggle="loadItemTab(this)">
<summary><spring:message code="issue.tab.${tab}" text="${tab == 'itemHistory' ? 'History' : (tab == 'relations' ? 'References' : (tab == 'children' ? 'Children' : (tab == 'scmHistory' ? 'Source code' : 'Traceability')))}"/></summary>
<div class="tabContent"></div>
</details>
</c:forEach>
</div>
<script type="text/javascript">
var itemTabUrls = {
	itemHistory: "<c:url value="/itemdetails/itemHistory.spr?itemId=${task.id}"/>",
	relations: "<c:url value="/trackers/ajax/getTrackerItemRelations.spr?task_id=${task.id}"/>",
	children: "<c:url value="/trackers/ajax/getChildren.spr?parent=${task.id}&columns=3,7,5"/>",
	scmHistory: "<c:url value="/itemdetails/scmHistory.spr?itemId=${task.id}"/>",
	traceability: "<c:url value="/proj/tracker/loadItemTraceability.spr?itemId=${task.id}"/>"
};
function loadItemTab(details) {
	var content = details.querySelector(".tabContent");
	if (!details.open || content.getAttribute("data-loaded")) { return; }
	content.setAttribute("data-loaded", "true");
	fetch(itemTabUrls[details.getAttribute("data-tab")].replace(/&amp;/g, "&"), {credentials: "same-origin", headers: {"X-Requested-With": "XMLHttpRequest"}})
		.then(function(response) { return /json/.test(response.headers.get("Content-Type")) ? response.json() : response.text(); })
		.then(function(html) { content.innerHTML = html; });
}
<%-- the tab the address names (a release's Traceability entry: /item/N#task-traceability-tab) opens --%>
function openItemTab() {
	var tab = location.hash && document.getElementById(location.hash.substring(1));
	if (tab) { tab.open = true; }
}
window.addEventListener("hashchange", openItemTab);
openItemTab();
function createIssueReminder(link, itemId) {
	var at = prompt("<spring:message code="issue.reminder.at.label" text="Remind me at (yyyy-MM-dd HH:mm)"/>");
	if (at) {
		fetch("<c:url value="/trackers/ajax/addReminder.spr"/>?task_id=" + itemId, {method: "POST", credentials: "same-origin", headers: {"Content-Type": "application/json"}, body: JSON.stringify({level: 0, at: at})})
			.then(function(response) { return response.json(); })
			.then(function(error) { alert(error ? error.message : "<spring:message code="issue.reminder.added" text="The reminder is set."/>"); });
	}
	return false;
}
</script>
</body>
</html>
