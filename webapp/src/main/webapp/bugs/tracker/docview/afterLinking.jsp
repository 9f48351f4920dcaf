<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- DocumentViewLinkingController.linkTestCases: done; notLinked: the test cases that could not be linked. --%>
<html>
<head><title><spring:message code="testmanagement.linkTestCases.title" text="Link test cases"/></title></head>
<body>
<c:if test="${not empty notLinked}"><p class="warning"><spring:message code="testmanagement.linkTestCases.notLinked" text="Not linked"/>: <c:forEach items="${notLinked}" var="item" varStatus="st"><c:out value="${item.name}"/><c:if test="${not st.last}">, </c:if></c:forEach></p></c:if>
<p><a href="<c:url value="${requirement.urlLink}"/>"><c:out value="${requirement.name}"/></a></p>
<script type="text/javascript">if (window.parent !== window && !document.querySelector(".warning")) { window.parent.location.reload(); }</script>
</body>
</html>
