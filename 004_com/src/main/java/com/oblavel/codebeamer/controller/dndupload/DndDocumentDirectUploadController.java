/*
 * Serves drag-and-drop endpoints that save uploaded files as file artifacts, replace a wiki page's
 * content from an uploaded RTF or office document, and download a wiki page as RTF.
 * saveUploadedDocument hands each uploaded file to uploadFile. uploadFile asks getDocument for an
 * artifact with the same name, project and directory: it updates a clone of that artifact, or
 * builds a new one when none is found. The two wiki endpoints need a logged-in, non-anonymous user
 * and the "editInWord" license feature. The upload endpoints answer with the fixed strings
 * RETURN_TRUE or RETURN_FALSE.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.text.OfficeFormatsConverter;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
public class DndDocumentDirectUploadController {

	private static final Logger logger = Logger.getLogger(DndDocumentDirectUploadController.class);
	/**
	 * A directory id equal to this zero is treated like null, so no parent is set, both when
	 * searching in getDocument and when creating in uploadFile.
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
	private OfficeFormatsConverter officeFormatsConverter;
	/**
	 * Used only to look up a MIME type from the uploaded file name in saveRTFAsNote.
	 */
	@Autowired
	private ServletContext context;

	@RequestMapping(value = "/dndupload/saveasdocument", method = RequestMethod.POST)
	@ResponseBody
	public String saveUploadedDocument(@RequestParam(value = "proj_id") final Integer projId,
			@RequestParam(value = "doc_id", required = false) final Integer dirId, HttpServletRequest request,
			@ModelAttribute UploadFileForm cmd ) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);
		if (user==null || Acl.isAnonymousUser(user)) {
			return RETURN_FALSE;
		}

		if (cmd.hasUploads(user)) {
			// A one-element array lets the anonymous handler set a flag that the enclosing method
			// reads afterwards, since captured locals cannot be reassigned.
			final boolean[] failed = { false };
			cmd.handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {

				@Override
				public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
					try {
						// Failures are logged per file, so one bad file does not stop the rest;
						// the response then reports failure.
						ArtifactDto newFile = DndDocumentDirectUploadController.this.uploadFile(request, user, fileName, uploadedFile, projId, dirId);
						// A history entry is added only when the saved artifact carries an id; the
						// project id is passed when the artifact has a project, otherwise null.
						if (newFile != null && newFile.getId() != null) {
							// 5: artifact reference type
							History.add(user, 5, newFile.getId(), null, newFile.getProject()!=null?newFile.getProject().getId():null);
						}
					} catch (Exception e) {
						logger.warn("Failed to upload document <" + uploadedFile + "> ", e);
						failed[0] = true;
					}
				}

				// Nothing to finish here; the reply is chosen from the failure flag after
				// handleUploadedFiles returns.
				@Override
				public void complete(boolean hasUploads) throws Exception {
				}
			} );

			// Returns false when any single file failed.
			return failed[0] ? RETURN_FALSE : RETURN_TRUE;
		}

		return RETURN_FALSE;
	}


	/**
	 * Either fills a new file artifact or works on a clone of the one getDocument found, so the
	 * manager's instance is not changed in place. A FileNotFoundException is only logged at info
	 * level and skips the update, but the document is still returned, so the caller's id check
	 * decides whether history is written.
	 */
	private ArtifactDto uploadFile(HttpServletRequest request, UserDto user, String fileName, File file, Integer projId, Integer dirId) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		ArtifactDto document = getDocument(user, projId, dirId, fileName );
		if (document == null) {
			document = new ArtifactDto();
			document.setOwner(user);
			// file type
			document.setTypeId(1);

			// A null projId leaves the project unset, and a dirId of null or 0 leaves the parent
			// unset, matching how getDocument searches.
			if (projId != null) {
				document.setProject(new ProjectDto(projId, null));
			}

			if (dirId != null && !dirId.equals(NULL_INT)) {
				document.setParent( new ArtifactDto(dirId, null));
			}

			// New documents start with no description, the "M" description format and no status;
			// existing documents keep theirs.
			document.setDescription(null);
			document.setDescriptionFormat("M");
			document.setStatus(null);
			if (logger.isDebugEnabled()) {
				logger.debug("uploading new document <" + fileName + "> into directory " + dirId );
			}
		} else {
			document = document.clone();
			if (logger.isDebugEnabled()) {
				logger.debug("updating existing document <" + document.getId() + "> in directory " + dirId );
			}
		}
		// Name, size, last modifier and a cleared comment are applied to new and existing
		// documents alike.
		document.setName(fileName);

		document.setFileSize(new Long(file.length()));
		document.setLastModifiedBy(user);
		document.setComment(null);

		try {
			FileInputStream uploadedFileInputStream = new FileInputStream(file);
			// The stream length comes from the file on disk, the same value stored as the file
			// size.
			BinaryStreamDto attachment = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream, file.length());
			attachment.setFileName(fileName);
			artifactManager.update(user, document, attachment, request);
		} catch (FileNotFoundException e) {
			logger.info("Failed to upload file to <" + document + ">", e);
		}

		return document;
	}

	/**
	 * Builds an example artifact from directory, project and name and lets findByExample match it.
	 * For example, projId 7, dirId 0 and "a.pdf" give an example with project 7, no parent and
	 * name "a.pdf".
	 */
	private ArtifactDto getDocument(UserDto user, Integer proj_id, Integer dir_id, String fileName) {
		ArtifactDto document = new ArtifactDto();
		document.setParent(dir_id != null && !dir_id.equals(NULL_INT) ? new ArtifactDto(dir_id, null) : null);
		document.setProject(proj_id != null ? new ProjectDto(proj_id, null) : null);
		document.setName(fileName);

		document = artifactManager.findByExample(user, document);
		return document;
	}

	/**
	 * Replaces a wiki page's markup with the converted content of the first uploaded file and
	 * reports the outcome through GlobalMessages as well as the reply string.
	 */
	@RequestMapping(value = "/dndupload/saveasnote", method = RequestMethod.POST)
	@ResponseBody
	public String saveRTFAsNote(@RequestParam(value = "doc_id", required = true) Integer docId,
			HttpServletRequest request, @ModelAttribute UploadFileForm cmd) throws Exception {

		String fileName = null;
		UserDto user = ControllerUtils.getCurrentUser(request);
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		// Checks run in order: user present and not anonymous, uploads present, then the
		// "editInWord" license feature.
		if (user==null || Acl.isAnonymousUser(user) || !cmd.hasUploads(user) || !licenseCode.isEnabled("editInWord")) {
			return RETURN_FALSE;
		}

		Map<String, File> files = cmd.getUploadedFiles(user);
		if (files.isEmpty()) {
			return RETURN_FALSE;
		}

		// A null result is reported as missing access; a page that is found but not writable is
		// refused as well.
		WikiPageDto wikiPage = wikiPageManager.findById(user, docId);
		if (wikiPage == null) {
			String msg = user + " is not authorized access document: " + docId;
			globalMessages.error(msg);
			logger.warn(msg);
			return RETURN_FALSE;
		} else if (!wikiPage.isWritable() ) {
			String msg = user + " is not authorized to write: " + wikiPage;
			globalMessages.error(msg);
			logger.warn(msg);
			return RETURN_FALSE;
		}

		try {
			// Only the first key of the map is used; which file that is depends on the map's
			// iteration order.
			fileName = files.keySet().iterator().next();
			File file = files.get(fileName);

			// The head revision is read before the update so the undo link can point to the
			// content as it was before the import.
			wikiPage = (WikiPageDto) wikiPage.clone();
			Integer originalRevision = wikiPage.getHeadRevision();

			CodeBeamerWikiContext ctx = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);

			// The current markup is fetched with ArtifactManager.SILENTLY and handed to whichever
			// converter runs, as the old markup.
			String oldWikiMarkup = wikiPageManager.download(user, wikiPage, ArtifactManager.SILENTLY);

			String wikiMarkup = null;
			// The MIME type is looked up from the lower-cased name, so "Spec.RTF" is looked up as
			// "spec.rtf". StringUtils.contains is false for a null type, so unknown types go to
			// the office converter.
			String fileMimeType = context.getMimeType(fileName.toLowerCase());
			if (StringUtils.contains(fileMimeType,"rtf")) {
				WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();
				wikiMarkup = wikiToRtfConverter.rtfToWikiMarkup(new BufferedInputStream(new FileInputStream(file)), ctx, oldWikiMarkup);
			} else {
				wikiMarkup = officeFormatsConverter.convertDocumentToWiki(file, ctx, oldWikiMarkup);
			}

			oldWikiMarkup = null;

			// The revision comment names the source file.
			wikiPage.setComment("Updated from " + fileName);
			wikiPageManager.update(user, wikiPage, wikiMarkup, request);

			// display good msg
			String undoUrl = request.getContextPath() + "/proj/wiki/restoreWikiPageRevision.spr?doc_id=" + wikiPage.getId() + "&revision=" + originalRevision;
			// The undo link restores the revision captured before the update.
			globalMessages.info("wiki.import.from.upload.success", HtmlUtils.htmlEscape(fileName), undoUrl );
		} catch (Throwable th) {
			// Any Throwable, errors included, becomes an error message with the escaped file name
			// and a false reply.
			globalMessages.error("wiki.import.from.upload.failed", HtmlUtils.htmlEscape(fileName), th.getMessage());
			logger.warn("Failed to import uploaded file <" + fileName + ">", th);
			return RETURN_FALSE;
		} finally {
			cmd.cleanupUploadedFiles(user);
		}
		return RETURN_TRUE;
	}

	/**
	 * Converts the wiki page's markup to RTF in a temporary file, sends it as a download named
	 * after the page with ".rtf", then deletes the file. The early returns write nothing to the
	 * response.
	 */
	@RequestMapping(value = "/downloadWikiAsOffice", method = RequestMethod.GET)
	public void downLoadWikiAsOfficeDocument(@RequestParam(value = "doc_id", required = true) Integer wikiPageId,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// user
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (user == null || Acl.isAnonymousUser(user) || !licenseCode.isEnabled("editInWord")) {
			return;
		}

		WikiPageDto wikiPage = wikiPageManager.findById(user, wikiPageId);
		if (wikiPage == null) {
			logger.warn(user + " is not authorized access wiki-page: " + wikiPageId);
			return;
		}

		// Unlike saveRTFAsNote, the markup here is read with an ActionData built from the request
		// rather than SILENTLY.
		String pageContent = wikiPageManager.download(user, wikiPage, new ActionData(request));
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);

		WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();
		File tmpFile = File.createTempFile("cbwiki", ".rtf");
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
			wikiToRtfConverter.wikiMarkupToRtf(pageContent, wikiContext, out);

			DownloadUtils.downloadBinaryContentFile(request, response, wikiPage + ".rtf", tmpFile);
		} finally {
			// The temporary file is deleted even when conversion or download throws.
			tmpFile.delete();
		}
	}

}
