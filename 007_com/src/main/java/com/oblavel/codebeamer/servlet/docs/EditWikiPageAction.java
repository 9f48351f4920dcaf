/*
 * Drives the wiki page editor: it opens a page for editing, shows previews, and saves new or
 * existing pages, then returns either to the editing form or to a close page that points at the
 * saved page. doExecute checks cancel, locked-by-another-user, open-editor, the preview/edit
 * toggle and save in that order, and each earlier case returns before the later ones are tried.
 * populateForm fills the DynaActionForm from the request and the stored page, exec writes the page
 * content, and updateNonImageLinksWithIDs rewrites attachment links once uploads are attached. A
 * soft lock is held while editing and is released on cancel or on a successful save.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.springframework.beans.factory.annotation.Autowired;

public class EditWikiPageAction extends AutowiringAction {
	
	/** File name suffix appended to new pages whose name has no wiki mime type. */
	private static final String NOTES_SUFFIX = ".wki";

	/** The log4j logger. */
	private static final Logger log = Logger.getLogger(EditWikiPageAction.class);

	/** The conversation id field name, for uploaded files (drag&drop)*/
	private static final String PARAM_UPLOAD_CONVERSATION_ID = "uploadConversationID";

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private ProjectDao projectDao;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DynaActionForm editForm = (DynaActionForm) form;

		int proj_id = parseIntParam(editForm, "proj_id");
		int doc_id = parseIntParam(editForm, "doc_id");
		int dir_id = parseIntParam(editForm, "dir_id");

		UserDto user = (UserDto) request.getUserPrincipal();
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		ArtifactDto artifact = null;

		// Missing or non-numeric ids become -1, so only a positive doc_id means an existing page;
		// a page the user cannot find aborts the request with a RuntimeException.
		if (doc_id > 0) {
			artifact = artifactManager.findById(user, doc_id);
			if (artifact == null) {
				String msg = "Document (id: " + doc_id + ") was not found by user (id: " + user.getId() + ")";
				throw new RuntimeException(msg);
			}
		}

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, artifact, user);

		// Cancelling releases this user's lock on an existing page and closes the editor without
		// saving anything.
		if (isCancelled(request)) {
			if (artifact != null) {
				artifactManager.unlock(user, artifact.getId(), false);
			}

			return mapping.findForward("close");
		}

		// While another user holds the lock, the posted text is only shown as a preview, the lock
		// details go into the softLock request attribute, and this user takes no lock.
		if (artifact != null && artifactManager.isLockedByAnotherUser(user, artifact.getId())) {
			populateForm(request, editForm);
			
			try {
				BeanUtils.populate(form, request.getParameterMap());
			} catch (Exception e) {
				log.debug("Failed to populate form", e);
			}

			editForm.set("preview", Boolean.TRUE);
			String text = wikiMarkupProcessor.processBeforePreviewing(request, editForm.getString("text"), wikiContext);
			editForm.set("text", text);
			request.setAttribute("softLock", artifactManager.getLock(user, artifact.getId()));

			return mapping.getInputForward();
		}

		// A mapping that defines an "editing" forward only opens the editor: the form is filled
		// from the stored page and the lock is taken, and nothing is saved.
		ActionForward forw = mapping.findForward("editing");
		if (forw != null) {
			populateForm(request, editForm);
			
			if (artifact != null) {
				artifactManager.lock(user, artifact.getId(), false);
			}
			return forw;
		}

		String text = editForm.getString("text");
		String sccCommitMessage = editForm.getString("commit_text");

		// The PREVIEW and EDIT buttons post back to the same form; only PREVIEW runs the text
		// through processBeforePreviewing, and either one renews the lock on an existing page.
		if (request.getParameter("PREVIEW") != null || request.getParameter("EDIT") != null) {
			try {
				BeanUtils.populate(form, request.getParameterMap());
			} catch (Exception e) {
				log.debug("Failed to populate form", e);
			}

			boolean preview = request.getParameter("PREVIEW") != null;
			editForm.set("preview", preview);

			if (preview) {
				text = wikiMarkupProcessor.processBeforePreviewing(request, text, wikiContext);
				editForm.set("text", text);
			}

			if (artifact != null) {
				artifactManager.lock(user, artifact.getId(), false);
			}

			return mapping.getInputForward();
		}

		String doc_name = editForm.getString("name");

		// Reaching this point means a save, so both the page text and the commit message pass
		// through processBeforeSaving before they are stored.
		text = wikiMarkupProcessor.processBeforeSaving(request, text, wikiContext);

		sccCommitMessage = wikiMarkupProcessor.processBeforeSaving(request, sccCommitMessage, wikiContext);
		forw = mapping.findForward("success");

		try {
			ArtifactDto doc = exec(proj_id, dir_id, artifact, doc_name, user, text, sccCommitMessage, request);

			wikiContext = new CodeBeamerWikiContext(request, project, doc, user);
			// A new context is built from the saved document because, for a new page, the artifact
			// was still null when the first context was created.
			wikiMarkupProcessor.processAfterSaving(request, 99, text, wikiContext);

			String targetURL = doc.getUrlLink();
			forw = mapping.findForward("close");

			// Redirect to the close page with the document's URL as target
			String path = forw.getPath() + "?targetURL=" + URLCoder.encode(targetURL);
			forw = new ActionForward(forw.getName(), path, true);

			// Handle any uploads
			String uploadConversationID = editForm.getString(PARAM_UPLOAD_CONVERSATION_ID);
			UploadAttacherToArtifact attacher = new UploadAttacherToArtifact(request, user, "--", doc, false);
			new UploadFileForm(uploadConversationID).handleUploadedFiles(user, attacher, request);

			// Add comment
			if (StringUtils.isNotBlank(sccCommitMessage)) {
				// A non-blank commit message is also stored as a wiki-formatted child artifact of
				// the document, named "Comment-" followed by the current time in milliseconds.
				Date now = new Date();
				ArtifactDto comment = new ArtifactDto();
				comment.setTypeId(13);
				comment.setParent(doc);
				comment.setOwner(user);
				comment.setCreatedAt(now);
				comment.setName("Comment-" + now.getTime());
				comment.setDescriptionFormat("W");
				comment.setDescription(sccCommitMessage);
				artifactManager.create(user, comment, null, request);
			}

			// Link rewriting needs the document's attachments, so it runs after the uploads are
			// attached; the content is written a second time only when the rewrite changed the
			// text.
			String updatedText = updateNonImageLinksWithIDs(user, doc, text, request);
			if (!StringUtils.equals(text, updatedText)) {
				// Save link IDs
				artifactManager.update(user, doc, BinaryStreamDtoHelper.createFromBytes(updatedText.getBytes("UTF-8")), request);
			}

			// Only an existing page was locked; a newly created page has no lock to release.
			if (artifact != null) {
				artifactManager.unlock(user, artifact.getId(), false);
			}

		} catch (Exception ex) {
			// Any failure in the save sequence, including one after the document was already
			// written, drops the close redirect and shows the message on the input page instead.
			log.error(ex.getMessage(), ex);

			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
			saveErrors(request, errors);

			forw = mapping.getInputForward();
		}

		log.info("Forward path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

		return forw;
	}

	/**
	 * Collects the DTO of each attachment group of the saved document; artifactManager rewrites
	 * the non-image links only when the text is non-blank and there is at least one attachment.
	 * Formatting the pattern with 5 and 7 gives "?artifact_id=5&doc_id=7]". In every other case
	 * the text comes back unchanged, so the caller's equality check skips the second save.
	 */
	private String updateNonImageLinksWithIDs(UserDto user, ArtifactDto artifact, String text, HttpServletRequest request) {

		List<ArtifactAttachmentGroup> attachmentGroups = artifactManager.getArtifactAttachmentGroups(user, artifact);
		List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();
		for (ArtifactAttachmentGroup group: attachmentGroups) {
			attachments.add(group.getDto());
		}

		if (StringUtils.isNotBlank(text) && CollectionUtils.isNotEmpty(attachments)) {
			String replacementUrlformat = "?artifact_id=%d&doc_id=%d]";
			return artifactManager.updateNonImageLinksWithIDs(artifact, attachments, text, replacementUrlformat);
		}

		return text;
	}

	/**
	 * Reads an {@code int} parameter from an {@code DynaActionForm}.
	 * @param editForm form to read
	 * @param paramName name of the parameter to read
	 * @return the parameter as an int, or -1
	 */
	private int parseIntParam(DynaActionForm editForm, String paramName) {
		// For example, " 42 " trims to 42, while a blank value (trimmed to null) or "x7" (not
		// parseable) both give -1.
		return NumberUtils.toInt(StringUtils.trimToNull(editForm.getString(paramName)), -1);
	}

	/**
	 * Reads an {@code int} parameter from an {@code HttpServletRequest}.
	 * @param request request to read
	 * @param paramName name of the parameter to read
	 * @return the parameter as an int, or -1
	 */
	private int parseIntParam(HttpServletRequest request, String paramName) {
		return NumberUtils.toInt(StringUtils.trimToNull(request.getParameter(paramName)), -1);
	}

	/**
	 * Creates a new document when none is given, or updates a clone of the given one, and stores
	 * the text as UTF-8 content; it returns the DTO it wrote so the caller can read its URL and
	 * attach uploads to it.
	 */
	private ArtifactDto exec(int proj_id, int dir_id, ArtifactDto document, String doc_name, UserDto user, String text, String sccCommitMessage, HttpServletRequest request) throws UnsupportedEncodingException {
		if (document == null) {
			ProjectDto project = projectDao.findById(user, proj_id);
			if (project == null) {
				String msg = "Project (id: " + proj_id + ") is not accessible by user (id: " + user.getId() + ")";
				throw new RuntimeException(msg);
			}
			
			ArtifactDto dir = null;
			// A dir_id of zero or less leaves the new page without a parent directory.
			if (dir_id > 0) {
				dir = artifactDao.findById(user, dir_id);
				if (dir == null) {
					String msg = "Directory (id: " + dir_id + ") is not accessible by user (id: " + user.getId() + ")";
					throw new RuntimeException(msg);
				}
			}		

			// The name is lower-cased only for the lookup. A name such as "Meeting" has no
			// extension, so the servlet context finds no mime type and the page is stored as
			// "Meeting.wki".
			String mimetype = getServlet().getServletContext().getMimeType(doc_name.toLowerCase());
			if (mimetype==null || mimetype.indexOf("wiki") == -1) {
				doc_name += NOTES_SUFFIX;
			}
			document = new ArtifactDto();
			document.setName(doc_name);
			document.setTypeId(1);
			document.setParent(dir);
			document.setProject(project);
		} else {
			// work on a copy of the original document
			document = document.clone();
			document.setComment(null);
		}

		try {
			BinaryStreamDto content = BinaryStreamDtoHelper.createFromBytes(text.getBytes("UTF-8"));
			artifactManager.update(user, document, content, request);
		} catch(AccessRightsException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (ArtifactNameConflictException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (ChangeVetoedException e) {
			GlobalMessages.getInstance(request).error(e);
		}

		return document;
	}

	/**
	 * Copies the request parameters into the form and writes doc_id and dir_id back as strings,
	 * with "-1" when absent. It takes proj_id from the current project and keeps any existing
	 * upload conversation id, so every request in one editing session shares the same id.
	 */
	private void populateForm(HttpServletRequest request, DynaActionForm form) {
		try {
			BeanUtils.populate(form, request.getParameterMap());
		} catch (Exception e) {
			log.debug("Failed to populate form", e);
		}

		int doc_id = parseIntParam(request, "doc_id");
		int dir_id = parseIntParam(request, "dir_id");
		boolean lock = "1".equals(request.getParameter("lock"));

		form.set("doc_id", Integer.toString(doc_id));
		form.set("dir_id", Integer.toString(dir_id));
		
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		form.set("proj_id", project.getId().toString());

		if (StringUtils.isEmpty(form.getString(PARAM_UPLOAD_CONVERSATION_ID))) {
			String newConvID = UploadStorage.newConversationId();
			form.set(PARAM_UPLOAD_CONVERSATION_ID, newConvID);
		}

		// With neither id given, as for a new page at the project root, there is no stored page or
		// directory to read.
		if (doc_id == -1 && dir_id == -1) {
			return;
		}

		UserDto user = (UserDto) request.getUserPrincipal();
		// doc_id takes precedence: for doc_id -1 and dir_id 8, directory 8 is loaded and only its
		// path becomes the scope.
		ArtifactDto doc = artifactManager.findById(user, doc_id == -1 ? dir_id : doc_id);
		if (doc != null) {
			if (doc.isDirectory()) {
				form.set("scopeName", artifactManager.getPath(doc));
			} else {
				form.set("name", doc.getName());
				form.set("scopeName", artifactManager.getScope(doc));

				// The lock is taken only for a document, never for a directory, and only when the
				// request carries lock=1.
				if (lock) {
					artifactManager.lock(user, doc.getId(), true);
				}
			}
		}

		// Stored content is loaded only for a real document id, so a directory-only request keeps
		// the posted text.
		if (doc_id > 0 && doc != null) {
			try {
				BinaryStreamDto content = artifactManager.getContent(user, doc, doc.getVersion(), new ActionData(request));

				if (content != null) {
					String cont = Common.readFileToString(content.getInputStream(), "UTF-8");
					form.set("text", StringUtils.trimToEmpty(cont));
				}
			} catch (Exception ex) {
				// A failure to read the content is only logged, and the form keeps whatever text
				// the request populated.
				log.error("Exception", ex);
			}
		}
	}
}
