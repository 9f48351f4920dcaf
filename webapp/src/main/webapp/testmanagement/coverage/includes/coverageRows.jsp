<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- AbstractCoverageController.convertTreeToHtml (rendered; the coverage and test run browsers' trees): the rows of the
     coverage tree (tree: JsTreeNode with level, text and attributes: the item, its test cases and their runs and
     results). --%>
<c:forEach items="${tree}" var="node">
<tr class="coverageRow level${node.level}" data-id="${node.nodeId}" data-parent-id="${node.parentId}">
<td style="padding-left: ${node.level * 16}px;"><c:choose><c:when test="${not empty node.href}"><a href="<c:out value="${node.href}"/>">${node.data}</a></c:when><c:otherwise>${node.data}</c:otherwise></c:choose></td>
<td><c:out value="${node.attr.trackerType}"/></td>
<td class="coverageStatus"><c:out value="${node.attr.title}"/></td>
</tr>
</c:forEach>
