/*
 * Struts form bean for a document comment, holding the document id, comment id and comment text
 * along with the upload handling inherited from UploadFileForm.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.struts.UploadFileForm;

import org.apache.commons.lang.StringUtils;

/**
 * Comments to documents form bean.
 */
public class DocumentCommentForm extends UploadFileForm {
	private String doc_id;
	private String commentId;
	private String comment;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		// Blank text is stored as null and other text is trimmed, so "  hi " becomes "hi".
		this.comment = StringUtils.trimToNull(comment);
	}

	public String getDoc_id() {
		return doc_id;
	}

	public void setDoc_id(String doc_id) {
		this.doc_id = doc_id;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public Integer getCommentIdAsInteger() {
		// Only plain digit strings convert: "12" gives 12, while " 12", "-3" or a blank value give
		// null.
		return (StringUtils.isNotBlank(getCommentId()) && StringUtils.isNumeric(getCommentId())) ? Integer.valueOf(getCommentId()) : null;
	}
}
