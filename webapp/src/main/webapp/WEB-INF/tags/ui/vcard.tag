<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ attribute name="user" type="com.oblavel.codebeamer.persistence.dto.UserDto" %>
<%@ attribute name="hideCompany" type="java.lang.String" %>
<%@ attribute name="hideEmail" type="java.lang.String" %>
<%@ attribute name="outlookStyle" type="java.lang.String" %>
<%@ attribute name="showPhone" type="java.lang.String" %>
<%@ attribute name="showAddress" type="java.lang.String" %>
<c:if test="${not empty user}">
<div class="vcard${outlookStyle == 'true' ? ' outlookStyle' : ''}">
<div class="fn"><a href="<c:url value="${user.urlLink}"/>">${fn:escapeXml(user.name)}</a><c:if test="${not empty user.realName}"> (${fn:escapeXml(user.realName)})</c:if></div>
<c:if test="${hideCompany != 'true' and not empty user.company}"><div class="org">${fn:escapeXml(user.company)}</div></c:if>
<c:if test="${hideEmail != 'true' and not empty user.email}"><div class="email"><a href="mailto:${fn:escapeXml(user.email)}">${fn:escapeXml(user.email)}</a></div></c:if>
<c:if test="${showPhone == 'true' and not empty user.phone}"><div class="tel">${fn:escapeXml(user.phone)}</div></c:if>
<c:if test="${showAddress == 'true' and not empty user.address}"><div class="adr">${fn:escapeXml(user.address)}</div></c:if>
</div>
</c:if>
