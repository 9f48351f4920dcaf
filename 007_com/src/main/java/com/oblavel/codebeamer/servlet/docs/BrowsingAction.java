package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.DocumentSelection;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.NoEditPermissionsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

/**
 * Dispatches the document list form actions and forwards back with the affected directory or
 * document id appended.
 */
public class BrowsingAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(BrowsingAction.class);

	/** Manages all operations with a document. Autowired. */
	private DocumentManager documentManager;

	/** Manages all operations with artifacts. */
	private ArtifactManager artifactManager;

	/**
	 * Tells whether the given action was requested, either as a request parameter or as the action of the list form.
	 */
	private boolean isFormAction(HttpServletRequest request, ListDocumentForm listForm, String action) {
		if (request.getParameter(action) != null) {
			return true;
		}
		if (action.equals(listForm.getAction())) {
			return true;
		}
		return false;
	}

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response
	 * (or forward to another web component that will create it).
	 *
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are generating
	 * @return Describes where and how control should be forwarded
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ListDocumentForm listForm = (ListDocumentForm) form;

		// The name of the id parameter appended to the forward path; adding documents and
		// releasing temporary content switch it to "dir_id".
		String doc_id = "doc_id";
		ActionForward forw = null;
		UserDto user = (UserDto) request.getUserPrincipal();

		ProjectDto targetProject = ControllerUtils.getCurrentProject(request);

		if (isFormAction(request, listForm, "attributes")) {
			forw = mapping.findForward("forwardAttributes");
		} else if (isFormAction(request, listForm, "permissions")) {
			forw = mapping.findForward("forwardPermissions");
		} else if (isFormAction(request, listForm, "notification")) {
			forw = mapping.findForward("forwardNotification");
		} else if (isFormAction(request, listForm, "add_document")) {
			forw = mapping.findForward("forwardAddDocument");
			doc_id = "dir_id";
		} else if (isFormAction(request, listForm, "copy") || isFormAction(request, listForm, "cut")) {
			copyOrCut(request, listForm, targetProject);

			String path = getReferer(request);
			if (StringUtils.isBlank(path)) {
				forw = mapping.findForward("browse");
			} else {
				forw = new ActionForward(path, true);
			}
		} else if ("paste".equals(listForm.getAction())) {
			try {
				pasteDocuments(request, listForm.getCurrentDirectory(), user, targetProject);
			} catch (Exception ex) {
				if (ex instanceof AccessRightsException || ex instanceof ArtifactNameConflictException) {
					log.info(ex.toString());
				} else {
					log.warn(ex.getMessage(), ex);
				}
				GlobalMessages.getInstance(request).error(ex);
			}

			String path = getReferer(request);
			if (StringUtils.isBlank(path)) {
				forw = mapping.findForward("browse");
			} else {
				forw = new ActionForward(path, true);
			}
		} else if ("delete".equals(listForm.getAction())) {

			forw = deleteAction(mapping, listForm, request, user);

			// The clipboard is emptied after every delete, even a failed one, so it never pastes
			// removed documents.
			clearClipboard(request);

		} else if (isFormAction(request, listForm, "showdeleted")) {
			forw = mapping.findForward("browse");
		} else if (isFormAction(request, listForm, "releaseTemp")) {
			releaseTemporary(request, listForm, user);
			forw = mapping.findForward("browse");
			doc_id = "dir_id";
		} else {
			log.warn("We shouldn't reach this code.");
			forw = mapping.findForward("browse");
		}

		// deleteAction may return a forward to a raw path with no name, so the name and the
		// redirect flag are carried over when the forward is rebuilt.
		String forw_name = forw.getName();
		String path = forw.getPath();
		String dir_id = StringUtils.trimToNull(listForm.getDoc_id());
		// Falls back to the current directory. If that was just deleted, its parent is used
		// instead, so the forward never points at a removed directory.
		if (dir_id == null) {
			ArtifactDto currentDirectory = listForm.getCurrentDirectory();
			if (currentDirectory != null) {
				if (dirExists(user, currentDirectory)) {
					dir_id = String.valueOf(currentDirectory.getId());
				} else if (currentDirectory.getParent() != null) {
					dir_id = String.valueOf(currentDirectory.getParent().getId());
				}
			}
		}
		// if a valid doc_id/dir_id is available, add it to the path
		if (dir_id != null) {
			path = ActionUtils.appendParam(path, doc_id + "=" + dir_id);

		}

		forw = new ActionForward(forw_name, path, forw.getRedirect());

		log.info("Forward name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: "
				+ forw.getRedirect());

		return forw;
	}

	/**
	 * Returns the referer of the request if it points to this server, otherwise null.
	 */
	private static String getReferer(HttpServletRequest request) {
		String referer = StringUtils.trimToNull(request.getHeader("referer"));
		if (referer == null) {
			return null;
		}
		try {
			URI uri = new URI(referer);
			if (uri.isAbsolute()) {
				String scheme = uri.getScheme();
				String host = uri.getHost();
				if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || host == null
						|| !host.equalsIgnoreCase(request.getServerName())) {
					return null;
				}
			} else if (uri.getRawAuthority() != null) {
				return null;
			}
		} catch (URISyntaxException e) {
			return null;
		}
		return referer;
	}

	/** Checks if the DTO is present in the DB (the directory might be deleted). */
	private boolean dirExists(UserDto user, ArtifactDto dir) {
		// Looks the id up again because the DTO in the form may describe a directory that no
		// longer exists.
		if (dir == null || dir.getId() == null) {
			return false;
		}

		dir = artifactManager.findById(user, dir.getId());
		return dir != null;
	}

	/**
	 * Clears the documents in the clipboard.
	 */
	private void clearClipboard(HttpServletRequest request) {
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		clipboard.clear();
	}

	/**
	 * Pastes the copied or cut documents into the target directory.
	 *
	 * @param request
	 *            the request with clipboard info.
	 * @param targetDir
	 *            the directory where the documents are pasted.
	 * @param user
	 *            the user who pastes the document.
	 * @param targetProject
	 *            the project where the document is pasted.
	 *
	 * @throws AccessRightsException
	 *             if the user is not permitted to do this operation.
	 * @throws ArtifactNameConflictException
	 *             if there is a name conflict among the documents.
	 */
	private void pasteDocuments(HttpServletRequest request, ArtifactDto targetDir, UserDto user, ProjectDto targetProject)
			throws AccessRightsException, ArtifactNameConflictException {
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		if (clipboard == null || clipboard.getContents() == null) {
			log.warn("Clipboard is empty");
			return;
		}
		boolean isCut = clipboard.isCut();
		// Existing documents are never overwritten, so a clash surfaces as
		// DocumentExistsException.
		boolean overwrite = false;
		DocumentSelection selection = (DocumentSelection) clipboard.getContents();
		MessageResources messageResources = (MessageResources) request
				.getAttribute(Globals.MESSAGES_KEY);
		try {
			documentManager.pasteDocuments(user, request, targetProject, targetDir, selection.getItems(),
					isCut, overwrite);
		} catch (NoEditPermissionsException ex) {
			String message = messageResources.getMessage(request.getLocale(),
					"docs.edit.doc.permission.denied", ex.getUser().getName(),
					artifactManager.getPath(ex.getPath()));
			throw new AccessRightsException(message);
		} catch (CopyToSubdirectoryException ex) {
			String message;
			if (isCut) {
				message = messageResources.getMessage(request.getLocale(), "docs.cannot.moveto.subdir",
						ex.getPath());
			} else {
				message = messageResources.getMessage(request.getLocale(), "docs.cannot.copyto.subdir",
						ex.getPath());
			}
			throw new RuntimeException(message);
		} catch (DocumentExistsException ex) {
			String message = messageResources.getMessage(request.getLocale(), "error.file.exists",
					ex.getPath());
			throw new RuntimeException(message);
		} finally {
			if (isCut) {
				clipboard.setCut(false);
				clipboard.clear();
			}
		}
	}

	/**
	 * Copies or cuts the selected documents.
	 *
	 * @param request
	 *            the request to get the clipboard
	 * @param form
	 *            the form containing the ids of the documents to cut or copy.
	 */
	private void copyOrCut(HttpServletRequest request, ListDocumentForm form, ProjectDto targetProject) {
		// Without a current project nothing is put on the clipboard, and any earlier selection
		// stays.
		if (targetProject == null || targetProject.getId() == null) {
			return;
		}
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		clipboard.setContents(new DocumentSelection(targetProject.getId(), form.getArtifactIds()));
		clipboard.setCut(isFormAction(request, form, "cut"));
	}

	private ActionForward deleteAction(ActionMapping mapping, ListDocumentForm listForm, HttpServletRequest request,
			UserDto user) {
		ActionForward forw;
		try {
			List<ArtifactDto> artifactsDeleted = artifactManager.remove(user, listForm.getArtifactIds(), request);

			String referer = getReferer(request);

			// A single deleted directory whose own page was the referer has no page to return to.
			// The user goes to its parent, or to the project document root, or, failing both, to
			// the configured forward.
			if (artifactsDeleted.size() == 1 && artifactsDeleted.get(0).isDirectory()) {
				ArtifactDto dirDeleted = artifactsDeleted.get(0);
				if (referer == null || referer.endsWith(request.getContextPath() + dirDeleted.getUrlLink())) {
					referer = null;

					ArtifactDto parentDir = dirDeleted.getParent();
					if (parentDir != null) {
						return new ActionForward(parentDir.getUrlLink(), true);

					} else {
						ProjectDto project = dirDeleted.getProject();
						if (project != null) {
							String url = "/proj/doc.do?proj_id=" + project.getId();
							return new ActionForward(url, true);
						}
					}
				}
			}

			if (referer != null) {
				forw = new ActionForward(referer, true);
				return forw;
			}

			String frw = listForm.isListingReports() ? "successDeleteReport" : "successDelete";
			forw = mapping.findForward(frw);
		} catch (Exception ex) {
			String errorCode = "errors.technical";
			if (ex instanceof AccessRightsException) {
				errorCode = "errors.permission";
			} else if (ex instanceof ChangeVetoedException) {
				errorCode = "errors.message";
			}
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorCode, ex.getMessage()));
			saveErrors(request, errors);
			String frw = listForm.isListingReports() ? "failureDeleteReport" : "failureDelete";
			forw = mapping.findForward(frw);
		}

		return forw;
	}

	private void releaseTemporary(HttpServletRequest request, ListDocumentForm listForm, UserDto user) {
		boolean activate = Boolean.valueOf(request.getParameter("releaseTemp"));
		// Throws NumberFormatException when doc_id is missing or not numeric.
		ArtifactDto artifact = artifactManager.findById(user, Integer.valueOf(listForm.getDoc_id()));
		try {
			artifactManager.releaseTemporary(user, artifact, request, activate);
		} catch (AccessRightsException e) {
			log.warn("User doesn't have permissions to work with temporary content. ", e);
		} catch (ArtifactNameConflictException e) {
			log.warn("Names are conflicting. ", e);
		} catch (IOException e) {
			log.warn("Cannot release temporary content. ", e);
		} catch (ChangeVetoedException e) {
			GlobalMessages.getInstance(request).error(e);
			log.warn("Cannot release temporary content. ", e);
		}
	}

	/**
	 * Sets the document manager.
	 *
	 * @param documentManager
	 *            the document manager to set
	 */
	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}
