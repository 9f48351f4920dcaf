<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- DocumentViewLinkingController.showLinkTestCasesDialog / linkTestCases (/docview/ajax/linkTestCases.spr): links test
     cases (testCases) to a requirement, or copies them into a test case tracker (command DocumentViewLinkingComand:
     requirementId, testCaseIds, testCaseTrackerId, verifyOrCopy, baselineId). --%>
<html>
<head><title><spring:message code="testmanagement.linkTestCases.title" text="Link test cases"/></title></head>
<body>
<p><spring:message code="tracker.type.Requirement" text="Requirement"/>: <a href="<c:url value="${requirement.urlLink}"/>"><c:out value="${requirement.name}"/></a></p>
<c:if test="${allIncompatible}"><p class="warning"><spring:message code="testmanagement.linkTestCases.incompatible" text="None of these items can be linked."/></p></c:if>
<form action="<c:url value="/docview/ajax/linkTestCases.spr"/>" method="post">
<input type="hidden" name="requirementId" value="${command.requirementId}"/>
<ul><c:forEach items="${testCases}" var="testCase"><li><label><input type="checkbox" name="testCaseIds" value="${testCase.id}" <c:if test="${not alreadyAssociated.contains(testCase) and not incompatibleItems.contains(testCase)}">checked="checked"</c:if>/> <c:out value="${testCase.keyAndId}"/> <c:out value="${testCase.name}"/></label></li></c:forEach></ul>
<p><select name="testCaseTrackerId"><c:forEach items="${testCaseTrackers}" var="entry"><c:forEach items="${entry.value}" var="tracker"><option value="${tracker.id}" <c:if test="${tracker.id == testCaseTrackerId}">selected="selected"</c:if>><c:out value="${entry.key.name}"/> - <c:out value="${tracker.name}"/></option></c:forEach></c:forEach></select>
<label><input type="radio" name="verifyOrCopy" value="verify" checked="checked"/> <spring:message code="testmanagement.linkTestCases.verify" text="Link"/></label>
<label><input type="radio" name="verifyOrCopy" value="copy"/> <spring:message code="testmanagement.linkTestCases.copy" text="Copy"/></label></p>
<input type="submit" class="button" value="<spring:message code="button.ok"/>"/>
</form>
</body>
</html>
