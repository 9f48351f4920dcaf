<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- TestSetEditorController.renderTestCaseList (/ajax/testset/testCasesListForTestSet): the test cases (and test sets) of
     a test set, as rows of its editor's list. --%>
<c:forEach items="${testCases}" var="testCase"><li><label><input type="checkbox" name="testCaseIdsInOrder" value="${testCase.id}" checked="checked"/> <c:out value="${testCase.keyAndId}"/> <c:out value="${testCase.name}"/></label></li></c:forEach>
