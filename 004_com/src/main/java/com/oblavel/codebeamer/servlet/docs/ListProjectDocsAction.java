/*
 * Resolves the project and folder for a document listing request, fills a ListDocumentForm with
 * one page of artifacts and forwards to "success". doExecute takes the project from a request
 * attribute or from the form's current directory. It clears form state left over from another
 * project and lets project admins empty the trash. When the request names no document,
 * findDocumentFolder picks a folder from the ACTIVE_TAB parameter. The chosen folder revision then
 * decides which of four ArtifactManager queries fills the page. artifactManager must be set
 * through setArtifactManager before doExecute runs.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Lists the documents of a project (or the content of a document folder).
 */
public class ListProjectDocsAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(ListProjectDocsAction.class);

	/**
	 * All supported {@link ArtifactDto#getTypeId()}s in a document folder
	 */
	public static final List<Integer> DIRECTORY_CONTENT_TO_LIST = Collections.unmodifiableList(Arrays.asList(1, 2, 5, 12));

	/**
	 * Injected through setArtifactManager and used by both doExecute and findDocumentFolder.
	 */
	private ArtifactManager artifactManager;

	/**
	 * Returns null when no project can be found, "success" on normal runs and on permission
	 * errors, and the input forward on any other failure.
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		final ListDocumentForm listForm = (ListDocumentForm) form;

		String docId = null;
		ProjectDto project = null;
		// A PROJECT_AWARE_DTO attribute wins over PROJECT_DTO. When it is an artifact, its id
		// becomes the folder to list, so the ACTIVE_TAB lookup below is skipped.
		final ProjectAwareDto projectAware = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");
		if (projectAware != null) {
			project = projectAware.getProject();

			if (projectAware instanceof ArtifactDto) {
				docId = ((ArtifactDto) projectAware).getId().toString();
				listForm.setDoc_id(docId);
			}
		} else {
			project = (ProjectDto) request.getAttribute("PROJECT_DTO");
			// Last fallback: the project of the directory the form is still holding from an
			// earlier listing.
			if (project == null && listForm.getCurrentDirectory() != null) {
				project = listForm.getCurrentDirectory().getProject();
			}
		}

		// No error message is saved here, only a log line.
		if (project == null || project.getId() == null) {
			log.warn("Cannot find project for doc-id <" + docId + ">");
			return null;
		}

		listForm.setProj_id(project.getId().toString());

		// reset the listForm if the currentDirectory belongs to another project
		if (listForm.getCurrentDirectory() != null && !project.equals(listForm.getCurrentDirectory().getProject())) {
			listForm.reset(mapping, request);
			listForm.setCurrentDirectory(null);
			listForm.setDoc_id(docId); // restore doc_id after reset
		}

		final UserDto user = (UserDto) request.getUserPrincipal();
		// This one check controls both whether the trash may be emptied and whether trash mode is
		// allowed.
		final boolean projectAdmin = Acl.hasUserPermission(user, "project_admin", new GroupDto(null, 2, project.getId()));

		try {
			// Boolean.valueOf gives false for a missing parameter and for anything other than
			// "true" in any letter case.
			final boolean emptyTrash = Boolean.valueOf(request.getParameter("emptyTrash"));
			if (emptyTrash && projectAdmin) {
				// delete the entire trash bin
				if (log.isInfoEnabled())
					log.info("Empty document trash...");
				artifactManager.deleteAllRemoved(user, PersistenceUtils.createSingleItemList(project));
			}

			// Each request starts at the default type 1, and findDocumentFolder may change it,
			// e.g. to 5 for the report tab. The objectTypes choice below depends on this.
			listForm.setObjectType(1);
			if (docId == null) {
				// if docId=null then check the ACTIVE_TAB
				findDocumentFolder(request, user, project, listForm);
			}

			// A doc_id that is not a number makes createInteger throw NumberFormatException. The
			// Throwable handler catches it and returns the input forward.
			final Integer dirId = NumberUtils.createInteger(listForm.getDoc_id()); // null stays null

			// If no revision comes back, the form's directory and baseline are cleared. A folder
			// that was explicitly requested but yields nothing is reported as an access error.
			final ArtifactRevision<ArtifactDto> root = artifactManager.findRevision(user, dirId, listForm.getRevision());
			if (root != null && root.getDto() != null) {
				listForm.setCurrentDirectory(root.getDto());
				listForm.setBaseline(root.getBaseline());
			} else {
				listForm.setCurrentDirectory(null);
				listForm.setBaseline(null);
				if (dirId != null) {
					// a directory was requested but could not be read
					throw new AccessRightsException("Directory: " + listForm.getDoc_id());
				}
			}

			final List<Integer> objectTypes;
			// Example: the report tab leaves type 5, so the list is [5]. Type 1 inside a folder
			// uses DIRECTORY_CONTENT_TO_LIST. Type 1 with no folder uses DOCUMENT_TYPES_TO_LIST.
			if (listForm.getObjectType() != 1) {
				objectTypes = Collections.<Integer> singletonList(listForm.getObjectType());
			} else if (listForm.getCurrentDirectory() != null) {
				objectTypes = DIRECTORY_CONTENT_TO_LIST; // all supported types
			} else {
				objectTypes = ArtifactConstants.DOCUMENT_TYPES_TO_LIST;
			}

			// The forced false is written back to the form, so a non-admin never keeps a trash
			// flag.
			boolean trashMode = listForm.isTrashMode();
			if (!projectAdmin) {
			    trashMode = false; // trash is for admins only
                listForm.setTrashMode(trashMode);
			}
			// The page carries the paging state between requests. Each query receives it and
			// returns the page that is shown and stored.
			PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request); // may be null
			if (trashMode) {
				// The query branches are checked in order: trash, then search, then revision-aware
				// listing, then plain children. The trash listing covers the whole project and
				// ignores dirId, objectTypes and the search pattern.
				page = artifactManager.findRemoved(user, project.getId(), /*doc_id*/null, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
			} else if (StringUtils.isNotEmpty(listForm.getSearchPattern())) {
				page = artifactManager.findByPattern(user, project.getId(), dirId, listForm.getSearchPattern(), objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);
			} else if (root != null && (root.getBaseline() != null || (root.getDto() != null && root.getDto().isA(12)))) {
				// Reached when the root carries a baseline or is type 12; in either case children
				// are read as revisions instead of plain children.
				page = artifactManager.findChildRevisions(user, project.getId(), root, objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
			} else {
				page = artifactManager.findByParent(user, project.getId(), dirId, objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);
			}

			listForm.setContent(page);

			// The page is stored so the next request continues from it.
			ControllerUtils.setCurrentPage(request, page);
		} catch (AccessRightsException e) {
			// The forward stays "success", with a cleared directory and content and a permission
			// message.
			log.warn("AccessRightsException", e);

			listForm.setCurrentDirectory(null);
			listForm.setContent(null);

			final ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.permission", e.getMessage()));
			saveErrors(request, errors);
		} catch (Throwable ex) {
			// Any other failure, including the NumberFormatException above, returns the input
			// forward.
			log.error(ex.getMessage(), ex);

			listForm.setCurrentDirectory(null);
			listForm.setContent(null);

			final ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
			saveErrors(request, errors);

			return mapping.getInputForward();
		}

		final ActionForward fwd = mapping.findForward("success");
		log.info("Forward to " + fwd.getName() + " path: " + fwd.getPath());

		return fwd;
	}

	/**
	 * Finds the document folder for the ACTIVE_TAB request parameter and stores it in the form.
	 */
	protected void findDocumentFolder(final HttpServletRequest request, final UserDto user, final ProjectDto project, final ListDocumentForm form)
		throws ChangeVetoedException, AccessRightsException, ArtifactNameConflictException {
		// try to get document folder from ACTIVE_TAB
		final String active_tab = request.getParameter("ACTIVE_TAB");
		// Without ACTIVE_TAB the form is left as it is. Any other value sets doc_id, objectType
		// and trash mode on the form.
		if (active_tab != null) {
			// These defaults apply to any tab other than "report" and "xdocs": no folder, type 1.
			int objectType = 1;
			String docId = null;
			// The report tab lists type 5 items and names no folder.
			if (active_tab.equals("report")) {
				objectType = 5;
			} else if (active_tab.equals("xdocs")) {
				// find the xDocs folder or create one automatically if does not exist already
				ArtifactDto dir = new ArtifactDto();
				// dir serves both as the search template and as the folder to store when no match
				// is found.
				dir.setTypeId(2);
				dir.setProject(project);
				dir.setName("[# km #]");

				// A match is used only if this user can read it and it is not deleted. Otherwise
				// the folder is stored.
				ArtifactDto xdoc = artifactManager.findByExample(user, dir, null);
				if (xdoc != null && xdoc.isReadable() && !xdoc.isDeleted()) {
					docId = xdoc.getId().toString(); // xDocs-folder found
				} else {
					// not found or user has no read permission on it
					try {
						// create/store it
						artifactManager.update(user, dir, null, request);
					} catch (AccessRightsException arx) {
						// no rights to create it by current user - fetch xDocs without user
						xdoc = artifactManager.findByExample(null, dir);
						// If the match found without a user exists, it is reused; otherwise the
						// folder is created under the project's creator.
						if (xdoc != null) {
							dir = xdoc;
						} else {
							// still not found - create it by the project's creator
							artifactManager.create(project.getCreatedBy(), dir, null, request);
						}
					}
					// dir must carry an id here, either from the stored template or from the match
					// it was swapped for.
					docId = dir.getId().toString();
				}
			}
			// With ACTIVE_TAB present, trash mode is always switched off.
			form.setDoc_id(docId);
			form.setObjectType(objectType);
			form.setTrashMode(false);
		}
	}

	/**
	 * Must be called before doExecute, since both methods use the manager.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}
