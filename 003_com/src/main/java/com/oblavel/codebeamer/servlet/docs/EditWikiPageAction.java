/*
 * Handles a Struts request that opens, previews, cancels or saves a wiki page stored as a document
 * artifact. doExecute reads the ids from the form, resolves the artifact, and then branches:
 * cancel releases the soft lock, a lock held by someone else shows the page in preview mode with
 * the lock status, an "editing" forward opens the editor and takes the lock, and any other request
 * either saves through exec or redisplays the input page. exec encodes the text and creates a new
 * artifact when none exists, then hands the content to artifactManager.update. populateForm fills
 * the form from the request and the stored artifact, including its checked-out content. The soft
 * lock is taken on open, edit and preview, and released on cancel or on a successful save.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.lock.ArtifactSoftLockManager;
import com.oblavel.codebeamer.manager.lock.ILockManager;
import com.oblavel.codebeamer.manager.lock.LockStatus;
import com.oblavel.codebeamer.manager.lock.SoftLockerInfo;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;

public class EditWikiPageAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(EditWikiPageAction.class);

	/**
	 * Appended to a new page name whose MIME type is missing or does not contain "wiki", e.g.
	 * "Notes" becomes "Notes.wki".
	 */
	private static final String NOTES_SUFFIX = ".wki";
	/**
	 * Used both to encode saved text in exec and to decode checked-out content in populateForm, so
	 * the two stay consistent for non-ASCII text.
	 */
	private static final String WIKI_CONTENT_ENCODING = "UTF-8";

	/**
	 * Collaborators set through the setters below; each must be set before doExecute runs, or the
	 * first use throws a NullPointerException.
	 */
	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private ProjectDao projectDao;

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DynaActionForm editForm = (DynaActionForm) form;

		// Missing, blank or non-numeric values become -1; trimToNull turns "  " into null so toInt
		// falls back to the default.
		int proj_id = NumberUtils.toInt(StringUtils.trimToNull(editForm.getString("proj_id")), -1);
		int doc_id = NumberUtils.toInt(StringUtils.trimToNull(editForm.getString("doc_id")), -1);
		int dir_id = NumberUtils.toInt(StringUtils.trimToNull(editForm.getString("dir_id")), -1);

		UserDto user = (UserDto) request.getUserPrincipal();
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		ArtifactDto artifact = null;
		// A doc_id of zero or less means a new page and leaves artifact null; a positive id the
		// user cannot find fails the whole request instead of creating a page.
		if (doc_id > 0 && (artifact = artifactManager.findById(user, doc_id)) == null) {
			String msg = "Document (id: " + doc_id + ") was not found by user (id: " + user.getId() + ")";
			throw new RuntimeException(msg);
		}

		// Built with a possibly null artifact; it is rebuilt with the saved document after a
		// successful save.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, artifact, user);

		ILockManager softLockManager = ArtifactSoftLockManager.getInstance(getServlet().getServletContext());

		ActionForward fwrd;

		// Cancel is checked before the lock conflict, so a user can always leave; only the lock
		// identified by this request's SoftLockerInfo is released.
		if (isCancelled(request)) {
			if (artifact != null) {
				softLockManager.unlock(artifact, new SoftLockerInfo(request));
			}

			fwrd = mapping.findForward("close");
			return fwrd;
		}

		// Another holder has the lock, so nothing is saved: the form gets the stored content, and
		// the submitted values then override it for display.
		if (artifact != null && !softLockManager.canLock(artifact, new SoftLockerInfo(request))) {
			populateForm(request, editForm);

			try {
				// populateForm already replaced the submitted text with the checked-out content,
				// so this second populate puts the submitted values back on top.
				BeanUtils.populate(form, request.getParameterMap());
			} catch (Exception ignore) {

			}

			editForm.set("preview", Boolean.TRUE);
			String text = wikiMarkupProcessor.processBeforePreviewing(request, (String) editForm.getString("text"), wikiContext);
			editForm.set("text", text);

			LockStatus softLock = softLockManager.getLock(artifact);
			request.setAttribute("softLock", softLock);

			return mapping.getInputForward();
		}

		// When the mapping defines an "editing" forward, the request only opens the editor; the
		// save and preview paths below are reached only for mappings without it.
		fwrd = mapping.findForward("editing");
		if (fwrd != null) {
			populateForm(request, editForm);

			if (artifact != null) {
				softLockManager.lock(artifact, new SoftLockerInfo(request));
			}

			return fwrd;
		}

		String text = editForm.getString("text");
		String sccCommitMessage = (String) editForm.getString("commit_text");

		// A request with neither a PREVIEW nor an EDIT parameter is a save; both the page text and
		// the commit message go through processBeforeSaving.
		if ((request.getParameter("PREVIEW") == null) && (request.getParameter("EDIT") == null)) {
			String doc_name = (String) editForm.getString("name");

			text = wikiMarkupProcessor.processBeforeSaving(request, text, wikiContext);
			sccCommitMessage = wikiMarkupProcessor.processBeforeSaving(request, sccCommitMessage, wikiContext);

			fwrd = mapping.findForward("success");
			try {
				ArtifactDto doc = exec(proj_id, dir_id, artifact, doc_name, user, text, sccCommitMessage, request);
				wikiContext = new CodeBeamerWikiContext(request, project, doc, user);
				wikiMarkupProcessor.processAfterSaving(request, text, wikiContext);

				// Example: a success path "/doc.do" with id 5 and revision 3 gives
				// "/doc.do?doc_id=5&revision=3&notification=false&review=true", which is then
				// URL-encoded into the close forward's targetURL parameter and sent as a redirect.
				String targetURL = fwrd.getPath() +
					"?doc_id=" + doc.getId() +
					"&revision=" + doc.getAdditionalInfo().getRevision() +
					"&notification=false" +
					"&review=true";

				fwrd = mapping.findForward("close");

				String path = fwrd.getPath() + "?targetURL=" + URLCoder.encode(targetURL);

				fwrd = new ActionForward(fwrd.getName(), path, true);

				// The lock is released only after the update succeeded; on failure it stays held
				// while the user retries from the input page.
				if (artifact != null) {
					softLockManager.unlock(artifact, new SoftLockerInfo(request));
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);

				ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
				saveErrors(request, errors);
				fwrd = mapping.getInputForward();
			}

			log.info("Forward path: <" + fwrd.getPath() + "> redirect: " + fwrd.getRedirect());

			return fwrd;
		} else {
			try {
				BeanUtils.populate(form, request.getParameterMap());
			} catch (Exception ignore) {
				// some parms are not fit into the form
			}

			// EDIT returns to plain editing with preview false; PREVIEW renders the submitted text
			// through processBeforePreviewing.
			final boolean preview = request.getParameter("PREVIEW") != null;
			editForm.set("preview", preview);

			if (preview) {
				text = wikiMarkupProcessor.processBeforePreviewing(request, text, wikiContext);
				editForm.set("text", text);
			}

			// Taken again on every edit or preview round trip while the page stays open.
			if (artifact != null) {
				softLockManager.lock(artifact, new SoftLockerInfo(request));
			}
			return mapping.getInputForward();
		}
	}

	/**
	 * Saves the text as the document's content. An existing document only gets its length updated;
	 * a new one needs an accessible project and, optionally, a parent directory. A vetoed change
	 * is not rethrown, so the caller still takes the success path.
	 */
	private ArtifactDto exec(int proj_id, int dir_id, ArtifactDto document, String doc_name, UserDto user,
	                         String text, String sccCommitMessage, HttpServletRequest request) throws UnsupportedEncodingException, DocumentSccException {
		// Byte count, not character count: "é" adds two bytes in UTF-8, and this length is what is
		// stored as the object length.
		byte[] rawContent = text.getBytes(WIKI_CONTENT_ENCODING);
		InputStream input = new ByteArrayInputStream(rawContent);

		if (document == null) {
			ProjectDto project = projectDao.findById(user, proj_id);
			if (project == null) {
				String msg = "Project (id: " + proj_id + ") is not accessible by user (id: " + user.getId() + ")";
				throw new RuntimeException(msg);
			}

			ArtifactDto dir = null;
			// A dir_id of zero or less leaves the parent null, placing the page at the top level.
			if (dir_id > 0 && (dir = artifactDao.findById(user, dir_id)) == null) {
				String msg = "Directory (id: " + dir_id + ") is not accessible by user (id: " + user.getId() + ")";
				throw new RuntimeException(msg);
			}

			// The name is lowercased only for the MIME lookup; the stored name keeps its case.
			String mimetype = getServlet().getServletContext().getMimeType(doc_name.toLowerCase());
			if (mimetype == null || mimetype.indexOf("wiki") == -1) {
				doc_name += NOTES_SUFFIX;
			}

			document = new ArtifactDto();
			document.setName(doc_name);
			document.setTypeId(1);
			document.setParent(dir);
			document.setProject(project);

			// A fresh DTO needs these objects, or setting the object length below would throw a
			// NullPointerException.
			document.setAdditionalInfo(new ArtifactAdditionalInfoDto());
			document.getAdditionalInfo().setStatus(new ArtifactStatusDto());
		}

		document.getAdditionalInfo().setObjectLength(new Long(rawContent.length));

		try {
			artifactManager.update(user, document, new ActionData(sccCommitMessage, "W", input, request));
		} catch (AccessRightsException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (ArtifactNameConflictException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (ChangeVetoedException e) {
			// The veto message is shown at level 2 and the method returns the document normally.
			GlobalMessages.getInstance(request).addMessage(2, e.getMessage());
		}

		return document;
	}

	/**
	 * Copies request parameters into the form, then overwrites the name, scope and text from the
	 * stored artifact when one is given.
	 */
	private void populateForm(HttpServletRequest request, DynaActionForm form) {
		try {
			BeanUtils.populate(form, request.getParameterMap());
		} catch (Exception ignore) {
			// some parms are not fit into the form
		}

		// Read from request parameters, then written back as strings, so a blank id reaches the
		// form as "-1".
		int doc_id = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("doc_id")), -1);
		int dir_id = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("dir_id")), -1);
		boolean lock = "1".equals(request.getParameter("lock"));

		form.set("doc_id", Integer.toString(doc_id));
		form.set("dir_id", Integer.toString(dir_id));

		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// Always taken from the current project, overwriting any submitted proj_id.
		form.set("proj_id", project.getId().toString());

		// A new top-level page has nothing to look up.
		if (doc_id == -1 && dir_id == -1) {
			return;
		}

		UserDto user = (UserDto) request.getUserPrincipal();
		// doc_id wins; dir_id is used only when creating a page inside a directory.
		ArtifactDto doc = artifactManager.findById(user, doc_id == -1 ? dir_id : doc_id);
		if (doc != null) {
			if (doc.isDirectory()) {
				// For a directory the scope becomes its full path: scope "a" and name "b" give
				// "a/b", and a blank scope gives just "b".
				String dirname = doc.getScopeName();
				if (StringUtils.isNotBlank(dirname)) {
					dirname += "/" + doc.getName();
				} else {
					dirname = doc.getName();
				}
				form.set("scopeName", dirname);
			} else {
				form.set("name", doc.getName());
				form.set("scopeName", doc.getScopeName());

				// A "lock" parameter of "1" sets a persistent lock through artifactDao, separate
				// from the soft lock, and only when the document is not locked already.
				if (lock) {
					if (doc.getAdditionalInfo() != null && !doc.getAdditionalInfo().isLocked()) {
						doc.getAdditionalInfo().setLockedBy(user);
						artifactDao.update(doc);
					}
				}
			}
		}

		// Only existing documents have content to load: the current revision is checked out,
		// decoded and trimmed. A failure is only logged and leaves the text from the request in
		// place.
		if (doc_id > 0 && doc != null) {
			try {
				File file = ArtifactManager.getDocumentScc().checkout(user, doc, doc.getAdditionalInfo().getRevision());
				String cont = Common.readFileToString(new FileInputStream(file), WIKI_CONTENT_ENCODING);
				form.set("text", StringUtils.trimToEmpty(cont));
			} catch (Exception ex) {
				log.error("Exception", ex);
			}
		}
	}

	/**
	 * @param artifactDao artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * @param artifactManager artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * @param projectDao projectDao to set
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * @param wikiMarkupProcessor wikiMarkupProcessor to set
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

}
