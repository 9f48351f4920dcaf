<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Shown after a form that ran in an inline popup (overlay iframe) or as a page of its own was saved.
     Parameters: targetURL (context-relative or absolute; where to go next), noReload (true: the opener is not reloaded),
     callback / executeJS (a function of the opener to call), taskId. In an overlay the opener page is updated and the
     overlay closed; as a page of its own it goes on to targetURL, else back to the page before the form. The messages the
     handler put for this request (e.g. a join request sent or refused) are shown instead, and the page stays until the
     user goes on. --%>
<c:set var="target" value="${param.targetURL}"/>
<c:if test="${fn:startsWith(target, '/') and not fn:startsWith(target, '//') and not (not empty pageContext.request.contextPath and fn:startsWith(target, pageContext.request.contextPath.concat('/')))}">
	<c:set var="target" value="${pageContext.request.contextPath}${target}"/>
</c:if>
<c:if test="${not (fn:startsWith(target, '/') or fn:startsWith(target, 'http://') or fn:startsWith(target, 'https://')) or fn:startsWith(target, '//')}">
	<c:set var="target" value=""/>
</c:if>
<html>
<head><title><spring:message code="popup.closing.title"/></title><meta name="decorator" content="popup"/></head>
<body>
<%@ include file="/WEB-INF/jspf/localMessages.jspf" %>
<c:set var="closing" value="${empty localMessages or localMessages.isEmpty()}"/>
<p><c:if test="${closing}"><spring:message code="popup.closing.message"/></c:if>
	<c:choose>
		<c:when test="${not empty target}"><a href="${fn:escapeXml(target)}"><spring:message code="popup.continue.label"/></a></c:when>
		<c:otherwise><a href="<c:url value="/"/>"><spring:message code="popup.continue.label"/></a></c:otherwise>
	</c:choose>
</p>
<c:if test="${closing}">
<script type="text/javascript">
(function() {
	var target = '<spring:escapeBody javaScriptEscape="true">${target}</spring:escapeBody>';
	var noReload = '<spring:escapeBody javaScriptEscape="true">${param.noReload}</spring:escapeBody>' === 'true';
	var calls = ['<spring:escapeBody javaScriptEscape="true">${param.callback}</spring:escapeBody>',
		'<spring:escapeBody javaScriptEscape="true">${not empty requestScope.executeJS ? requestScope.executeJS : param.executeJS}</spring:escapeBody>'];
	var opener = (window.parent && window.parent !== window) ? window.parent : (window.opener || null);
	if (opener) {
		try {
			for (var c = 0; c < calls.length; c++) {
				// a call "name" or "name(arguments)" (numbers, quoted strings, booleans) of a function of the opener
				var call = calls[c].match(/^\s*([\w.$]+)\s*(?:\((.*)\))?\s*;?\s*$/);
				if (!call) { continue; }
				var fn = opener, owner = opener;
				var parts = call[1].split('.');
				for (var i = 0; i < parts.length && fn; i++) { owner = fn; fn = fn[parts[i]]; }
				var args = [];
				try { args = call[2] ? JSON.parse('[' + call[2].replace(/'/g, '"') + ']') : []; } catch (e) { args = []; }
				if (typeof fn === 'function') { fn.apply(owner, args); }
			}
			if (!noReload) {
				if (target) { opener.location.href = target; } else { opener.location.reload(); }
			}
			if (window.opener) { window.close(); }
			return;
		} catch (e) {
			// an opener of another origin: go on in this window
		}
	}
	if (target) {
		window.location.replace(target);
	} else if (window.history.length > 2) {
		window.history.go(-2);
	}
})();
</script>
</c:if>
</body>
</html>
