<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- IssueDiffMergeController.getDiffSuspected / getCombinedDiff for a bidirectional suspected association: the two items,
     each the other's source, compared as /diff/diff.jsp does. --%>
<p class="information"><spring:message code="issue.diff.bidirectional" text="Both items were changed since the association was made suspected."/></p>
<jsp:include page="/diff/diff.jsp"/>
