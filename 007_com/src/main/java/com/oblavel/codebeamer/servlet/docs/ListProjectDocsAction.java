/*
 * Builds the document listing for a project and forwards to "success". The project comes from the
 * PROJECT_AWARE_DTO request attribute, which also fixes doc_id when it is an artifact. Failing
 * that, it comes from PROJECT_DTO, and then from the form's current directory. When no document is
 * fixed, findDocumentFolder may switch the listed object type from the ACTIVE_TAB parameter.
 * ArtifactManager then fills the form's content page in one of three ways: child revisions for a
 * baselined root, children by parent id for plain browsing, or a pattern search when search text
 * or a MIME filter is given. Permission errors keep the success forward with a message, and any
 * other error returns to the input forward.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.validators.parameter.VersionParameterValidator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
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
 * Get the current list of artifacts from the specified document and document revisions 
 */
public class ListProjectDocsAction extends AutowiringAction {
	/** Logger for this class. */
	private static final Logger log = Logger.getLogger(ListProjectDocsAction.class);

	/*
	 * Artifact types listed as the content of a selected directory
	 */
	public static final List<Integer> DIRECTORY_CONTENT_TO_LIST = Collections.unmodifiableList(
		Arrays.asList(Integer.valueOf(1),
				Integer.valueOf(2),
				Integer.valueOf(5),
				Integer.valueOf(16))
	);
	/**
	 * Injected through setArtifactManager; it serves the root revision lookup and all three kinds
	 * of listing query.
	 */
	private ArtifactManager artifactManager;
	private VersionParameterValidator versionParameterValidator;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// A rejected request returns null, so Struts gets no forward and no form state is touched.
		if (!versionParameterValidator.validate(request, response)) {
			return null;
		}

		ListDocumentForm listForm = (ListDocumentForm) form;
		String docId = null;
		ProjectDto project = null;

		// PROJECT_AWARE_DTO takes precedence; PROJECT_DTO and the form's current directory are
		// consulted only when that attribute is absent.
		ProjectAwareDto projectAware = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");
		if (projectAware != null) {
			project = projectAware.getProject();

			if (projectAware instanceof ArtifactDto) {
				// document belongs to a project
				ArtifactDto artifactDto = (ArtifactDto) projectAware;
				docId = artifactDto.getId().toString();
				listForm.setDoc_id(docId);

				// An artifact with type id 12 sets the isBaselined request attribute, which the
				// view can read.
				if (Integer.valueOf(12).equals(artifactDto.getTypeId())) {
					request.setAttribute("isBaselined", Boolean.TRUE);
			    }
			}
		}
		else {
			project = (ProjectDto) request.getAttribute("PROJECT_DTO");
			
			if (project == null && listForm.getCurrentDirectory() != null) {
				project = listForm.getCurrentDirectory().getProject();
			}
		}

		// docId in the warning is null unless the project-aware attribute was an artifact.
		if (project == null || project.getId() == null) {
			log.warn("Cannot find project for doc-id <"+docId+">");
			return null;
		}

		listForm.setProj_id(project.getId().toString());
		
		// A current directory from another project would list the wrong content, so the form is
		// reset. docId is then written back so a document taken from this request still applies.
		if (listForm.getCurrentDirectory() != null &&
			!project.equals(listForm.getCurrentDirectory().getProject())) {
			// reset the list form if the project has changed
			listForm.reset(mapping, request);
			listForm.setCurrentDirectory(null);
			listForm.setDoc_id(docId);
		}

		UserDto user = (UserDto) request.getUserPrincipal();

		/*
		 * toplevel items
		 */
		try {
			// Type 1 is the default listing; findDocumentFolder may replace it, but only when no
			// document was fixed.
			listForm.setObjectType(1);
			if (docId == null) {
				// no document selected: the list may be chosen by a tab
				findDocumentFolder(request, user, project, listForm);
			}

			// An empty doc_id gives a null dirId, the project top level. A non-numeric value makes
			// createInteger throw NumberFormatException, which the Throwable handler sends to the
			// input forward.
			Integer dirId = StringUtils.isEmpty(listForm.getDoc_id()) ? null : NumberUtils.createInteger(listForm.getDoc_id());
			ArtifactRevision<ArtifactDto> root = artifactManager.findRevision(user, dirId, listForm.getRevision());

			if (root != null && root.getDto() != null) {
				listForm.setCurrentDirectory(root.getDto());
				listForm.setBaseline(root.getBaseline());
			}
			else {
				// not found, or otherwise we are unauthorized to access it
				listForm.setCurrentDirectory(null);
				listForm.setBaseline(null);
				
				// A missing root is normal at top level. Only a requested directory that does not
				// come back raises AccessRightsException, which is handled below.
				if (dirId != null) {
					throw new AccessRightsException("Directory: "+listForm.getDoc_id());
				}
			}

			// Type 16, chosen by the CMDB tab, loads no content, so setContent is not called for
			// it.
			if (listForm.getObjectType() != 16) {
				List<Integer> objectTypes;
				if (listForm.getObjectType() == 1) {
					// Type 1 lists DIRECTORY_CONTENT_TO_LIST inside a directory and
					// DOCUMENT_TYPES_TO_LIST at top level. Any other type lists just itself, e.g.
					// 5 from the report tab.
					objectTypes = listForm.getCurrentDirectory() != null ? DIRECTORY_CONTENT_TO_LIST : ArtifactConstants.DOCUMENT_TYPES_TO_LIST;
				}
				else {
					objectTypes = Collections.singletonList(Integer.valueOf(listForm.getObjectType()));
				}

				String searchPattern = StringUtils.trimToEmpty(listForm.getSearchPattern());
				// Search text shorter than the configured short-word length is dropped with a
				// "search.for.required" message. For example, with a length of 3, "ab" is dropped
				// but "abc" is searched. The listing then falls back to browsing unless a MIME
				// filter is set.
				if (StringUtils.isNotBlank(searchPattern) && searchPattern.length() < Config.getSearchConfig().getShortWordLength()) {
					ActionMessages errors = new ActionMessages();
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("search.for.required"));
					saveErrors(request, errors);
					searchPattern = null;
				}

				// The current page carries the paging state into the finder, and the returned page
				// is stored back into the request afterwards.
				PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request);
				// Plain browsing happens only when the search pattern is blank and the MIME filter
				// is empty.
				if (!StringUtils.isNotBlank(searchPattern) && !StringUtils.isNotEmpty(listForm.getMimeTypeFilter())) {
				    // A root with a baseline, or a root of type id 12, is listed by revision so
				    // its children match that revision. Otherwise the current children are found
				    // by parent id.
				    if (root != null && (root.getBaseline() != null || (root.getDto() != null && root.getDto().isA(12)))) {
						page = artifactManager.findChildRevisions(user, project.getId(), root, objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
					}
					else {
						page = artifactManager.findByParent(user, project.getId(), dirId, objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);
					}
				}
				else {
					List<String> requiredExtensions = ArtifactConstants.FILTER_FILE_EXTENSIONS.get(listForm.getMimeTypeFilter());
					page = artifactManager.findDocumentsByPattern(user, project.getId(), dirId, searchPattern, requiredExtensions, Boolean.FALSE, page);
				}
				listForm.setContent(page);
				ControllerUtils.setCurrentPage(request, page);
			}
		} catch (AccessRightsException e) {
			// After a permission failure the directory and content are cleared, yet control still
			// reaches the success forward with the message shown.
			log.warn("AccessRightsException", e);
			listForm.setCurrentDirectory(null);
			listForm.setContent(null);
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.permission", e.getMessage()));
			saveErrors(request, errors);
		} catch (Throwable ex) {
			// Any other failure clears the same form state but returns to the input forward
			// instead of success.
			log.error(ex.getMessage(), ex);
			listForm.setCurrentDirectory(null);
			listForm.setContent(null);
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
			saveErrors(request, errors);

			// go back to the document selector
			return mapping.getInputForward();
		}

		ActionForward fwd = mapping.findForward("success");
		log.info("Forward to " + fwd.getName() + " path: "
				+ fwd.getPath());
		return fwd;
	}

	/**
	 * Sets the object type to list for the specified project using the ACTIVE_TAB parameter.
	 *
	 * @param request containing the parameters
	 * @param user from the session
	 * @param project the project
	 * @param listForm form to fill
	 */
	protected void findDocumentFolder(HttpServletRequest request, UserDto user, ProjectDto project, ListDocumentForm listForm) {
		// "report" selects type 5 and "CMDB" selects type 16; any other value selects type 1. When
		// the parameter is present, doc_id is cleared as well. An absent parameter leaves the form
		// unchanged.
		String active_tab = request.getParameter("ACTIVE_TAB");
		if (active_tab != null) {
			int objectType = 1;
			String docId = null;
			if (active_tab.equals("report")) {
				objectType = 5;
			}
			else if (active_tab.equals("CMDB")) {
				objectType = 16;
			}

			listForm.setDoc_id(docId);
			listForm.setObjectType(objectType);
		}
	}

	/**
	 * Sets the artifactManager for this object.
	 *
	 * @param artifactManager
	 *            The artifactManager to set.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setVersionParameterValidator(VersionParameterValidator versionParameterValidator) {
		this.versionParameterValidator = versionParameterValidator;
	}

}
