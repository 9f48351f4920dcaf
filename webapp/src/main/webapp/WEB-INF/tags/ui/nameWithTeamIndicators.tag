<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="tag" uri="taglib" %>
<%@ attribute name="auxiliaryTeamContext" type="com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContext" %>
<%@ attribute name="userId" type="java.lang.Integer" %>
<span class="nameWithTeamIndicators"><c:if test="${not empty userId}"><tag:userLink user_id="${userId}"/></c:if>
<c:forEach items="${auxiliaryTeamContext.allTeams}" var="team"><span class="teamIndicator" style="background-color: ${team.color};" title="${fn:escapeXml(team.name)}">&nbsp;</span></c:forEach>
</span>
