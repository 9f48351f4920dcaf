package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST and page controller for artifacts. Every wiki page endpoint below first resolves the page
 * by project and name, then hands its id to the id-based helper from the base class.
 */
@Controller
public class ArtifactController extends AbstractJsonController {
	@Autowired
	private ArtifactDaoImpl artifactDao;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private ProjectController projectController;
	@Autowired
	private VersionSelector versionSelector;

	/* ------------------------- Wiki pages --------------------------------- */

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName:.+}", method = RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public WikiPageDto getProjectWikipageByName(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Resolves a page by project and name and returns a copy with its MIME type filled in.
		// Every named wiki page endpoint in this class goes through here, so each of them also
		// pays for the download call below.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);
		WikiPageDto wikipage = wikiPageManager.findByProjectAndName(user, project.getId(), pageName);

		// A missing page and an artifact that fails isA(6) are reported the same way: a not-found
		// carrying the requested path. Callers therefore never receive an artifact of another kind
		// under this route.
		if (wikipage == null || !wikipage.isA(6)) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/wikipage/" + pageName);
		} else {
			// The MIME type is set on a clone, so the object returned by findByProjectAndName is
			// left unchanged.
			wikipage = (WikiPageDto) wikipage.clone();
			// The manager is called with ArtifactManager.SILENTLY, and its return value becomes
			// the MIME type of the copy.
			wikipage.setMimeType(wikiPageManager.download(user, wikipage, ArtifactManager.SILENTLY));
			return wikipage;
		}
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectWikipageByName(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The page is looked up through the same resolver before deletion. An unknown name fails
		// with ResourceNotFoundException before delete is reached.
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		wikiPageManager.delete(user, wikipage.getId(), request);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String getNamedProjectWikipageHTML(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// The HTML is produced from the id of the resolved page, so an unknown name fails before
		// any rendering.
		return getWikipageHTML(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/history", method = RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public List<WikiPageDto> getNamedProjectWikipageHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// History is listed for the id of the page resolved by name.
		return getWikipageHistory(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}", method = RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public WikiPageDto getNamedProjectWikipageRevision(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version) {
		// The version is passed through unchanged. Range checks on it happen in the id-based
		// helper.
		return getWikipageRevision(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), version);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/html", method = RequestMethod.GET)
	@ResponseBody
	public String getNamedProjectWikipageRevisionHTML(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version) {
		return getWikipageRevisionHTML(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(),
				version);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreNamedProjectWikipageRevision(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		// Restoring targets the page resolved by name, and the version is taken from the path.
		restoreWikipageRevision(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), version);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getNamedProjectWikipagePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Permissions are read for the resolved page id.
		return getArtifactPermissions(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setNamedProjectWikipagePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @RequestParam(value = "recursive", required = false) Boolean recursive,
			@RequestBody JsonNode permissions) {
		// recursive is optional and reaches the helper as null when the parameter is absent.
		setArtifactPermissions(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), recursive, permissions);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/children", method = RequestMethod.GET)
	@ResponseView("WikiPageOverview")
	public List<WikiPageDto> getNamedProjectWikipageChildPages(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		return getWikipageChildPages(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/attachments", method = RequestMethod.GET)
	@ResponseView("AttachmentOverview")
	public List<ArtifactDto> getNamedProjectWikipageAttachments(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		return getWikipageAttachments(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/attachment/{name:.+}", method = RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public ArtifactDto getNamedProjectWikipageAttachmentByName(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("name") String name) {
		return getWikipageAttachmentByName(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), name);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockNamedProjectWikipage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @RequestBody String howLong) throws ParseException, ChangeVetoedException {
		// The request body is the raw lock duration string, parsed by the helper. A malformed
		// value surfaces as ParseException.
		lockArtifact(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), howLong);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getNamedProjectWikipageLock(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		return getArtifactLock(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockNamedProjectWikipage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) throws ChangeVetoedException {
		unlockArtifact(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/moveTo/wikipage/{parentId}", method = RequestMethod.PUT)
	@ResponseView
	public void moveNamedProjectWikipageToParentPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// overwrite is optional and passed on as null when absent. The same holds for every move
		// and copy endpoint below.
		moveWikipageToParentPage(request, wikipage.getId(), parentId, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/moveTo/project/{destProjIdOrName}/wikipage", method = RequestMethod.PUT)
	@ResponseView
	public void moveNamedProjectWikipageToProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("destProjIdOrName") String destProjIdOrName,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// The target project is given by id or name and resolved in the helper.
		moveWikipageToProject(request, wikipage.getId(), destProjIdOrName, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/moveTo/project/{destProjIdOrName}/wikipage/{destPageName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void moveNamedProjectWikipageToNamedProjectPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("destProjIdOrName") String destProjIdOrName,
			@PathVariable("destPageName") String destPageName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// Here the destination page name can contain dots, as its path pattern is ".+".
		moveWikipageToNamedProjectPage(request, wikipage.getId(), destProjIdOrName, destPageName, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/copyTo/wikipage/{parentId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyNamedProjectWikipageToParentPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// The copy is returned with status 201 CREATED.
		return copyWikipageToParentPage(request, wikipage.getId(), parentId, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/copyTo/project/{destProjIdOrName}/wikipage", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyNamedProjectWikipageToProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("destProjIdOrName") String destProjIdOrName,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		return copyWikipageToProject(request, wikipage.getId(), destProjIdOrName, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/copyTo/project/{destProjIdOrName}/wikipage/{destPageName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyNamedProjectWikipageToNamedProjectPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("destProjIdOrName") String destProjIdOrName,
			@PathVariable("destPageName") String destPageName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		return copyWikipageToNamedProjectPage(request, wikipage.getId(), destProjIdOrName, destPageName, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/copyTo/wikipage/{parentId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyNamedProjectWikipageRevisionToParentPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version, @PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// The selected version of the page, not its current content, is copied under the parent
		// page.
		return copyWikipageRevisionToParentPage(request, wikipage.getId(), version, parentId, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/copyTo/project/{destProjIdOrName}/wikipage", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyNamedProjectWikipageRevisionToProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version,
			@PathVariable("destProjIdOrName") String destProjIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		return copyWikipageRevisionToProject(request, wikipage.getId(), version, destProjIdOrName, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/copyTo/project/{destProjIdOrName}/wikipage/{destPageName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyNamedProjectWikipageRevisionToNamedProjectPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version,
			@PathVariable("destProjIdOrName") String destProjIdOrName, @PathVariable("destPageName") String destPageName,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException, IllegalArgumentException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		return copyWikipageRevisionToNamedProjectPage(request, wikipage.getId(), version, destProjIdOrName, destPageName, overwrite);
	}

	/* ================== Common artifact features ========================== */

	@RequestMapping(value = "/proj/doc/create.spr", method = RequestMethod.POST)
	@ResponseView("NamedDto")
	public ArtifactDto createNewArtifact(
		final HttpServletRequest request,
		@RequestParam(value = "proj_id", required = true) final Integer projectId,
		@RequestBody final JsonNode artifactSpec,
		@RequestParam(value="ignoreDeletedFlag", required = false) Boolean ignoreDeletedFlag
	) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The project is taken from the user's EntityCache by the numeric proj_id.
		ProjectDto project = EntityCache.getInstance(user).getProject(projectId);

		// The JSON body is turned into an ArtifactDto before any check runs.
		ArtifactDto artifact = decodeArtifactSpec(request, user, project, artifactSpec);

		// The signature is optional and becomes null when the body has no "signature" field.
		String signature = getString(artifactSpec.get("signature"), null);
		return createArtifact(request, user, project, artifact, signature, ignoreDeletedFlag);
	}

	public ArtifactDto createArtifact(HttpServletRequest request, UserDto user, ProjectDto project, final ArtifactDto artifact,
			final String signature) throws Exception {
			// This overload fixes ignoreDeletedFlag to FALSE. The HTTP endpoint instead passes
			// null when the request parameter is absent.
			return createArtifact(request, user, project, artifact, signature, Boolean.FALSE);
	}

	public ArtifactDto createArtifact(final HttpServletRequest request, final UserDto user, final ProjectDto project, final ArtifactDto artifact,
			final String signature, final Boolean ignoreDeletedFlag) throws Exception {

		// Validation runs before the transaction is opened, so input rejected here leads to no
		// writes at all.
		validate(request, user, project, artifact, signature, ignoreDeletedFlag);

		// The tracker documents and the artifact itself are created inside a single
		// artifactManager.doInTransaction callback. The tracker documents come first, then the
		// artifact.
		return artifactManager.doInTransaction(new TransactionCallback<ArtifactDto>() {
			public ArtifactDto doInTransaction(TransactionStatus status) throws Exception {
				// Only artifacts matching isA(12, 34) get tracker documents. All other artifacts
				// skip straight to creation.
				if (artifact.isA(12, 34)) {
					List<? extends ArtifactDto> trackers = Collections.emptyList();
					// With a parent, the search is recursive beneath that parent and limited to
					// type 16. Without a parent, every tracker of the project is used.
					if (artifact.getParent() != null) {
						trackers = artifactDao.findAllRecursively(null, Collections.singletonList(artifact.getParent()),
								Collections.singleton(Integer.valueOf(16)), false, Boolean.FALSE);
					} else {
						trackers = trackerManager.findByProject(null, project);
					}

					// A null or empty result creates no tracker documents, but the artifact is
					// still created.
					if (trackers != null && trackers.size() > 0) {
						for (ArtifactDto tracker : trackers) {
							// The same artifact object is passed for every tracker, so N trackers
							// lead to N createTrackerDocument calls.
							trackerItemManager.createTrackerDocument(user, tracker.getId(), artifact);
						}
					}
				}
				artifactManager.create(user, artifact, null, request);
				return artifact;
			}
		});
	}

	@RequestMapping(value = "/proj/doc/details.spr", method = RequestMethod.GET)
	public String showArtifactDetails(HttpServletRequest request, @RequestParam(value = "doc_id", required = true) Integer artifactId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "version", required = false) Integer version, Model model) throws AccessRightsException {

		// Revision and version are merged into a single revision number before the lookup. From
		// here on, only the merged value is used, including in the model.
		revision = versionSelector.determineRevision(revision, version);

		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> artifactRevision = artifactManager.findRevision(user, artifactId, revision);
		ArtifactDto artifact = (artifactRevision != null) ? artifactRevision.getDto() : null;
		ProjectDto project = (artifact != null) ? artifact.getProject() : null;

		// A missing artifact is reported as an access error, not as not-found. An unknown id and a
		// forbidden one therefore produce the same response.
		if (artifact == null) {
			throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", user.getName(),
					artifactManager.getText(request, "document.label", "Document"), artifactId));
		}
		// The JSP reads these three attributes by name, so renaming them means changing the view
		// as well.
		model.addAttribute("documentRevision", artifactRevision);
		model.addAttribute("document", artifact);
		model.addAttribute("documentRevisionNumber", revision);

		boolean isBranch = artifact.isA(36);
		model.addAttribute("isBranch", Boolean.valueOf(artifact.isA(36)));

		// Permissions and notifications are added only when the revision has no baseline and the
		// artifact has a project.
		if (artifactRevision.getBaseline() == null) {
			if (project != null) {
				// Artifacts matching isA(12) get baseline permissions. Branches (isA(36)) get
				// neither kind of permission, but they still get notifications.
				if (artifact != null && artifact.isA(12)) {
					addBaselinePermissions(request, user, project, artifact, model.asMap());
				} else if (!isBranch) {
					addArtifactPermissions(request, user, project, Collections.singletonList(artifact), model.asMap());
				}
				addArtifactNotifications(request, user, project, Collections.singletonList(artifact), model.asMap());
			}
		}

		// Only artifacts matching isA(1) are recorded in the navigation history. The project id is
		// null there when the artifact has no project.
		if (artifact.isA(1)) {
			History.add(user, EntityCache.ARTIFACT_TYPE.intValue(), artifactId, revision, (project != null) ? project.getId() : null);
		}

		return "/docs/details.jsp";
	}

}
