package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.BaselineArtifactCategorizingPredicates;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

@Controller
public class ArtifactController extends AbstractJsonController {
	public static final Logger logger = Logger.getLogger(ArtifactController.class);

	public static final Set<Integer> ARTIFACTS_WITH_EXTENDED_PERMISSIONS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(16, 20)));

	public static final List<Integer> DIRECTORY_CONTENT_TO_LIST = Collections.unmodifiableList(Arrays.asList(1, 2));

	public static final Predicate<ArtifactDto> Writable = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(ArtifactDto artifact) {
			return artifact != null && artifact.isWritable();
		}
	};

	public static class IsNotA implements Predicate<ArtifactDto> {

		private Set<Integer> exclude;

		public IsNotA(Set<Integer> types) {
			exclude = types;
		}

		@Override
		public boolean apply(ArtifactDto artifact) {
			// Null artifacts never match, and a null exclusion set excludes nothing.
			return artifact != null && (exclude == null || !exclude.contains(artifact.getTypeId()));
		}
	}

	protected final Predicate<ArtifactDto> NeedsPermissions = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(ArtifactDto artifact) {
			// Reads the instance field artifactDao, which is why this predicate and those built on
			// it are instance members rather than static.
			return artifactDao.needsPermissions(artifact);
		}
	};
	/**
	 * Documents whose type is in ARTIFACTS_WITH_EXTENDED_PERMISSIONS are left out of the
	 * per-document permission handling here.
	 */
	protected final Predicate<ArtifactDto> DocumentWithPermissions = Predicates.and(NeedsPermissions, new IsNotA(ARTIFACTS_WITH_EXTENDED_PERMISSIONS));
	protected final Predicate<ArtifactDto> WriteableDocumentWithPermissions = Predicates.and(DocumentWithPermissions, Writable);

	/**
	 * Inner, non-static class because it uses the instance predicate DocumentWithPermissions.
	 */
	public class AdministrableDocumentWithPermissions implements Predicate<ArtifactDto> {

		private EntityCache cache;

		public AdministrableDocumentWithPermissions(UserDto user) {
			this.cache = EntityCache.getInstance(user);
		}

		public AdministrableDocumentWithPermissions(EntityCache cache) {
			this.cache = cache;
		}

		@Override
		public boolean apply(ArtifactDto document) {
			if (DocumentWithPermissions.apply(document)) {
				ProjectDto project = document.getProject();
				// Beyond the document checks, a document passes if it is writable or the user is
				// admin of its project; a missing project or cache leaves only the writable test.
				return document.isWritable() || (project != null && cache != null && cache.isProjectAdmin(project.getId()));
			}
			return false;
		}
	}

	// characters not allowed in artifact names
	private final static String[] ILLEGAL_CHARACTERS = {
		"/",
		"`",
		"?",
		"*",
		"\\",
		"<",
		">",
		"|",
		"\"",
		":"
	};

	private final static int BASELINE_ITEMS_PER_PAGE = 50;

	@Autowired
	private ProjectManager projectManager;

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
	private EntityReferenceManager entityReferenceManager;

	@Autowired
	@Qualifier("cbRealm")
	private Realm cbRealm;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private BaselineArtifactCategorizingPredicates artifactPredicates;

	@Autowired
	private ArtifactControllerSupport support;

	@Autowired
	private ScheduledJobManager scheduledJobManager;

	@Autowired
	private VersionSelector versionSelector;

	@Autowired
	private BaselineRenderer baselineRenderer;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private ApplicationContext applicationContext;

	private static final String ZIP_FILE_NAME = "files.zip";

	/**
	 * Return the specified artifact.
	 *
	 * @param request
	 * @param id
	 */
	@RequestMapping(value = { "/artifact/{id}" }, method = RequestMethod.GET)
	@ResponseView("ArtifactDetails")
	public ArtifactDto getArtifact(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Lookup goes through the user's EntityCache, so an artifact the user cannot see gives the
		// same not-found result as one that does not exist.
		ArtifactDto artifact = EntityCache.getInstance(user).getArtifact(id);
		if (artifact == null) {
			throw new ResourceNotFoundException("/artifact/" + id);
		}
		return artifact;
	}

	/**
	 * Return the specified artifact revision.
	 *
	 * @param request
	 * @param id
	 * @param version
	 */
	@RequestMapping(value = { "/artifact/{id}/version/{version}" }, method = RequestMethod.GET)
	@ResponseView("ArtifactDetails")
	public ArtifactDto getArtifactRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> revision = this.artifactDao.findRevision(user, id, version);
		if (revision != null && revision.getDto() != null) {
			return revision.getDto();
		}
		// Reached when the revision is absent or has no DTO; both report not found with the
		// versioned path.
		throw new ResourceNotFoundException("/artifact/" + id + "/version/" + version);
	}

	/**
	 * Return the version history of the specified artifact.
	 *
	 * @param request
	 * @param id
	 * @param pageNo
	 * @param pageSize
	 */
	@RequestMapping(value = { "/artifact/{id}/history/page/{pageNo}" }, method = RequestMethod.GET)
	@ResponseView("ArtifactDetailsPage")
	public PaginatedDtoList<ArtifactDto> getArtifactHistory(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = getArtifact(request, id);
		// Clamps paging to a page number of at least 1 and a size between 1 and 500, defaulting to
		// 100 when pagesize is absent; for example pagesize=1000 gives 500, pagesize=0 gives 1,
		// and pageNo=0 asks for page 1.
		PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0);
		PaginatedDtoList<ArtifactDto> history = this.artifactDao.getRevisionHistory(user, artifact.getId(), null, page);
		return history;
	}

	/**
	 * Return the list of attachments of the specified artifact
	 *
	 * @param request
	 * @param id
	 */
	@RequestMapping(value = { "/artifact/{id}/attachments" }, method = RequestMethod.GET)
	@ResponseView("AttachmentOverview")
	public List<ArtifactDto> getArtifactAttachments(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = getArtifact(request, id);
		List<ArtifactDto> attachments = this.artifactDao.findByScopeAndName(
				user,
				null,
				artifact.getId(),
				null,
				Boolean.FALSE,
				false,
				Collections.<Integer> singletonList(13));
		return attachments;
	}

	/**
	 * Return the list of attachments of the specified artifact revision
	 *
	 * @param request
	 * @param id
	 * @param version
	 */
	@RequestMapping(value = { "/artifact/{id}/version/{version}/attachments" }, method = RequestMethod.GET)
	@ResponseView("AttachmentOverview")
	public List<ArtifactDto> getArtifactRevisionAttachments(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> revision = this.artifactDao.findRevision(user, id, version);
		// Child revisions are looked up from the found revision, so attachments are the ones
		// belonging to that version, not the current one.
		if (revision != null && revision.getDto() != null) {
			List<ArtifactRevision<ArtifactDto>> attachments = artifactManager.findChildRevisions(user, null, revision, Collections.<Integer> singletonList(13), null);
			return ArtifactRevision.unwrap(attachments);
		}
		throw new ResourceNotFoundException("/artifact/" + id + "/version/" + version);
	}

	/**
	 * Return the access statistics for the specified artifact.
	 *
	 * @param request
	 * @param id
	 */
	@RequestMapping(value = { "/artifact/{id}/accessStats" }, method = RequestMethod.GET)
	@ResponseView
	public ArtifactAccessStatsDto getArtifactAccessStats(HttpServletRequest request, @PathVariable("id") Integer id) {
		ArtifactDto artifact = getArtifact(request, id);
		ArtifactAccessStatsDto accessStats = artifactDao.findAccessStatsByArtifact(artifact);
		return accessStats;
	}

	/**
	 * Return the access log of the specified artifact.
	 *
	 * @param request
	 * @param id
	 * @param pageNo
	 * @param pageSize
	 * @param newerThen
	 * @param olderThen
	 */
	@RequestMapping(value = { "/artifact/{id}/accessLog/page/{pageNo}" }, method = RequestMethod.GET)
	@ResponseView("ArtifactAccessLogPage")
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getArtifactAccessLog(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "newerThen", required = false) String newerThen, @RequestParam(value = "olderThen", required = false) String olderThen) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = getArtifact(request, id);

		Date after = getNewerThen(newerThen, user, request.getLocale());
		Date before = getNewerThen(olderThen, user, request.getLocale());

		PaginatedDtoList<ArtifactAccessLogEntryDto> page = new PaginatedDtoList<ArtifactAccessLogEntryDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0);
		PaginatedDtoList<ArtifactAccessLogEntryDto> accessLog = artifactDao.getAccessLog(user, artifact, null, after, before, page);
		return accessLog;
	}

	/**
	 * Acquire a temporary or permanent lock on the specified artifact.
	 *
	 * @param request
	 * @param id
	 * @param howLong
	 * @throws ChangeVetoedException
	 */
	@RequestMapping(value = { "/artifact/{id}/lock" }, method = RequestMethod.PUT)
	@ResponseView
	public void lockArtifact(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String howLong) throws ParseException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = getArtifact(request, id);
		Number duration = null;
		// Any body containing "hard" in any case, or no body, leaves duration null, so the lock
		// below is requested with 0 ms; every other body is parsed as a duration.
		if (howLong != null && !StringUtils.containsIgnoreCase(howLong, "hard")) {
			// A JSON string body arrives with its quotes, for example "\"2h\"", which are stripped
			// before parsing; an unquoted body is parsed as is.
			if (StringUtils.startsWith(howLong, "\"") && StringUtils.endsWith(howLong, "\"")) {
				howLong = StringUtils.substring(howLong, 1, -1);
			}
			// parse the duration from the string
			DurationFormat format = new DurationFormat(request.getLocale());
			// Parsing uses the request locale, so duration words must match the caller's language;
			// a text that cannot be parsed throws ParseException out of the request.
			duration = format.parse(howLong);
		}
		// The parsed Number is read as milliseconds; a null duration is sent as 0.
		boolean lockAcquired = artifactManager.lock(user, artifact.getId(), (duration != null ? duration.longValue() : 0), TimeUnit.MILLISECONDS);
		// A refused lock does not simply return; checkLockStatus is relied on to turn the refusal
		// into a response status that shows why.
		if (!lockAcquired) {
			// the return status must indicate the reason for failure
			checkLockStatus(request, user, artifact.getId());
		}
	}

	/**
	 * Return the artifact lock, if any.
	 *
	 * @param request
	 * @param id
	 */
	@RequestMapping(value = { "/artifact/{id}/lock" }, method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getArtifactLock(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = getArtifact(request, id);
		// Without a lock the result is an empty map, not null.
		Map<String, Object> result = Collections.<String, Object> emptyMap();
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, artifact.getId());
		if (lock != null) {
			result = new LinkedHashMap<String, Object>(4);
			result.put("lockedBy", EntityCache.getInstance(user).getUser(lock.getUserId()));
			result.put("temporary", Boolean.valueOf(lock.isTemporary()));
		}
		return result;
	}

	/**
	 * Unlock the specified artifact.
	 *
	 * @param request
	 * @param id
	 * @throws ChangeVetoedException
	 */
	@RequestMapping(value = { "/artifact/{id}/lock" }, method = RequestMethod.DELETE)
	@ResponseView
	public void unlockArtifact(HttpServletRequest request, @PathVariable("id") Integer id) throws ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = getArtifact(request, id);
		boolean unlocked = artifactManager.unlock(user, artifact.getId(), true);
		// As with locking, a failed unlock is passed to checkLockStatus so the caller learns why,
		// rather than getting a silent success.
		if (!unlocked) {
			// the return status must indicate the reason for failure
			checkLockStatus(request, user, artifact.getId());
		}
	}

	/**
	 * Get the artifact permissions (= access needed for certain roles to view/edit the artifact)
	 *
	 * @param request
	 * @param id
	 */
	@RequestMapping(value = { "/artifact/{id}/permissions" }, method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getArtifactPermissions(HttpServletRequest request, @PathVariable("id") Integer id) {
		ArtifactDto artifact = getArtifact(request, id);
		List<Map<String, Object>> result = Collections.emptyList();
		// Artifacts that do not need permissions, or whose type is in
		// ARTIFACTS_WITH_EXTENDED_PERMISSIONS, get an empty list rather than an error.
		if (DocumentWithPermissions.apply(artifact)) {
			// Access permissions per grantee
			Map<NamedDto, Integer> granted = new TreeMap<NamedDto, Integer>();
			// Extract artifact specific permissions
			List<AccessPermissionDto> accessPerms = artifactManager.getAccessPermissions(artifact.getId());
			if (accessPerms != null && accessPerms.size() > 0) {
				// Lookup Project Role entities
				Map<Integer, RoleDto> roles = PersistenceUtils.createLookupMap(projectManager.getDefinedRoles(artifact.getProject().getId()));
				// Collect the grants to a NamedEntity->Access mapping
				for (AccessPermissionDto accessPerm : accessPerms) {
					NamedDto grantee = null;
					// The owner entry is matched by its field id and given a localized label,
					// falling back to "Owner".
					if (AclCache.OBJECT_OWNER.equals(accessPerm.getFieldId())) {
						grantee = new NamedDto(
								AclCache.OBJECT_OWNER,
								artifactManager.getText(request, "document.owner.label", "Owner"));
					} else if (accessPerm.getRoleId() != null) {
						// support only role grants
						grantee = roles.get(accessPerm.getRoleId());
					}
					// A role id not among the project's defined roles also gives null and is
					// skipped.
					if (grantee != null)
						granted.put(grantee, accessPerm.getAccess());
				}
			}
			// Inject the Project Admin above all
			granted.put(RoleDaoImpl.getInstance().getRole("Project Admin", null), 3);
			// Copy to output list
			result = new ArrayList<Map<String, Object>>(granted.size());
			for (Map.Entry<NamedDto, Integer> entry : granted.entrySet()) {
				Map<String, Object> grant = new LinkedHashMap<String, Object>(4);
				// Roles are returned under "role" with a localized name looked up by
				// "role.<name>.label"; any other grantee, which here is only the owner entry, goes
				// under "field".
				if (entry.getKey() instanceof RoleDto) {
					grant.put("role", new NamedDto(
							entry.getKey().getId(),
							artifactManager.getText(request, "role." + entry.getKey().getName() + ".label", entry.getKey().getName())));
				} else {
					grant.put("field", entry.getKey());
				}
				grant.put("access", entry.getValue());
				result.add(grant);
			}
		}
		return result;
	}

	/**
	 * Set the artifact permissions (= access needed for certain roles to view/edit the artifact)
	 *
	 * @param request
	 * @param id
	 * @param recursive
	 * @param permissions
	 *        the new permissions in JSON format, e.g.
	 *        [ { "field":{"id":-1},"access":0,"role":{"id":30} } ]
	 */
	@RequestMapping(value = { "/artifact/{id}/permissions" }, method = RequestMethod.PUT)
	@ResponseView
	public void setArtifactPermissions(HttpServletRequest request, @PathVariable("id") Integer id, @RequestParam(value = "recursive", required = false) Boolean recursive, @RequestBody JsonNode permissions) {
		ArtifactDto artifact = getArtifact(request, id);
		// The update only goes through for a document with permissions that is writable or whose
		// project the user administers; otherwise the request returns without error and changes
		// nothing.
		if (new AdministrableDocumentWithPermissions(ControllerUtils.getCurrentUser(request)).apply(artifact)) {
			List<AccessPermissionDto> accessPermissions = getAccessPermissions(permissions);
			// recursive is applied only when it is explicitly true; null and false both mean this
			// artifact alone.
			artifactManager.setAccessPermissions(Collections.singletonList(artifact), accessPermissions, Boolean.TRUE.equals(recursive));
		}
	}

	public String transformToHtml(HttpServletRequest request, ArtifactDto artifact, String markup) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String html = "";
		// A null artifact or blank markup yields an empty string and never reaches the markup
		// processor.
		if (artifact != null && StringUtils.isNotBlank(markup)) {
			html = wikiMarkupProcessor.transformToHtml(
					request,
					markup,
					"W",
					false,
					false,
					artifact.getProject(),
					artifact,
					user,
					request.getLocale());
		}
		return html;
	}

	/**
	 * Transform code beamer markup into HTML
	 *
	 * @param request
	 * @param id
	 *        the identifier of the wiki page artifact
	 * @param markup
	 *        the wiki markup to be transformed to html
	 */
	@RequestMapping(value = "/artifact/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformArtifactMarkupToHtml(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String markup) {
		return transformToHtml(request, getArtifact(request, id), markup);
	}

	/**
	 * Lookup the artifact by project & the project-relative path.
	 *
	 * @param request
	 * @param projIdOrName
	 * @param typeId
	 *        required child artifact type
	 * @param createIfNecessary
	 *        create the parent directories if necessary
	 * @throws ChangeVetoedException
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = { "/project/{projIdOrName}/artifact/**" }, method = RequestMethod.GET)
	@ResponseView("ArtifactDetails")
	public ArtifactDto getArtifactByProjectAndPath(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "typeId", required = false) Integer typeId,
			@RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary)
			throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);

		// extract the remaining path from the url
		String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		String reqPath = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		String path = new AntPathMatcher().extractPathWithinPattern(pattern, reqPath);

		ArtifactDto artifact = null;
		// Only an explicit true creates missing directories; null and false fall through to a
		// plain lookup.
		if (Boolean.TRUE.equals(createIfNecessary)) {
			artifact = new ArtifactDto();
			artifact.setProject(project);
			artifact.setScopeName(path);
			// ensure permissions and create the parent hierarchy (if  not exists)
			checkProjectOrDirectory(request, user, artifact);
			artifact = artifact.getParent();
		} else {
			// lookup the artifact by its path
			try {
				// parsePath returns the chain of revisions along the path, so the last element is
				// the artifact the full path names.
				List<ArtifactRevision<ArtifactDto>> found = artifactDao.parsePath(user, project.getId(), path, null, DIRECTORY_CONTENT_TO_LIST);
				if (found != null && found.size() > 0) {
					ArtifactRevision<ArtifactDto> artifactRev = artifactDao.findRevision(user, found.get(found.size() - 1));
					artifact = artifactRev.getDto();
				}
			} catch (ParseException ex) {
				// A path that cannot be parsed is treated like a missing artifact and ends in the
				// not-found error below, not a ParseException.
				artifact = null;
			}
		}

		// typeId is optional; when given, an artifact of another type is reported as not found,
		// the same as a missing one.
		if (artifact != null && (typeId == null || artifact.isA(typeId))) {
			return artifact;
		}
		throw new ResourceNotFoundException(reqPath);
	}

	/**
	 * List the content of a project artifact scope (type = Directory).
	 *
	 * @param request
	 * @param projIdOrName
	 * @param pageNo
	 * @param pageSize
	 */
	@RequestMapping(value = { "/project/{projIdOrName}/documents/page/{pageNo}" }, method = RequestMethod.GET)
	@ResponseView("ArtifactOverviewPage")
	public PaginatedDtoList<ArtifactDto> listProjectArtifacts(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);
		PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0);
		page = artifactManager.findByParent(
				user,
				project.getId(),
				null,
				DIRECTORY_CONTENT_TO_LIST,
				ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE,
				Boolean.FALSE,
				page);
		return page;
	}
}
