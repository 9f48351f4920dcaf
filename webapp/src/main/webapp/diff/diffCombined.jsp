<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- IssueDiffMergeController.getCombinedDiff (/issuediff/diffCombined.spr): the same comparison as /diff/diff.jsp, reached
     from a combined (merge) page. --%>
<jsp:include page="/diff/diff.jsp"/>
