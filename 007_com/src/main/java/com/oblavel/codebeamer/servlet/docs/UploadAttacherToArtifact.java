/*
 * Stores uploaded files as comment artifacts (type id 13) under one document, optionally preceded
 * by a text-only main comment. One constructor finds the current user and the document by id, and
 * it stops quietly if the user is anonymous or the document is not found. The other constructor
 * takes the user and document directly. Each processUploadedFile call builds a comment with
 * prepareComment, attaches the file's stream and saves it through ArtifactManager. Save failures
 * are reported to GlobalMessages rather than thrown.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handler for IUploadFileHandler. It adds the uploaded files as comments
 * to the document.
 */
public class UploadAttacherToArtifact implements UploadFileForm.IUploadFileHandler {
	/**
	 * Logger for this class.
	 */
	private static final Logger log = Logger.getLogger(UploadAttacherToArtifact.class);

	@Autowired
	private ArtifactManager artifactManager;
	private UserDto owner;
	private HttpServletRequest request;
	private ArtifactDto doc;
	/**
	 * Defaults to construction time and is shared by every comment this instance makes. The main
	 * comment is created inside the constructor, before setCreatedAt can run, so it always keeps
	 * this default.
	 */
	private Date createdAt = new Date();
	/**
	 * Becomes true once any file has passed through create. create reports save errors instead of
	 * throwing, so a failed save can still leave this true.
	 */
	protected boolean success = false;

	public UploadAttacherToArtifact(HttpServletRequest request, String commentText, Integer docId) {
		// Autowiring has to come first because artifactManager is used by findById and create.
		ControllerUtils.autoWire(this, request);

		// retrieve currentUser from the session
		owner = ControllerUtils.getCurrentUser(request);
		if (owner == null || Config.isAnonymousUser(owner)) {
			return; // not logged in
		}

		// get document DTO related to the upload form
		doc = artifactManager.findById(owner, docId);
		if (doc == null) {
			log.warn("Document <"+ docId +"> couldn't be found by account: " + owner);
			return;
		}

		// request is assigned only after the owner and document are found; the early returns leave
		// it null.
		this.request = request;
		createMainComment(commentText);
	}

	public UploadAttacherToArtifact(HttpServletRequest request, UserDto owner, String commentText, ArtifactDto doc, boolean createMain) {
		ControllerUtils.autoWire(this, request);
		this.owner = owner;
		this.request = request;
		this.doc = doc;

		// Passing false lets the caller attach files without a text comment.
		if (createMain) {
			createMainComment(commentText);
		}
	}

	@Override
	public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
		FileInputStream uploadedFileInputStream = new FileInputStream(uploadedFile);

		ArtifactDto comment = prepareComment();

		BinaryStreamDto attachment = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream);
		attachment.setFileName(fileName);
		// The file name replaces the default "Comment-" name, so each attachment comment is named
		// after its file.
		comment.setName(attachment.getFileName());
		comment.setFileSize(attachment.getLength());

		if (log.isDebugEnabled()) {
			log.debug("Adding comment to document " + doc.getId()+ " with attachment <"+ fileName+">");
		}

		create(comment, attachment);
		success = true;
	}

	protected void createMainComment(String commentText) {
		// Null or empty text creates no main comment.
		if (StringUtils.isNotEmpty(commentText)) {
			ArtifactDto mainComment = prepareComment();

			mainComment.setDescription(commentText);
			create(mainComment, null);
		}
	}

	private ArtifactDto prepareComment() {
		ArtifactDto comment = new ArtifactDto();

		comment.setTypeId(13);
		comment.setParent(doc);
		comment.setOwner(owner);
		comment.setDescriptionFormat("W");
		comment.setDescription(""); // set default value, otherwise save will fail
		// The name is built from Date.toString of the shared timestamp, so comments from one
		// instance get the same default name.
		comment.setName("Comment-" + createdAt);
		comment.setCreatedAt(createdAt);

		return comment;
	}

	@Override
	public void complete(boolean hasUploads) throws Exception {
	}

	private void create(ArtifactDto comment, BinaryStreamDto attachment) {
		try {
			artifactManager.create(owner, comment, attachment, request);
		} catch (Throwable ex) {
			GlobalMessages.getInstance(request).error(ex);
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
