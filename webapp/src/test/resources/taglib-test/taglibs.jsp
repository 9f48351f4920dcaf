<%@ page contentType="text/html; charset=UTF-8" %>
<%-- One tag of each tag library (WEB-INF/tld): the tags that need the application's beans or database are
     in the branch that runs with ${param.application}; Jasper translates and compiles them either way. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ taglib prefix="acl" uri="acltaglib" %>
<%@ taglib prefix="actionmenu" uri="actionmenutaglib" %>
<%@ taglib prefix="breadcrumb" uri="breadcrumbtaglib" %>
<%@ taglib prefix="build" uri="buildtaglib" %>
<%@ taglib prefix="chart" uri="charttaglib" %>
<%@ taglib prefix="config" uri="configtaglib" %>
<%@ taglib prefix="log" uri="logtaglib" %>
<%@ taglib prefix="report" uri="reporttaglib" %>
<%@ taglib prefix="search" uri="searchtaglib" %>
<%@ taglib prefix="tracker" uri="trackertaglib" %>
<%@ taglib prefix="velocity" uri="velocitytaglib" %>
<%@ taglib prefix="navigation" uri="navigationtaglib" %>
<%@ taglib prefix="sources" uri="sourcestaglib" %>
<%@ taglib prefix="uiview" uri="uiviewtaglib" %>
<%@ taglib prefix="ui" uri="uitaglib" %>
<%@ taglib prefix="bugs" uri="bugstaglib" %>
<%@ taglib prefix="wiki" uri="wikitaglib" %>
<%@ taglib prefix="tab" uri="wikitabtaglib" %>
<html><body>
<p id="tag"><tag:stringShortener value="abcdefghijklmnopqrstuvwxyz" targetSize="10"/></p>
<p id="acl"><acl:isAnonymousUser var="anonymous">anonymous</acl:isAnonymousUser></p>
<jsp:useBean id="actions" class="java.util.LinkedHashMap"/>
<jsp:useBean id="help" class="com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem"/>
<c:set var="help" value="${help.setLabel('Help').setUrl('/help.spr')}"/>
<c:set target="${actions}" property="help" value="${help}"/>
<p id="actionmenu"><actionmenu:actionLink actions="${actions}" keys="help"/></p>
<p id="chart"><chart:query name="burndown" var="dataset"/>${dataset.size()} rows</p>
<p id="log"><log:catch var="failure"><tag:stringShortener value=""/></log:catch></p>
<p id="velocity"><velocity:velocityView script="#set($answer = 6 * 7)$answer"/></p>
<p id="navigation"><navigation:history command="list" var="history"/>${empty history ? 'no history' : 'history'}</p>
<p id="sources"><sources:showSymbolInfo/></p>
<p id="ui"><ui:noSummaryPlaceholder value=""/></p>
<p id="bugs"><bugs:renderReferences ids="1,2" labelMap="${{'1': 'First', '2': 'Second'}}"/></p>
<p id="wiki"><wiki:editor editorId="text" formatSelectorName="format" formatSelectorValue="W">Some text</wiki:editor></p>
<p id="tab"><tab:wikiFormatSelect name="format" value="H"/></p>
<c:if test="${param.application}">
<breadcrumb:breadCrumbsId showLast="false"/>
<build:buildLogList var="logs" recent="true"/>
<config:userSetting setting="1" defaultValue="none"/>
<report:info doc_id="1" var="report"/>
<search:flatTextSearchResultItem resultDto="${null}"/>
<tracker:userTrackers var="trackers"/>
<uiview:trackerItemPath item="${null}"/>
</c:if>
</body></html>
