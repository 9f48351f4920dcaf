package com.oblavel.codebeamer.wiki;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This predicate returns true for the file names which are not
 * among the files uploaded in the given upload conversation.
 */

public class DoNotRewriteJustAttachedFiles extends AttachmentsRelinkingWikiMarkupRewriter.InCollectionPredicate implements Predicate<String> {

	@Autowired
	private UploadStorage uploadStorage;

	private String uploadConversationId;

	private UserDto user;
	private HttpServletRequest request;

	/**
	 * @param uploadConversationId the id of the upload conversation
	 * @param request  the request, may be null
	 */
	public DoNotRewriteJustAttachedFiles(String uploadConversationId, HttpServletRequest request) {
		if (request != null) {
			ControllerUtils.autoWire(this, request);
			this.user = ControllerUtils.getCurrentUser(request);
			this.request = request;
		}

		this.uploadConversationId = uploadConversationId;

	}

	@Override
	public String toString() {
		return "DoNotRewriteJustAttachedFiles[uploadConversationId:" + uploadConversationId + "," + super.getCollection() + "]";
	}

	@Override
	public boolean apply(String fileName) {
		// Inverts the membership test: true means the file was not just uploaded in this
		// conversation, so it may be rewritten.
		return !super.apply(fileName);
	}

	@Override
	protected Collection<String> loadCollection() {
		// the uploadStorage is not injected when there was no request
		if (uploadStorage != null) {
			UploadStorage.UploadConversation conv = uploadStorage.getConversation(this.user, this.uploadConversationId, this.request);
			if (conv != null) {
				return conv.getFileNames();
			}
		}
		// Null is returned when there is no storage or no conversation.
		return null;
	}
}
