<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The menu of one difference in the baseline comparison (ArtifactDiffDecorator renders it): the request attribute diff
     (the artifact difference). --%>
<span class="diffMenu"><c:out value="${diff}"/></span>
