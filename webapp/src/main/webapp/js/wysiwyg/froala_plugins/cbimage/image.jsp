<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://www.springframework.org/tags/form" prefix="form" %>
<%@ taglib uri="uitaglib" prefix="ui" %>
<%-- The images the rich text editor may insert (WysiwygFormatConversionController.getImageAttachments,
     /wysiwyg/getImageAttachments?...): images (the image attachments and uploads: name, id). --%>
<ul class="cbimage-list">
	<c:forEach items="${images}" var="image">
		<li><img src="<c:url value="/displayDocument/${image.name}"><c:param name="doc_id" value="${image.id}"/></c:url>" alt="<c:out value="${image.name}"/>" style="max-width:120px"/> <c:out value="${image.name}"/></li>
	</c:forEach>
</ul>
