<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- MxGraphController.displayDocumentGraphEditor (GET /mxGraph/documentEditor.spr?proj_id&dir_id[&doc_id]): a diagram
     document (mxGraph XML): loaded from POST /mxGraph/modelById.spr (artifactId), saved by POST /mxGraph/saveArtifact.spr
     (artifactId, cbXml) or created by POST /mxGraph/createArtifact.spr (fileName, cbXml, dirId, projId) as a .cbmxml file,
     which the document menus open here. --%>
<html>
<head><title><spring:message code="mxgraph.editor.title" text="Diagram editor"/></title></head>
<body>
<form id="mxGraphDocumentForm" onsubmit="return saveDiagram();">
<c:if test="${empty docId}"><p><spring:message code="document.name.label" text="Name"/>: <input type="text" name="name" size="40"/></p></c:if>
<textarea id="mxGraphXml" name="xml" rows="20" cols="100"></textarea><br/>
<input type="submit" class="button" value="<spring:message code="button.save"/>"/> <span id="mxGraphResult"></span>
</form>
<script type="text/javascript">
var docId = "<c:out value="${docId}"/>", projId = "<c:out value="${projId}"/>", dirId = "<c:out value="${dirId}"/>";
if (docId) {
	var load = new URLSearchParams(); load.append("artifactId", docId);
	fetch("<c:url value="/mxGraph/modelById.spr"/>", {method: "POST", credentials: "same-origin", body: load})
		.then(function(response) { return response.text(); })
		.then(function(xml) { document.getElementById("mxGraphXml").value = xml; });
}
function saveDiagram() {
	var form = document.getElementById("mxGraphDocumentForm");
	var body = new URLSearchParams();
	body.append("cbXml", form.elements["xml"].value);
	if (docId) { body.append("artifactId", docId); } else { body.append("projId", projId); body.append("dirId", dirId); body.append("fileName", form.elements["name"].value.replace(/(\.cbmxml)?$/, ".cbmxml")); }
	fetch(docId ? "<c:url value="/mxGraph/saveArtifact.spr"/>" : "<c:url value="/mxGraph/createArtifact.spr"/>", {method: "POST", credentials: "same-origin", body: body})
		.then(function(response) { return response.text(); })
		.then(function(text) { document.getElementById("mxGraphResult").textContent = text; });
	return false;
}
</script>
</body>
</html>
