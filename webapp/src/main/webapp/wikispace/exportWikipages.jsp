<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- Several wiki pages exported (ExportWikiPageController.exportWikiPageFromTree, /proj/wiki/exportWikiPageFromTree.spr):
     wikiPage (the page the export starts from), command; the page and the pages below it (the wiki tree's nodes,
     /ajax/wikis/tree.spr) each with a ticked box, whose node ids without their version (selectedWikiPageId, e.g. 5-12 of
     5-12/1) the export itself, /proj/wiki/exportWikiPage.spr, puts into one Word document (the pages at the revision). --%>
<html>
<head><title><spring:message code="wiki.export.multi.label"/></title></head>
<body>
<h1><spring:message code="wiki.export.multi.label"/>: <c:out value="${wikiPage.name}"/></h1>
<form id="exportWikiPages" method="post" action="<c:url value="/proj/wiki/exportWikiPage.spr"/>">
	<c:if test="${not empty command.revision}"><input type="hidden" name="revision" value="${command.revision}"/></c:if>
	<ul class="exportedPages"></ul>
	<input type="submit" class="button" value="<spring:message code="wiki.export.multi.label"/>"/>
</form>
<script type="text/javascript">
fetch("<c:url value="/ajax/wikis/tree.spr"/>?includeNodeId=true&nodeId=${wikiPage.id}&project_id=${wikiPage.project.id}", {credentials: "same-origin"})
	.then(function(response) { return response.json(); })
	.then(function addPages(nodes, list) {
		list = list || document.querySelector("#exportWikiPages .exportedPages");
		nodes.forEach(function(node) {
			var item = document.createElement("li"), label = document.createElement("label"), box = document.createElement("input");
			box.type = "checkbox";
			box.name = "selectedWikiPageId";
			box.value = node.id.split("/")[0];
			box.checked = true;
			label.appendChild(box);
			label.appendChild(document.createTextNode(" " + node.text));
			item.appendChild(label);
			if (node.children && node.children.length > 0) {
				addPages(node.children, item.appendChild(document.createElement("ul")));
			}
			list.appendChild(item);
		});
	});
</script>
</body>
</html>
