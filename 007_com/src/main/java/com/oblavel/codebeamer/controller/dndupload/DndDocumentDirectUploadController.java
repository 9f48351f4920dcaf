/*
 * Stores dropped files either as document artifacts in a project directory or as new content for
 * an existing wiki page. saveUploadedDocument passes each uploaded file to uploadFile. uploadFile
 * first calls getDocument to find a document of the same name in the same directory, then updates
 * that document or creates a new one. Each saved document is added to the user's history.
 * saveDocxAsNote hands the first uploaded file to the DOCX converter, which writes it into the
 * wiki page's content, and on success reports an undo link that points at the page's previous head
 * revision. Both endpoints reply with a {success:...} string.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller for direct upload manager. Handles drag and drop of documents.
 * 
 */
@Controller
public class DndDocumentDirectUploadController {
	private static final Logger logger = Logger.getLogger(DndDocumentDirectUploadController.class);
	/**
	 * A directory id of zero is treated like a null one, meaning no parent directory.
	 */
	private static final Integer NULL_INT = Integer.valueOf(0);
	private static final String RETURN_FALSE = "{success:false}";
	private static final String RETURN_TRUE = "{success:true}";

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private WikiPageManager wikiPageManager;
	
	@Autowired
	private LicenseCode licenseCode;
	
	@Autowired
	private DocxToWikiPageContentConverter docxToWikiPageContentConverter;

	@RequestMapping(value="/dndupload/saveasdocument", method = RequestMethod.POST)
	@ResponseBody
	public String saveUploadedDocument(@RequestParam("proj_id") final Integer projId,
			@RequestParam(value = "doc_id", required = false) final Integer dirId, final HttpServletRequest request,
			@ModelAttribute final UploadFileForm cmd) throws Exception {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Anonymous users, requests with no user and requests without uploads are refused before
		// any file is touched.
		if ( user== null || Config.isAnonymousUser(user) || !cmd.hasUploads(user, request)) {
			return RETURN_FALSE;
		}

		// A one-element array lets the anonymous handler set the flag, because locals used there
		// must be effectively final.
		final boolean[] failed = { false };
		cmd.handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {
			// Nothing is done on completion; the result depends only on the flag set per file.
			@Override
			public void complete(boolean success) throws Exception {
			}

			@Override
			public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
				try {
					// Each file is handled on its own. A failure is logged and skipped, and the
					// response then reports failure.
					ArtifactDto newFile = uploadFile(request, user, fileName, uploadedFile, projId, dirId);
					// History is only recorded for an artifact that has an id.
					if (newFile != null && newFile.getId() != null) {
						History.add(user, EntityCache.ARTIFACT_TYPE.intValue(), newFile.getId(), null, newFile.getProject() != null ? newFile.getProject().getId() : null);
					}
				} catch (Exception e) {
					logger.warn("Failed to upload document <" + uploadedFile + "> ", e);
					failed[0] = true;
				}
			}
		}, request);

		// One failed file makes the whole reply false, even when the other files were saved.
		return failed[0] ? RETURN_FALSE : RETURN_TRUE;
	}

	// insert or update the uploaded file in the given directory
	private ArtifactDto uploadFile(HttpServletRequest request, UserDto user, String fileName, File file, Integer projId, Integer dirId)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		// A document with the same name in the same directory means the upload replaces its
		// content instead of creating a new artifact.
		ArtifactDto document = getDocument(user, projId, dirId, fileName);
		if (document == null) {
			document = new ArtifactDto();

			document.setOwner(user);
			// Type 1 is the document type, the same one getDocument searches for.
			document.setTypeId(1);
			if (projId != null) {
				document.setProject(new ProjectDto(projId, null));
			}
			// Only a non-null, non-zero id becomes the parent, as in getDocument.
			if (dirId != null && !dirId.equals(NULL_INT)) {
				document.setParent(new ArtifactDto(dirId, null));
			}
			document.setDescription(null);
			document.setDescriptionFormat("M");
			document.setStatus(null);

			if (logger.isDebugEnabled()) {
				logger.debug("uploading new document <" + fileName + "> into directory " + dirId);
			}
		} else {
			// not new
			document = document.clone();
			if (logger.isDebugEnabled()) {
				logger.debug("updating existing document <" + document.getId() + "> in directory " + dirId);
			}
		}
		document.setName(fileName);
		// The size is taken from the uploaded temporary file, so it matches the stream length
		// passed below.
		document.setFileSize(file.length());

		document.setLastModifiedBy(user);
		document.setComment(null);

		try {
			// A missing temporary file is only logged at info level, and the document is still
			// returned to the caller.
			FileInputStream uploadedFileInputStream = new FileInputStream(file);
			BinaryStreamDto attachment = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream, file.length());
			attachment.setFileName(fileName);
			artifactManager.update(user, document, attachment, request);
		} catch (FileNotFoundException e) {
			logger.info("Failed to upload file to <"+document+">", e);
		}

		return document;
	}

	// retrieve a document with the given name in the given directory
	// return null if no such exists
	private ArtifactDto getDocument(UserDto user, Integer proj_id, Integer dir_id, String fileName) {

		ArtifactDto document = new ArtifactDto();
		document.setTypeId(1); // 1 = document
		// A directory id of null or 0 searches with no parent, the same rule uploadFile uses when
		// creating.
		document.setParent(dir_id != null && !dir_id.equals(NULL_INT) ? new ArtifactDto(dir_id, null) : null);
		document.setProject(proj_id != null ? new ProjectDto(proj_id, null) : null);
		document.setName(fileName);
		document = artifactManager.findByExample(user, document); // return the
																	// document
																	// with the
																	// given
																	// name in
																	// the dir

		return document;
	}
	
	@RequestMapping(value="/dndupload/saveasnote", method = RequestMethod.POST)
	@ResponseBody
	public String saveDocxAsNote(@RequestParam(value = "doc_id", required = true) final Integer docId, final HttpServletRequest request,
			@RequestParam(value = "import_method", required = false) String importMethod,
			@ModelAttribute final UploadFileForm cmd) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		// Also requires the "editInWord" license feature.
		if ( user== null || Config.isAnonymousUser(user) || !licenseCode.isEnabled("editInWord")) {
			return RETURN_FALSE;
		}
		DocxToWikiPageContentConverter.ImportMethod method = DocxToWikiPageContentConverter.DEFAULT_IMPORT_METHOD;
		if (importMethod != null) {
			try {
				// The name is upper-cased before lookup, so case does not matter; a value matching
				// no constant leaves the default method.
				method = DocxToWikiPageContentConverter.ImportMethod.valueOf(importMethod.toUpperCase());
			} catch (IllegalArgumentException ignore) {
			}
		}
		Map<String, File> files = cmd.getUploadedFiles(user, request);
		if (files.isEmpty()) {
			return RETURN_FALSE;
		} 
		// A null page means it is missing or not visible to this user; the user text is
		// HTML-escaped before it goes into the message.
		WikiPageDto wikiPage = wikiPageManager.findById(user, docId);
		if (wikiPage == null) {
			String msg = HtmlUtils.htmlEscape(String.valueOf(user)) + " is not authorized access document: " + docId;
			globalMessages.error(msg);
			logger.warn(msg);
			return RETURN_FALSE;
		} else if (!wikiPage.isWritable()) {
			String msg = HtmlUtils.htmlEscape(String.valueOf(user)) + " is not authorized to write: " + HtmlUtils.htmlEscape(String.valueOf(wikiPage));
			globalMessages.error(msg);
			logger.warn(msg);
			return RETURN_FALSE;
		} else {
			String fileName = null;
			try {
				// Only the first file in the map's iteration order is imported; any others are
				// ignored here.
				fileName = files.keySet().iterator().next();
				File file = files.get(fileName);

				// The head revision is taken before the import so the undo link restores the
				// earlier content; for example, head revision 7 gives an undo URL ending in
				// &revision=7.
				Integer originalRevision = wikiPage.getHeadRevision();
				boolean success = docxToWikiPageContentConverter.createOrUpdateWikiPageContentFromDocx(user, wikiPage, fileName, file, request, method);
				
				if (!success) {
					return RETURN_FALSE;
				}
				
				// The undo URL is built from the request context path and calls the restore action
				// for this page.
				String undoUrl = request.getContextPath() + "/proj/wiki/restoreWikiPageRevision.spr?doc_id=" + wikiPage.getId() + "&revision=" + originalRevision;
				globalMessages.info("wiki.import.from.upload.success", fileName, undoUrl);
				return RETURN_TRUE;
			} catch (Throwable th) {
				// Catches any Throwable from the converter; the file name is escaped and the error
				// text is shown as it is.
				globalMessages.error("error.word2007.import.failed", HtmlUtils.htmlEscape(fileName), th.getMessage());
				logger.warn("Failed to import uploaded file <" + fileName + ">", th);

				return RETURN_FALSE;
			} finally {
				// Cleanup runs after success, failure or an exception in this branch; the earlier
				// returns above do not reach it.
				cmd.cleanupUploadedFiles(user);
			}
		}
	}

}
