package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.BaselineArtifactCategorizingPredicates;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.flow.roundtrip.Attacher;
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
import com.oblavel.codebeamer.navigation.History;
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
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScheduledJobDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.WebUtils;

/**
 * REST endpoints for directories (artifacts of type 2): reading live and revisioned content with
 * clamped paging, permissions, markup rendering, and create, update, delete, move and copy. Every
 * id-based operation first resolves the id through getDirectory, so it fails with not-found unless
 * the id names a directory.
 * <p>
 * REST and page controller for artifacts. Every wiki page endpoint below first resolves the page
 * by project and name, then hands its id to the id-based helper from the base class.
 * <p>
 * Controller to show artifacts (documents, wikis and files)
 */
@Controller
public class ArtifactController extends AbstractJsonController {
	/**
	 * Shared by getLogger and by the zip download, which logs its failures here instead of
	 * rethrowing them.
	 */
	public static final Logger logger = Logger.getLogger(ArtifactController.class);

	/**
	 * Type ids whose permissions are not handled here: IsNotA built from this set makes
	 * DocumentWithPermissions reject them, so getArtifactPermissions returns an empty list for
	 * such artifacts and setArtifactPermissions leaves them unchanged.
	 */
	public static final Set<Integer> ARTIFACTS_WITH_EXTENDED_PERMISSIONS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(16, 20)));

	/**
	 * Type filter for browsing and path lookup: passed to findByParent, findChildRevisions and
	 * parsePath, so directory listings and path resolution only see these two types (getFile
	 * accepts type 1, getDirectory type 2).
	 */
	public static final List<Integer> DIRECTORY_CONTENT_TO_LIST = Collections.unmodifiableList(Arrays.asList(1, 2));

	/**
	 * Accepts only non-null artifacts that report themselves writable; used alone to offer
	 * permission editing when any selected artifact is writable, and as the last conjunct of
	 * WriteableDocumentWithPermissions.
	 */
	public static final Predicate<ArtifactDto> Writable = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(ArtifactDto artifact) {
			return artifact != null && artifact.isWritable();
		}
	};

	/**
	 * Rejects null and any artifact whose type id is in the given set; with a null set nothing is
	 * excluded, so every non-null artifact passes.
	 */
	public static class IsNotA implements Predicate<ArtifactDto> {

		/**
		 * Held by reference as passed in; the constructor makes no copy.
		 */
		private Set<Integer> exclude;

		public IsNotA(Set<Integer> types) {
			exclude = types;
		}

		@Override
		public boolean apply(ArtifactDto artifact) {
			// Example: with ARTIFACTS_WITH_EXTENDED_PERMISSIONS, an artifact of type 16 is
			// rejected and one of type 2 passes.
			return artifact != null && (exclude == null || !exclude.contains(artifact.getTypeId()));
		}
	}

	/**
	 * Must stay an instance field: it reads the injected artifactDao, which a static predicate
	 * could not reach; what counts as needing permissions is decided entirely by the DAO.
	 */
	protected final Predicate<ArtifactDto> NeedsPermissions = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(ArtifactDto artifact) {
			return artifactDao.needsPermissions(artifact);
		}
	};
	/**
	 * Field initializers run in declaration order, so NeedsPermissions must stay above this line
	 * or it would still be null here. Guava's and() evaluates left to right and stops at the first
	 * false, so the DAO check runs before the type exclusion.
	 */
	protected final Predicate<ArtifactDto> DocumentWithPermissions = Predicates.and(NeedsPermissions, new IsNotA(ARTIFACTS_WITH_EXTENDED_PERMISSIONS));
	/**
	 * DocumentWithPermissions further narrowed to artifacts that are writable.
	 */
	protected final Predicate<ArtifactDto> WriteableDocumentWithPermissions = Predicates.and(DocumentWithPermissions, Writable);

	/**
	 * Gate for permission and notification writes: the artifact must pass DocumentWithPermissions
	 * and be writable, or belong to a project where the cached user is project admin. It is an
	 * inner (non-static) class because it uses the enclosing controller's DocumentWithPermissions,
	 * so it can only be created from a controller instance.
	 */
	public class AdministrableDocumentWithPermissions implements Predicate<ArtifactDto> {

		/**
		 * Per-user cache consulted for the project-admin right; when it is null only writable
		 * documents pass.
		 */
		private EntityCache cache;

		public AdministrableDocumentWithPermissions(UserDto user) {
			// The cache is resolved once here and reused for every apply call.
			this.cache = EntityCache.getInstance(user);
		}

		public AdministrableDocumentWithPermissions(EntityCache cache) {
			// Lets a caller share a cache it already holds, as setArtifactNotifications does for
			// its own permission checks.
			this.cache = cache;
		}

		@Override
		public boolean apply(ArtifactDto document) {
			// Anything outside DocumentWithPermissions is rejected before writability or admin
			// rights are looked at.
			if (DocumentWithPermissions.apply(document)) {
				ProjectDto project = document.getProject();
				// A writable document passes even without a project; otherwise both a project and
				// a cache are needed. Example: a read-only document in a project where the user is
				// admin passes, the same document in a project where the user is not admin fails.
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

	/**
	 * Page size for every tab on the baseline compare page; getCurrentPage uses it both for the
	 * active tab and for the empty placeholder page of inactive tabs.
	 */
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

	/**
	 * Used only by validate to verify a signature password; validate skips the check entirely when
	 * this is null.
	 */
	@Autowired
	@Qualifier("cbRealm")
	private Realm cbRealm;

	/**
	 * Renders markup in transformToHtml, the single rendering path behind every wiki2html and html
	 * endpoint of this controller.
	 */
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * Supplies the category predicates that split the baseline diff into tabs in compareBaselines.
	 */
	@Autowired
	private BaselineArtifactCategorizingPredicates artifactPredicates;

	/**
	 * Builds each compare tab's paginated list and the per-tab statistics in compareBaselines.
	 */
	@Autowired
	private ArtifactControllerSupport support;

	@Autowired
	private ScheduledJobManager scheduledJobManager;

	/**
	 * Reconciles the revision and version request parameters in showArtifactDetails.
	 */
	@Autowired
	private VersionSelector versionSelector;

	@Autowired
	private BaselineRenderer baselineRenderer;

	/**
	 * Looked up by addArtifactPermissions for the project admin role id the permissions page
	 * needs.
	 */
	@Autowired
	private RoleDao roleDao;

	/**
	 * Handed to the ArtifactAttacher that addUpdateAttachments builds for wiki page uploads.
	 */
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
		// Looks the id up in the cache obtained for the current user; a null result, whatever its
		// cause, becomes a not-found error carrying the request path. No type check is made, so
		// any artifact type is returned, and many generic endpoints below call this first just for
		// that lookup.
		UserDto user = ControllerUtils.getCurrentUser(request);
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
		// Unlike getArtifact, the revision is read from the DAO with the user, and both a missing
		// revision and a revision without a DTO are reported as not found.
		ArtifactRevision<ArtifactDto> revision = this.artifactDao.findRevision(user, id, version);
		if (revision != null && revision.getDto() != null) {
			return revision.getDto();
		}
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
		// Resolving the artifact first turns an unknown id into a not-found error before any
		// history query runs.
		ArtifactDto artifact = getArtifact(request, id);
		// Page number is raised to at least 1 and page size clamped to 1..500, defaulting to 100
		// when absent. Example: pageNo 0 with pagesize 900 becomes page 1 of 500 entries; pagesize
		// -5 becomes 1.
		PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0);
		return this.artifactDao.getRevisionHistory(user, artifact.getId(), null, page);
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
		// Lists the direct children of the artifact restricted to type 13, the type getAttachment
		// serves; Boolean.FALSE sits in the position validate uses to exclude deleted entries.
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
		if (revision != null && revision.getDto() != null) {
			// Children are read as of the found revision, so attachments added or removed later do
			// not appear; unwrap turns the revision wrappers back into plain DTOs.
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
		// getArtifact is called for its not-found check; the statistics are then read from the DAO
		// for the cached artifact.
		ArtifactDto artifact = getArtifact(request, id);
		return artifactDao.findAccessStatsByArtifact(artifact);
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

		// The optional bound strings are parsed by the base class helper with the user and the
		// request locale.
		Date after = getNewerThen(newerThen, user, request.getLocale());
		Date before = getNewerThen(olderThen, user, request.getLocale());

		// Same clamping as the history page: page at least 1, size 1..500, default 100.
		PaginatedDtoList<ArtifactAccessLogEntryDto> page = new PaginatedDtoList<ArtifactAccessLogEntryDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0);
		return artifactDao.getAccessLog(user, artifact, null, after, before, page);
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
		// A null body, or any body containing "hard" in any case, leaves duration null, which is
		// passed to lock as 0; any other body is parsed as a locale-aware duration.
		if (howLong != null && !StringUtils.containsIgnoreCase(howLong, "hard")) {
			// A JSON string body arrives with its quotes; substring(1, -1) drops the first and
			// last character, so "\"30 min\"" is reduced to 30 min before parsing.
			if (StringUtils.startsWith(howLong, "\"") && StringUtils.endsWith(howLong, "\"")) {
				howLong = StringUtils.substring(howLong, 1, -1);
			}
			// parse the duration from the string
			DurationFormat format = new DurationFormat(request.getLocale());
			// An unreadable duration ends the request with the ParseException, before any lock is
			// attempted.
			duration = format.parse(howLong);
		}
		// The parsed value is passed as milliseconds; a hard lock request sends 0.
		boolean lockAcquired = artifactManager.lock(user, artifact.getId(), (duration != null ? duration.longValue() : 0), TimeUnit.MILLISECONDS);
		// When lock refuses, checkLockStatus turns an existing lock into a ChangeVetoedException
		// naming its holder; if no lock is found it returns without error.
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
		// An unlocked artifact yields an empty immutable map.
		Map<String, Object> result = Collections.<String, Object> emptyMap();
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, artifact.getId());
		if (lock != null) {
			// LinkedHashMap keeps insertion order, so lockedBy is emitted before temporary.
			result = new LinkedHashMap<String, Object>(4);
			// The holder id is resolved to a full user through the caller's cache; whatever the
			// cache returns, including null, is put as is.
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
		// Failure is reported exactly as in lockArtifact: a ChangeVetoedException when someone
		// else still holds a lock.
		boolean unlocked = artifactManager.unlock(user, artifact.getId(), true);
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
		// Artifacts outside DocumentWithPermissions get an empty list, not an error.
		List<Map<String, Object>> result = Collections.emptyList();
		if (DocumentWithPermissions.apply(artifact)) {
			// Access permissions per grantee
			Map<NamedDto, Integer> granted = new TreeMap<NamedDto, Integer>();
			// Extract artifact specific permissions
			List<AccessPermissionDto> accessPerms = artifactManager.getAccessPermissions(artifact.getId());
			// Only explicit ACL entries are read here; with none, the result still contains the
			// project admin row added after this block.
			if (accessPerms != null && accessPerms.size() > 0) {
				// Lookup Project Role entities
				Map<Integer, RoleDto> roles = PersistenceUtils.createLookupMap(projectManager.getDefinedRoles(artifact.getProject().getId()));
				// Collect the grants to a NamedEntity->Access mapping
				for (AccessPermissionDto accessPerm : accessPerms) {
					NamedDto grantee = null;
					// The owner pseudo-field becomes a NamedDto with the owner id and a localized
					// label; other entries count only when their role id names a role defined in
					// the artifact's project, so entries for unknown roles, or with no role at
					// all, are dropped.
					if (AclCache.OBJECT_OWNER.equals(accessPerm.getFieldId())) {
						grantee = new NamedDto(
								AclCache.OBJECT_OWNER,
								artifactManager.getText(request, "document.owner.label", "Owner"));
					} else if (accessPerm.getRoleId() != null) {
						// support only role grants
						grantee = roles.get(accessPerm.getRoleId());
					}
					// granted is a TreeMap, so two entries resolving to the same grantee under
					// NamedDto's ordering keep only the later access value.
					if (grantee != null)
						granted.put(grantee, accessPerm.getAccess());
				}
			}
			// Inject the Project Admin above all
			granted.put(RoleDaoImpl.getInstance().getRole("Project Admin", null), 3);
			// Copy to output list
			result = new ArrayList<Map<String, Object>>(granted.size());
			// Rows follow NamedDto's natural ordering, not the ACL order; the project admin row is
			// present in every non-empty result with access 3, replacing any stored admin grant.
			for (Map.Entry<NamedDto, Integer> entry : granted.entrySet()) {
				Map<String, Object> grant = new LinkedHashMap<String, Object>(4);
				// Role rows go under "role" with a label from key role.<name>.label, falling back
				// to the name; e.g. a role named Developer uses key role.Developer.label. The
				// owner row goes under "field" unchanged.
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
		// Artifacts the user may not administer, or that have no managed permissions, are skipped
		// silently; the request still succeeds without any change.
		if (new AdministrableDocumentWithPermissions(ControllerUtils.getCurrentUser(request)).apply(artifact)) {
			// The base class decodes the JSON array described in the Javadoc into
			// AccessPermissionDto entries.
			List<AccessPermissionDto> accessPermissions = getAccessPermissions(permissions);
			// recursive counts only when explicitly true; a missing parameter means false.
			artifactManager.setAccessPermissions(Collections.singletonList(artifact), accessPermissions, Boolean.TRUE.equals(recursive));
		}
	}

	/**
	 * Shared renderer for every markup endpoint. A null artifact or blank markup yields an empty
	 * string without calling the processor; otherwise the markup is rendered with format "W" in
	 * the context of the artifact and its project, for the current user and the request locale.
	 */
	public String transformToHtml(HttpServletRequest request, ArtifactDto artifact, String markup) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String html = "";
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
		// getArtifact runs first, so an unknown id fails before rendering; the request body is the
		// raw markup.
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
		// The project is resolved from the id-or-name path segment before the remaining path is
		// read.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);

		// extract the remaining path from the url
		String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		String reqPath = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		// Because the pattern comes from the request, the same extraction works for the dir, file,
		// moveTo and copyTo routes that delegate here: whatever ** matched on the incoming route
		// is the path.
		String path = new AntPathMatcher().extractPathWithinPattern(pattern, reqPath);

		ArtifactDto artifact = null;
		// With createIfNecessary the whole path is treated as directories: a throwaway artifact
		// carries the path as scope name, checkProjectOrDirectory resolves it and creates any
		// missing directories, and the deepest one, set as the throwaway's parent, becomes the
		// result.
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
				// Otherwise the path is parsed against the project with the
				// DIRECTORY_CONTENT_TO_LIST type filter; the last element of the parsed chain is
				// the target, whose current revision is loaded.
				List<ArtifactRevision<ArtifactDto>> found = artifactDao.parsePath(user, project.getId(), path, null, DIRECTORY_CONTENT_TO_LIST);
				if (found != null && found.size() > 0) {
					ArtifactRevision<ArtifactDto> artifactRev = artifactDao.findRevision(user, found.get(found.size() - 1));
					artifact = artifactRev.getDto();
				}
			} catch (ParseException ex) {
				// An unparseable path is treated like a missing one and ends in not-found below.
				artifact = null;
			}
		}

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
		// Same paging clamp as elsewhere: page at least 1, size 1..500, default 100.
		PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0);
		// A null parent id lists the project's root level; names in
		// ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE are left out.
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

    /**
     * Unlike getArtifactHistory, no page is passed, so the whole history is requested and returned
     * as a plain list; a null result becomes an empty list.
     */
    @RequestMapping(value = "/dir/{id}/history", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public List<ArtifactDto> getDirectoryHistory(HttpServletRequest request, @PathVariable(value = "id") Integer id) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, id);
        final PaginatedDtoList<ArtifactDto> history = artifactDao.getRevisionHistory(user, directory.getId(), null, null);

        return history != null ? history.getList() : Collections.<ArtifactDto>emptyList();
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/dir/{id}/version/{version}", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public ArtifactDto getDirectoryRevision(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @PathVariable(value = "version") Integer version) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> revision = artifactDao.findRevision(user, id, version);
        // The revision is fetched by id first and type-checked afterwards, so a file revision
        // requested through this route is reported as not found.
        if (revision != null && revision.getDto() != null && revision.getDto().isA(2)) {
            return revision.getDto();
        } else {
            throw new ResourceNotFoundException("/dir/" + id + "/version/" + version);
        }
    }

    @RequestMapping(value = "/dir/{id}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView(value = "ArtifactOverviewPage")
    public PaginatedDtoList<ArtifactDto> getDirectoryContent(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // getDirectory supplies the type check; its project, or null when it has none, scopes the
        // child listing.
        final ArtifactDto directory = getDirectory(request, id);
        final ProjectDto project = directory.getProject();
        PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<>(Math.max(1, pageNo), pageSize != null
                ? Math.max(1, Math.min(pageSize, 500))
                : 100, null, 0);
        // Children are filtered by DIRECTORY_CONTENT_TO_LIST and DOCUMENT_NAMES_TO_IGNORE, exactly
        // as in the project root listing.
        page = artifactManager.findByParent(user, (project != null ? project.getId() : null), directory.getId(), DIRECTORY_CONTENT_TO_LIST,
                ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);

        return page;
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/dir/{id}/version/{version}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView(value = "ArtifactOverviewPage")
    public PaginatedDtoList<ArtifactDto> getDirectoryBaselineContent(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // The page object is built before the type check because findChildRevisions receives it
        // and returns a page of revision wrappers.
        final ArtifactRevision<ArtifactDto> revision = artifactDao.findRevision(user, id, version);
        PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<>(Math.max(1, pageNo), pageSize != null
                ? Math.max(1, Math.min(pageSize, 500))
                : 100, null, 0);
        if (revision != null && revision.getDto() != null && revision.getDto().isA(2)) {
            final PaginatedDtoList<ArtifactRevision<ArtifactDto>> found =
                    artifactManager.findChildRevisions(user, null, revision, DIRECTORY_CONTENT_TO_LIST,
                    ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
            // The result is rebuilt with unwrapped DTOs but keeps the page number, size and full
            // count that findChildRevisions reported, so revision content pages the same way as
            // live content.
            page = new PaginatedDtoList<>(found.getPageNumber(), found.getObjectsPerPage(), ArtifactRevision.unwrap(found.getList()), found.getFullListSize());
        } else {
            throw new ResourceNotFoundException("/dir/" + id + "/version/" + version);
        }

        return page;
    }

    @RequestMapping(value = "/dir/{id}/permissions", method = RequestMethod.GET)
    @ResponseView
    public List<Map<String, Object>> getDirectoryPermissions(HttpServletRequest request, @PathVariable(value = "id") Integer id) {
        // getDirectory supplies the type check; the generic helper then applies its own
        // DocumentWithPermissions filter.
        return getArtifactPermissions(request, getDirectory(request, id).getId());
    }

    @RequestMapping(value = "/dir/{id}/permissions", method = RequestMethod.PUT)
    @ResponseView
    public void setDirectoryPermissions(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @RequestParam(value = "recursive", required = false) Boolean recursive, @RequestBody final JsonNode permissions) {
        // Same pattern for writing: getDirectory guards the id, setArtifactPermissions guards
        // administrability.
        setArtifactPermissions(request, getDirectory(request, id).getId(), recursive, permissions);
    }

    @RequestMapping(value = "/dir/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
    @ResponseBody
    public String transformDirMarkupToHtml(HttpServletRequest request, @PathVariable(value = "id") Integer id, @RequestBody String markup) {
        // Markup is rendered in the directory's context after the type check.
        return transformToHtml(request, getDirectory(request, id), markup);
    }

    @RequestMapping(value = "/project/{projIdOrName}/dir/**", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public ArtifactDto getDirectoryByProjectAndPath(HttpServletRequest request, @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary)
            throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        // Delegates with typeId 2; the delegate reads the ** remainder from this route's own
        // pattern.
        return getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);
    }

    @RequestMapping(value = "/project/{projIdOrName}/dir/**", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteDirectoryByProjectAndPath(HttpServletRequest request, @PathVariable(value = "projIdOrName") String projIdOrName)
            throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // Resolves without creating, so deleting a path that does not exist is a not-found error
        // rather than a creation followed by a delete.
        final ArtifactDto directory = getDirectoryByProjectAndPath(request, projIdOrName, Boolean.FALSE);
        artifactManager.delete(user, Collections.singletonList(directory), request);
    }

    @RequestMapping(value = "/file/schema", method = RequestMethod.GET)
    @ResponseView(value = "FileDetails")
    public Class<ArtifactDto> describeFile(HttpServletRequest request) {
        // Returns the DTO class; the view name on the annotation selects how it is rendered as a
        // schema.
        return ArtifactDto.class;
    }

    @RequestMapping(value = "/dir/schema", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public Class<ArtifactDto> describeDirectory(HttpServletRequest request) {
        return ArtifactDto.class;
    }

    @RequestMapping(value = "/dir", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto createDirectory(HttpServletRequest request, @RequestView(value = "DirDetails") ArtifactDto dir)
            throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        // checkProjectOrDirectory stamps owner and creation time and either validates an explicit
        // parent as a directory or resolves the scope name path, creating missing directories,
        // before the directory itself is created.
        checkProjectOrDirectory(request, user, dir);

        artifactManager.create(user, dir, null, request);

        // Returns the request DTO after create has been called on it.
        return dir;
    }

    @RequestMapping(value = "/dir", method = RequestMethod.PUT)
    @ResponseView
    public void updateDirectory(HttpServletRequest request, @RequestView(value = "DirDetails") ArtifactDto dir)
            throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // The stored directory is loaded by the body's id; a null body passes a null id to
        // getDirectory.
        final ArtifactDto original = getDirectory(request, dir != null ? dir.getId() : null);
        // checkRelocation rejects a body whose parent or project differs from the stored one, so
        // directories are moved only through the moveTo endpoints.
        checkRelocation(request, original, dir);
        artifactManager.update(user, dir, null, request);
    }

    @RequestMapping(value = "/dir/{id}", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public ArtifactDto getDirectory(HttpServletRequest request, @PathVariable(value = "id") Integer id) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // The id guard behind every /dir/{id} route: a cached lookup plus a type 2 check, so ids
        // of other artifact types are reported as not found here.
        final ArtifactDto directory = EntityCache.getInstance(user).getArtifact(id);
        if (directory != null && directory.isA(2)) {
            return directory;
        } else {
            throw new ResourceNotFoundException("/dir/" + id);
        }
    }

    @RequestMapping(value = "/dir/{id}", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteDirectory(HttpServletRequest request, @PathVariable(value = "id") Integer id) throws AccessRightsException,
            ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, id);
        // The single directory is passed as a one-element list together with the request.
        artifactManager.delete(user, Collections.singletonList(directory), request);
    }

    @RequestMapping(value = "/dir/{dirId}/moveTo/project/{projIdOrName:.+}", method = RequestMethod.PUT)
    @ResponseView
    public void moveDirectoryToProject(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // The :.+ pattern on projIdOrName keeps dots in project names, which Spring's suffix
        // handling would otherwise cut off as a file extension.
        final ArtifactDto directory = getDirectory(request, dirId);
        final ProjectDto project = projectController.getProject(request, projIdOrName);
        // The destination is a new ArtifactDto carrying only the target project, with no id or
        // parent.
        final ArtifactDto destination = new ArtifactDto();
        destination.setProject(project);

        // overwrite counts only when explicitly true; DocumentManager.DOCUMENTS is passed to the
        // manager with every move and copy of directories and files.
        artifactManager.move(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
    }

    @RequestMapping(value = "/dir/{dirId}/moveTo/project/{projIdOrName}/dir/**", method = RequestMethod.PUT)
    @ResponseView
    public void moveDirectoryToProjectDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        // The destination is resolved from the ** remainder with typeId 2; with createIfNecessary
        // true, missing directories on that path are created first.
        final ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

        artifactManager.move(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
    }

    @RequestMapping(value = "/dir/{dirId}/moveTo/dir/{destId}", method = RequestMethod.PUT)
    @ResponseView
    public void moveDirectoryToDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "destId") Integer destId, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // Both ends go through getDirectory, so source and destination must both be directories.
        final ArtifactDto dir = getDirectory(request, dirId);
        final ArtifactDto dest = getDirectory(request, destId);

        artifactManager.move(request, user, Collections.singletonList(dir), dest, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
    }

    @RequestMapping(value = "/dir/{dirId}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto copyDirectoryToProject(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        final ProjectDto project = projectController.getProject(request, projIdOrName);
        final ArtifactDto destination = new ArtifactDto();
        destination.setProject(project);

        final Map<ArtifactDto, ArtifactDto> copied =
                artifactManager.copy(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
        // copy returns a map from each source to its copy; the copy of the single source is
        // returned, or null when the map has no entry for it.
        final ArtifactDto copy = copied.get(directory);

        return copy;
    }

    @RequestMapping(value = "/dir/{dirId}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto copyDirectoryToProjectDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        // Same destination resolution as moveDirectoryToProjectDir.
        final ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

        final Map<ArtifactDto, ArtifactDto> copied =
                artifactManager.copy(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
        return copied.get(directory);
    }

    @RequestMapping(value = "/dir/{dirId}/copyTo/dir/{destId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto copyDirectoryToDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "destId") Integer destId, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto dir = getDirectory(request, dirId);
        // Both ids must name directories before the copy runs.
        final ArtifactDto dest = getDirectory(request, destId);

        final Map<ArtifactDto, ArtifactDto> copied =
                artifactManager.copy(request, user, Collections.singletonList(dir), dest, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
        return copied.get(dir);
    }

    @RequestMapping(value = "/dir/{dirId}/version/{version}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    @SuppressWarnings("unchecked")
    public ArtifactDto copyDirectoryRevisionToProject(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // The revision is fetched by id and version; its type is checked below.
        final ArtifactRevision<ArtifactDto> dirRev = artifactDao.findRevision(user, dirId, version);
        final ProjectDto project = projectController.getProject(request, projIdOrName);
        final ArtifactDto destination = new ArtifactDto();
        // The revision wrapper itself is the copy source, and its DTO is the key used to read the
        // copy back from the returned map.
        if (dirRev != null && dirRev.getDto() != null && dirRev.getDto().isA(2)) {
            destination.setProject(project);

            final Map<ArtifactDto, ArtifactDto> copied =
                    artifactManager.copy(request, user, Collections.singletonList(dirRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
            final ArtifactDto copy = copied.get(dirRev.getDto());

            return copy;
        } else {
            throw new ResourceNotFoundException("/dir/" + dirId + "/version/" + version);
        }
    }

    @RequestMapping(value = "/dir/{dirId}/version/{version}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    @SuppressWarnings("unchecked")
    public ArtifactDto copyDirectoryRevisionToProjectDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // Source revision and destination are both resolved before the copy.
        final ArtifactRevision<ArtifactDto> dirRev = artifactDao.findRevision(user, dirId, version);
        final ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);
        if (dirRev != null && dirRev.getDto() != null && dirRev.getDto().isA(2)) {
            final Map<ArtifactDto, ArtifactDto> copied =
                    artifactManager.copy(request, user, Collections.singletonList(dirRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
            return copied.get(dirRev.getDto());
        } else {
            throw new ResourceNotFoundException("/dir/" + dirId + "/version/" + version);
        }
    }

    @RequestMapping(value = "/dir/{dirId}/version/{version}/copyTo/dir/{destId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    @SuppressWarnings("unchecked")
    public ArtifactDto copyDirectoryRevisionToDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "destId") Integer destId,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> dirRev = artifactDao.findRevision(user, dirId, version);
        // The destination must be a directory; the source revision must be of type 2.
        final ArtifactDto destDir = getDirectory(request, destId);
        if (dirRev != null && dirRev.getDto() != null && dirRev.getDto().isA(2)) {
            final Map<ArtifactDto, ArtifactDto> copied =
                    artifactManager.copy(request, user, Collections.singletonList(dirRev), destDir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
            return copied.get(dirRev.getDto());
        } else {
            throw new ResourceNotFoundException("/dir/" + dirId + "/version/" + version);
        }
    }

    /**
     * Returns the root level documents of the given project baseline as a flat list.
     */
    @RequestMapping(value = "/project/{projIdOrName}/version/{version}/documents/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView(value = "ArtifactOverviewPage")
    public PaginatedDtoList<ArtifactDto> listProjectBaselineArtifacts(HttpServletRequest request,
            @PathVariable(value = "projIdOrName") String projIdOrName, @PathVariable(value = "version") Integer version,
            @PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ProjectDto project = projectController.getProject(request, projIdOrName);
        // The baseline is fetched by the version path value alone.
        final Baseline baseline = artifactDao.getBaseline(version);
        PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<>(Math.max(1, pageNo), pageSize != null
                ? Math.max(1, Math.min(pageSize, 500))
                : 100, null, 0);
        // A revision wrapper is built whose id is the baseline's id (null when no baseline is
        // found) and which carries the baseline, so findChildRevisions lists the project's root
        // content as of that baseline.
        final PaginatedDtoList<ArtifactRevision<ArtifactDto>> found = artifactManager.findChildRevisions(user, project.getId(),
                new ArtifactRevision<ArtifactDto>((baseline != null ? baseline.getId() : null), null, baseline), DIRECTORY_CONTENT_TO_LIST,
                ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
        // Unwrapped into DTOs while keeping the page metadata, as in getDirectoryBaselineContent.
        page = new PaginatedDtoList<>(found.getPageNumber(), found.getObjectsPerPage(), ArtifactRevision.unwrap(found.getList()),
                found.getFullListSize());

        return page;
    }

	@RequestMapping(value = "/file", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto createFile(HttpServletRequest request, @RequestView("FileDetails") ArtifactDto file) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The upload is read before any check, from the first multipart part; a request without a
		// multipart file gives null content.
		BinaryStreamDto content = getFileContent(request);

		// Stamps owner and creation time and resolves the parent directory, creating missing ones
		// from the scope name if needed.
		checkProjectOrDirectory(request, user, file);

		artifactManager.create(user, file, content, request);
		return file;
	}

	@RequestMapping(value = "/file", method = RequestMethod.PUT)
	@ResponseView
	public void updateFile(HttpServletRequest request, @RequestView("FileDetails") ArtifactDto file) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		BinaryStreamDto content = getFileContent(request);

		// getFile loads the stored file by the body's id for the relocation check, so the body
		// must name an existing type 1 artifact.
		checkRelocation(request, getFile(request, file != null ? file.getId() : null), file);
		artifactManager.update(user, file, content, request);
	}

	@RequestMapping(value = "/file/{id}", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public ArtifactDto getFile(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Same guard as getDirectory but for type 1: the id guard behind every /file/{id} route.
		ArtifactDto file = EntityCache.getInstance(user).getArtifact(id);
		if (file != null && file.isA(1)) {
			return file;
		}
		
		throw new ResourceNotFoundException("/file/" + id);
	}

	@RequestMapping(value = "/file/{id}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteFile(HttpServletRequest request, @PathVariable("id") Integer id) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// getFile guards the id, so only type 1 artifacts can be deleted through this route.
		ArtifactDto file = getFile(request, id);
		artifactManager.delete(user, Collections.singletonList(file), request);
	}

	@RequestMapping(value = "/file/{fileId}/moveTo/project/{projIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void moveFileToProject(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		
		ProjectDto project = projectController.getProject(request, projIdOrName);
		// A bare ArtifactDto carrying only the project is the destination, as for directories.
		ArtifactDto destination = new ArtifactDto();
		destination.setProject(project);

		artifactManager.move(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
	}

	@RequestMapping(value = "/file/{fileId}/moveTo/project/{projIdOrName}/dir/**", method = RequestMethod.PUT)
	@ResponseView
	public void moveFileToProjectDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		// Destination path resolution with typeId 2 and optional directory creation, as for
		// directories.
		ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

		artifactManager.move(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
	}

	@RequestMapping(value = "/file/{fileId}/moveTo/dir/{dirId}", method = RequestMethod.PUT)
	@ResponseView
	public void moveFileToDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("dirId") Integer dirId, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		// The destination must be a directory.
		ArtifactDto dir = getDirectory(request, dirId);

		artifactManager.move(request, user, Collections.singletonList(file), dir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
	}

	@RequestMapping(value = "/file/{fileId}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileToProject(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException  {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);

		ProjectDto project = projectController.getProject(request, projIdOrName);
		ArtifactDto destination = new ArtifactDto();
		destination.setProject(project);

		Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
		// The copy is read back from the source-to-copy map; null when the manager returned no
		// entry for the file.
		ArtifactDto copy = copied.get(file);
		return copy;
	}

	@RequestMapping(value = "/file/{fileId}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileToProjectDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		
		ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

		// Source file and destination directory are resolved before copying.
		Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
		return copied.get(file);
	}

	@RequestMapping(value = "/file/{fileId}/copyTo/dir/{dirId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileToDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("dirId") Integer dirId, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		ArtifactDto dir = getDirectory(request, dirId);

		Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(file), dir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
		return copied.get(file);
	}

	@RequestMapping(value = "/file/{fileId}/version/{version}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileRevisionToProject(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("version") Integer version, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException  {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> fileRev = artifactDao.findRevision(user, fileId, version);

		ProjectDto project = projectController.getProject(request, projIdOrName);
		ArtifactDto destination = new ArtifactDto();

		// Only type 1 revisions are copied; the wrapper is the source and its DTO the map key.
		if (fileRev != null && fileRev.getDto() != null && fileRev.getDto().isA(1)) {
			destination.setProject(project);
			Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(fileRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
			ArtifactDto copy = copied.get(fileRev.getDto());
			return copy;
		}
		
		throw new ResourceNotFoundException("/file/" + fileId + "/version/" + version);
	}

	@RequestMapping(value = "/file/{fileId}/version/{version}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileRevisionToProjectDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("version") Integer version, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> fileRev = artifactDao.findRevision(user, fileId, version);
		ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

		// Same type 1 check and map lookup as copyFileRevisionToProject.
		if (fileRev != null && fileRev.getDto() != null && fileRev.getDto().isA(1)) {
			Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(fileRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
			return copied.get(fileRev.getDto());
		}
		
		throw new ResourceNotFoundException("/file/" + fileId + "/version/" + version);
	}

	@RequestMapping(value = "/file/{fileId}/version/{version}/copyTo/dir/{dirId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileRevisionToDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("version") Integer version, @PathVariable("dirId") Integer dirId, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> fileRev = artifactDao.findRevision(user, fileId, version);
		ArtifactDto dir = getDirectory(request, dirId);

		// Same check, with a directory destination resolved by id.
		if (fileRev != null && fileRev.getDto() != null && fileRev.getDto().isA(1)) {
			Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(fileRev), dir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
			return copied.get(fileRev.getDto());
		}
		
		throw new ResourceNotFoundException("/file/" + fileId + "/version/" + version);
	}

	@RequestMapping(value = "/file/{id}/history", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public List<ArtifactDto> getFileHistory(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ArtifactDto file = getFile(request, id);
		// The whole history is requested without paging; a null result becomes an empty list.
		PaginatedDtoList<ArtifactDto> history = artifactDao.getRevisionHistory(user, file.getId(), null, null);
		return (history != null ? history.getList() : Collections.emptyList());
	}

	@RequestMapping(value = "/file/{id}/version/{version}", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public ArtifactDto getFileRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		ArtifactRevision<ArtifactDto> revision = artifactDao.findRevision(user, id, version);
		// Found by id and version first, then type-checked, as getDirectoryRevision does for
		// directories.
		if (revision != null && revision.getDto() != null && revision.getDto().isA(1)) {
			return revision.getDto();
		}
		
		throw new ResourceNotFoundException("/file/" + id + "/version/" + version);
	}

	@RequestMapping(value = "/file/{id}/content", method = RequestMethod.GET)
	public String downloadFile(HttpServletRequest request, @PathVariable("id") Integer id) throws IllegalArgumentException {
		ArtifactDto file = getFile(request, id);
		// Returns a view name: the forward: prefix makes Spring forward the request internally to
		// the URL DisplayDocument builds from the file name, with the artifact id as query
		// parameter, so the client sees no redirect.
		return "forward:" + DisplayDocument.buildUrl(file.getName()) + "?artifact_id=" + file.getId();
	}

	@RequestMapping(value = "/file/{id}/version/{version}/content", method = RequestMethod.GET)
	public String downloadFileRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) throws IllegalArgumentException {
		ArtifactDto fileRevision = getFileRevision(request, id, version);
		// getFileRevision checks the type first; the path version is passed on as the revision
		// parameter.
		return "forward:" + DisplayDocument.buildUrl(fileRevision.getName()) + "?artifact_id=" + fileRevision.getId() + "&revision=" + version;
	}

	@RequestMapping(value = "/file/{id}/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreFileRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Restores by writing old content as a new update: the head's metadata is cloned, stamped
		// with the current user and time, and saved with the old revision's content, so history
		// grows rather than being rewound.
		ArtifactDto headRevision = getFile(request, id);
		ArtifactDto fileRevision = getFileRevision(request, id, version);

		BinaryStreamDto fileContent = artifactDao.getFileContent(fileRevision);

		ArtifactDto restoredFile = headRevision.clone();
		restoredFile.setLastModifiedBy(user);
		restoredFile.setLastModifiedAt(new Date());
		// Example: restoring version 3 saves the comment Restored version 3.
		restoredFile.setComment("Restored version " + fileRevision.getVersion());

		artifactManager.update(user, restoredFile, fileContent, request);
	}

	@RequestMapping(value = "/file/{id}/accessStats", method = RequestMethod.GET)
	@ResponseView
	public ArtifactAccessStatsDto getFileAccessStats(HttpServletRequest request, @PathVariable("id") Integer id) {
		// getFile checks the type before the DTO asks for statistics.
		ArtifactAccessStatsDto accessStats = artifactDao.findAccessStatsByArtifact(getFile(request, id));
		return accessStats;
	}

	@RequestMapping(value = "/file/{id}/accessLog/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ArtifactAccessLogPage")
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getFileAccessLog(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "newerThen", required = false) String newerThen, @RequestParam(value = "olderThen", required = false) String olderThen) {
		// getArtifactAccessLog resolves the id with getArtifact, which accepts any artifact type.
		return getArtifactAccessLog(request, id, pageNo, pageSize, newerThen, olderThen);
	}

	@RequestMapping(value = "/file/{id}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockFile(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String howLong) throws ParseException, ChangeVetoedException {
		// The generic lock accepts any artifact id; getFile is not called on this route.
		lockArtifact(request, id, howLong);
	}

	@RequestMapping(value = "/file/{id}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String,Object> getFileLock(HttpServletRequest request, @PathVariable("id") Integer id) {
		return getArtifactLock(request, id);
	}

	@RequestMapping(value = "/file/{id}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockFile(HttpServletRequest request, @PathVariable("id") Integer id) throws ChangeVetoedException {
		unlockArtifact(request, id);
	}

	@RequestMapping(value = "/file/{id}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String,Object>> getFilePermissions(HttpServletRequest request, @PathVariable("id") Integer id) {
		// getFile guards the id; the generic helper then filters by DocumentWithPermissions.
		return getArtifactPermissions(request, getFile(request, id).getId());
	}

	@RequestMapping(value = "/file/{id}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setFilePermissions(HttpServletRequest request, @PathVariable("id") Integer id, @RequestParam(value="recursive", required=false) Boolean recursive, @RequestBody JsonNode permissions) {
		// Writes only when the file passes AdministrableDocumentWithPermissions.
		setArtifactPermissions(request, getFile(request, id).getId(), recursive, permissions);
	}

	@RequestMapping(value = "/file/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformFileMarkupToHtml(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String markup) {
		// Markup is rendered in the file's context after the type check.
		return transformToHtml(request, getFile(request, id), markup);
	}

	@RequestMapping(value = "/project/{projIdOrName}/file/**", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public ArtifactDto getFileByProjectAndPath(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		// typeId 1 with creation disabled: a directory at the same path is reported as not found.
		return getArtifactByProjectAndPath(request, projIdOrName, 1, Boolean.FALSE);
	}

	@RequestMapping(value = "/project/{projIdOrName}/file/**", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteFileByProjectAndPath(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Resolved by path with the same type 1 check before deletion.
		ArtifactDto file = getFileByProjectAndPath(request, projIdOrName);
		artifactManager.delete(user, Collections.singletonList(file), request);
	}

	@RequestMapping(value = "/attachment/schema", method = RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public Class<ArtifactDto> describeAttachment(HttpServletRequest request) {
		return ArtifactDto.class;
	}

	@RequestMapping(value = "/attachment", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto createAttachment(HttpServletRequest request, @RequestView("AttachmentDetails") ArtifactDto attachment) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		BinaryStreamDto content = getFileContent(request);

		// A parent id is mandatory; its absence is an IllegalArgumentException with the localized
		// required message, not a not-found error.
		if (attachment.getParent() == null || attachment.getParent().getId() == null) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.required", "{0} is required.", "parent"));
		}

		ArtifactDto parent = EntityCache.getInstance(user).getArtifact(attachment.getParent());
		// The parent must be visible in the user's cache and be of type 2, 1 or 6.
		if (parent == null || !(parent.isA(2) || parent.isA(1) || parent.isA(6))) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid", "{0} is invalid", "parent"));
		}

		// The upload, if any, becomes the attachment's content.
		artifactManager.create(user, attachment, content, request);
		return attachment;
	}

	@RequestMapping(value = "/attachment", method = RequestMethod.PUT)
	@ResponseView
	public void updateAttachment(final HttpServletRequest request,
			@RequestView("AttachmentDetails") final ArtifactDto attachment)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final BinaryStreamDto content = getFileContent(request);

		// getAttachment loads the stored attachment by the body's id for the relocation check, so
		// parent and project must not change.
		checkRelocation(request, getAttachment(request, attachment != null ? attachment.getId() : null), attachment);

		artifactManager.update(user, attachment, content, request);
	}

	@RequestMapping(value="/attachment/{id}", method=RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public ArtifactDto getAttachment(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = EntityCache.getInstance(user).getArtifact(id);
		// only artifacts of the attachment type (13) are served here
		if (artifact == null || !artifact.isA(13)) {
			throw new ResourceNotFoundException("/attachment/"+id);
		}
		return artifact;
	}

	@RequestMapping(value = "/attachment/{id}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteAttachment(final HttpServletRequest request, @PathVariable("id") Integer id)
			throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// getAttachment guards the id, so only type 13 artifacts are deleted here.
		final ArtifactDto attachment = getAttachment(request, id);
		artifactManager.delete(user, Collections.singletonList(attachment), request);
	}

	@RequestMapping(value="/attachment/{id}/history", method=RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public List<ArtifactDto> getAttachmentHistory(HttpServletRequest request, @PathVariable("id") Integer id) {
	    UserDto user = ControllerUtils.getCurrentUser(request);

		ArtifactDto artifact = getAttachment(request, id);

		// The whole history is requested without paging; a null result becomes an empty list.
		PaginatedDtoList<ArtifactDto> paginatedList = artifactDao.getRevisionHistory(user, artifact.getId(), null, null);
		return (paginatedList != null ? paginatedList.getList() : Collections.<ArtifactDto>emptyList());
	}

	@RequestMapping(value="/attachment/{id}/content", method=RequestMethod.GET)
	public String downloadAttachment(HttpServletRequest request, @PathVariable("id") Integer id) throws IllegalArgumentException {
		ArtifactDto artifact = getAttachment(request, id);

		// Forwards to the document servlet URL built from the attachment's name, as downloadFile
		// does.
		return "forward:" + DisplayDocument.buildUrl(artifact.getName()) + "?artifact_id=" + artifact.getId();
	}

	@RequestMapping(value="/attachment/{id}/version/{version}", method=RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public ArtifactDto getAttachmentRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);

		ArtifactRevision<ArtifactDto> artifactRevision = (ArtifactRevision) artifactDao.findRevision(currentUser, id, version);
		// A missing revision, a revision without DTO and a non-attachment revision all end in the
		// same not-found error.
		if (artifactRevision == null || artifactRevision.getDto() == null || !artifactRevision.getDto().isA(13)) {
			throw new ResourceNotFoundException("/attachment/"+id+"/version/"+version);
		}

		return artifactRevision.getDto();
	}

	@RequestMapping(value="/attachment/{id}/version/{version}/content", method=RequestMethod.GET)
	public String downloadAttachmentRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) throws IllegalArgumentException {
		ArtifactDto attachment = getAttachmentRevision(request, id, version);

		// The revision parameter takes the path version as given.
		return "forward:" + DisplayDocument.buildUrl(attachment.getName()) + "?artifact_id=" + attachment.getId() + "&revision=" + version;
	}

	@RequestMapping(value="/attachment/{id}/version/{version}/restore", method=RequestMethod.PUT)
	public void restoreAttachmentRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version)
			throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Same restore pattern as files: head metadata cloned, old content saved as a new update
		// with a Restored version N comment.
		final ArtifactDto headRevision = getAttachment(request, id);
		final ArtifactDto attRevision = getAttachmentRevision(request, id, version);
		final BinaryStreamDto attContent = artifactDao.getFileContent(attRevision);
		final ArtifactDto restoredAtt = headRevision.clone();

		restoredAtt.setLastModifiedBy(user);
		restoredAtt.setLastModifiedAt(new Date());
		restoredAtt.setComment("Restored version " + attRevision.getVersion());
		artifactManager.update(user, restoredAtt, attContent, request);
	}

	@RequestMapping(value = "/attachment/{id}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockAttachment(final HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String howLong)
			throws ParseException, ChangeVetoedException {
		// Delegates to the generic lock, which accepts any artifact id.
		lockArtifact(request, id, howLong);
	}

	@RequestMapping(value = "/attachment/{id}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getAttachmentLock(final HttpServletRequest request, @PathVariable("id") Integer id) {
		return getArtifactLock(request, id);
	}

	@RequestMapping(value = "/attachment/{id}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockAttachment(final HttpServletRequest request, @PathVariable("id") Integer id) throws ChangeVetoedException {
		unlockArtifact(request, id);
	}

	@RequestMapping(value = "/attachment/{id}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getAttachmentPermissions(
			final HttpServletRequest request, 
			@PathVariable("id") Integer id) {
		// getAttachment guards the id before the generic permission listing.
		return getArtifactPermissions(request, getAttachment(request, id).getId());
	}

	@RequestMapping(value = "/attachment/{id}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setAttachmentPermissions(
			final HttpServletRequest request,
			@PathVariable("id") Integer id,
			@RequestParam(value = "recursive", required=false) final Boolean recursive,
			@RequestBody final JsonNode permissions) {

		// Writes only when the attachment passes AdministrableDocumentWithPermissions.
		setArtifactPermissions(request, getAttachment(request, id).getId(), recursive, permissions);
	}

	@RequestMapping(value = "/attachment/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformAttachmentMarkupToHtml(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String markup) {
		// Markup is rendered in the attachment's context after the type check.
		return transformToHtml(request, getAttachment(request, id), markup);
	}

	@RequestMapping(value="/wikipage/schema", method=RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public Class<WikiPageDto> describeWikiPage(HttpServletRequest request) {
		return WikiPageDto.class;
	}

	@RequestMapping(value="/wikipage", method=RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto createWikipage(HttpServletRequest request, final @RequestView("WikiPageDetails") WikiPageDto wikipage)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Without a parent id the page goes under the project's home page, found or created on the
		// spot; that needs a project id, otherwise a project required error is thrown.
		if (wikipage.getParent() == null || wikipage.getParent().getId() == null) {
			if (wikipage.getProject() != null && wikipage.getProject().getId() != null) {
				wikipage.setParent(wikiPageManager.findOrCreateProjectHomePage(user, wikipage.getProject(), request));
			} else {
				throw new IllegalArgumentException(wikiPageManager.getText(request, "errors.required", "{0} is required.", "project"));
			}
		} else {
			// Only the parent's existence is checked; the found page is not assigned, so create
			// receives the parent reference from the request body.
			WikiPageDto parentPage = wikiPageManager.findById(user, wikipage.getParent().getId());

			if (parentPage == null) {
				throw new IllegalArgumentException(wikiPageManager.getText(request, "errors.invalid", "{0} is invalid", "parent"));
			}
		}
		try {
			// Page creation and attachment upload run inside one manager transaction callback.
			wikiPageManager.doInTransaction(new TransactionCallback<Void>() {
				@Override public Void doInTransaction(TransactionStatus transaction) throws Exception {
					WikiPageDto parent = wikipage.getParentPage();
					// The page markup travels in the mimeType property: it is read out, trimmed to
					// null, then mimeType is cleared before saving so the markup is not stored as
					// the page's MIME type.
					String markup = StringUtils.trimToNull(wikipage.getMimeType());

					wikipage.setOwner(user);
					wikipage.setCreatedAt(new Date());
					wikipage.setMimeType(null);

					// The generic reference id is taken from the parent page when getParentPage
					// returns one, otherwise cleared.
					wikipage.setGenericReferenceId(parent != null ? parent.getGenericReferenceId() : null);

					wikiPageManager.create(user, wikipage, markup, request);
					// Multipart uploads in the request become attachments of the new page.
					addUpdateAttachments(request, wikipage, user);
					return null;
				}
			});
		} catch (Exception e) {
			// The callback may throw any Exception: the three declared checked types are rethrown
			// as themselves, and anything else goes through reThrow.
			TransactionSupport.throwIfCheckedException(e, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(e, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(e, ArtifactNameConflictException.class);
			TransactionSupport.reThrow(e);
		}

		return wikipage;
	}

	private void addUpdateAttachments(HttpServletRequest request, WikiPageDto wikipage, UserDto user) throws IOException, Exception {
		// Nothing happens without uploads; otherwise all of them are handed to an ArtifactAttacher
		// bound to the page, with updateExistingByName set.
		List<ArtifactPlusContent> attachments = getAttachments(request);
		if (attachments != null && attachments.size() > 0) {
			final Attacher.ArtifactAttacher<WikiPageDto> attacher = new Attacher.ArtifactAttacher<WikiPageDto>(wikipage, applicationContext);
			attacher.setUpdateExistingByName(true);
			attacher.addAttachments(user, attachments, request);
		}
	}

	@RequestMapping(value="/wikipage", method=RequestMethod.PUT)
	@ResponseView
	public void updateWikipage(final HttpServletRequest request, @RequestView("WikiPageDetails") final WikiPageDto wikipage)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {

		// The relocation check runs before the transaction, against the stored page as getWikipage
		// returns it.
		checkRelocation(request, getWikipage(request, wikipage != null ? wikipage.getId() : null), wikipage);

		try {
			wikiPageManager.doInTransaction(new TransactionCallback<Void>() {
				@Override public Void doInTransaction(final TransactionStatus transaction) throws Exception {
					final Date now = new Date();
					// The user is read inside the callback from the same request.
					final UserDto user = ControllerUtils.getCurrentUser(request);
					// As in createWikipage, the markup comes from mimeType and mimeType is cleared
					// before update.
					final String markup = StringUtils.trimToNull(wikipage.getMimeType());

					wikipage.setLastModifiedBy(user);
					wikipage.setLastModifiedAt(now);
					wikipage.setMimeType(null);

					wikiPageManager.update(user, wikipage, markup, request);
					addUpdateAttachments(request, wikipage, user);
					return null;
				}
			});
		} catch (Exception e) {
			TransactionSupport.throwIfCheckedException(e, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(e, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(e, ArtifactNameConflictException.class);
			TransactionSupport.reThrow(e);
		}
	}

	@RequestMapping(value="/wikipage/{id}", method=RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public WikiPageDto getWikipage(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The manager looks the page up by id for the user; only types 6 and 31 pass.
		WikiPageDto wikipage = wikiPageManager.findById(user, id);
		// only the wiki page artifact types (6 and 31) are served here
		if (wikipage == null || !wikipage.isA(6, 31)) {
			throw new ResourceNotFoundException("/wikipage/"+id);
		}

		// The stored page is cloned before mimeType is overwritten with the downloaded markup, so
		// the DTO the manager returned keeps its own mimeType; clients read the markup from
		// mimeType and send it back there on create and update.
		wikipage = (WikiPageDto) wikipage.clone();
		wikipage.setMimeType(wikiPageManager.download(user, wikipage, ArtifactManager.SILENTLY));

		return wikipage;
	}

	@RequestMapping(value = "/wikipage/{id}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteWikipage(final HttpServletRequest request, @PathVariable("id") Integer id) throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = wikiPageManager.findById(user, id);
		// Looked up directly and restricted to type 6, while getWikipage also accepts 31.
		if (wikipage == null || !wikipage.isA(6)) {
			throw new ResourceNotFoundException("/wikipage/" + id);
		}

		wikiPageManager.delete(user, wikipage.getId(), request);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/moveTo/wikipage/{parentId}" }, method = RequestMethod.PUT)
	@ResponseView
	public void moveWikipageToParentPage(
			final HttpServletRequest request, 
			@PathVariable("pageId") Integer pageId, 
			@PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, pageId);
		final WikiPageDto destination = getWikipage(request, parentId);
		// Moving the project home page, moving a page onto itself or under its current parent is a
		// silent no-op that returns without error.
		if (wikipage.isProjectHomePage() ||
				IdentifiableDto.equals(wikipage, destination) ||
				IdentifiableDto.equals(wikipage.getParent(), destination)) {
			return;
		}

		// checkPaste reports name conflicts at the destination; any conflict aborts the move with
		// the conflicting names joined by ", ".
		Map<WikiPageDto, WikiPageDto> nameConflictedArtifacts = wikiPageManager.checkPaste(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination, false);

		if (nameConflictedArtifacts != null && !nameConflictedArtifacts.isEmpty()) {
			throw new ArtifactNameConflictException(StringUtils.join(PersistenceUtils.grabNames(nameConflictedArtifacts.keySet()), ", "));
		}

		// The page is passed as a reference in a one-element list; overwrite counts only when
		// explicitly true.
		this.wikiPageManager.move(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination, Boolean.TRUE.equals(overwrite));
	}

	@RequestMapping(value = { "/wikipage/{pageId}/moveTo/project/{projIdOrName}/wikipage" }, method = RequestMethod.PUT)
	@ResponseView
	public void moveWikipageToProject(final HttpServletRequest request,
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// The project's home page is found or created and becomes the new parent; the delegate's
		// no-op rules still apply.
		final WikiPageDto destination = this.wikiPageManager.findOrCreateProjectHomePage(user, project, request);

		moveWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/moveTo/project/{projIdOrName}/wikipage/{pageName:.+}" }, method = RequestMethod.PUT)
	@ResponseView
	public void moveWikipageToNamedProjectPage(final HttpServletRequest request, 
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName, 
			@PathVariable("pageName") String pageName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {

		// The destination page must exist in the project under exactly that name; the :.+ pattern
		// keeps dots in the name.
		final WikiPageDto destination = getProjectWikipageByName(request, projIdOrName, pageName);

		moveWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/copyTo/wikipage/{parentId}" }, method = RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageToParentPage(
			final HttpServletRequest request,
			@PathVariable("pageId") Integer pageId, 
			@PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, pageId);
		final WikiPageDto destination = getWikipage(request, parentId);

		WikiPageDto copy = null;
		// Copying onto the page itself or under its current parent makes no copy and returns null;
		// unlike a move, the home page may be copied.
		if (!IdentifiableDto.equals(wikipage, destination) && !IdentifiableDto.equals(wikipage.getParent(), destination)) {
			// Conflicts are checked before copying and abort with the conflicting names joined by
			// ", ".
			Map<WikiPageDto, WikiPageDto> nameConflictedArtifacts = this.wikiPageManager.checkPaste(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination, true);

			if (nameConflictedArtifacts != null && !nameConflictedArtifacts.isEmpty()) {
				throw new ArtifactNameConflictException(StringUtils.join(PersistenceUtils.grabNames(nameConflictedArtifacts.keySet()), ", "));
			}

			Map<WikiPageDto, WikiPageDto> pages = this.wikiPageManager.copy(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination,
					Boolean.TRUE.equals(overwrite));

			if (pages != null) {
				// The copy is read from the source-to-copy map; a null map leaves the result null.
				copy = pages.get(wikipage);
			}
		}
		return copy;
	}

	@RequestMapping(value = { "/wikipage/{pageId}/copyTo/project/{projIdOrName}/wikipage" }, method = RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageToProject(final HttpServletRequest request,
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// Found or created home page of the target project is the copy destination.
		final WikiPageDto destination = this.wikiPageManager.findOrCreateProjectHomePage(user, project, request);

		return copyWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/copyTo/project/{projIdOrName}/wikipage/{pageName:.+}" }, method = RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageToNamedProjectPage(final HttpServletRequest request, 
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName, 
			@PathVariable("pageName") String pageName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite ) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {

		// Destination looked up by name and type 6 before copying.
		final WikiPageDto destination = getProjectWikipageByName(request, projIdOrName, pageName);


		return copyWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	/**
	 * Copy a revision from a wiki page to another wiki page.
	 *
	 * @param request
	 * @param pageId
	 *            Reference/master id
	 * @param version
	 *            Version of the source wiki page
	 * @param parentId
	 *            The parent wiki page id to copy the wiki page to
	 * @param overwrite
	 *            Whether the copy may overwrite on a wiki page name conflict
	 * @return The new copy
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 */
	@RequestMapping(value = "/wikipage/{pageId}/version/{version}/copyTo/wikipage/{parentId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageRevisionToParentPage(final HttpServletRequest request,
			final @PathVariable("pageId") Integer pageId, final @PathVariable("version") Integer version,
			final @PathVariable("parentId") Integer parentId,
			final @RequestParam(value = "overwrite", required = false) Boolean overwrite)
					throws AccessRightsException,
					ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, pageId, version);
		// Only type 6 revisions can be copied; the error carries the id and version.
		if (revision == null || revision.getDto() == null || !revision.getDto().isA(6)) {
			throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", pageId, version));
		}

		final WikiPageDto destination = getWikipage(request, parentId);

		WikiPageDto newCopy = null;
		// Same no-op rule as copyWikipageToParentPage, applied to the revision and to its parent
		// at that revision.
		if (!IdentifiableDto.equals(revision, destination)
				&& !IdentifiableDto.equals(revision.getDto().getParent(), destination)) {

			final Map<WikiPageDto, WikiPageDto> errors = wikiPageManager.checkPaste(
					request, user, Collections.singletonList(revision), destination, true);

			if (errors != null && !errors.isEmpty()) {
				throw new ArtifactNameConflictException(StringUtils.join(PersistenceUtils.grabNames(errors.keySet()), ", "));
			}

			// The revision wrapper is the copy source; its DTO is the key that reads the new copy
			// back.
			final Map<WikiPageDto, WikiPageDto> copy = wikiPageManager.copy(request,
					user, Collections.singletonList(revision), destination, Boolean.TRUE.equals(overwrite));
			if (copy != null) {
				newCopy = copy.get(revision.getDto());
			}
		}

		return newCopy;
	}

	/**
	 * Copy a revision from a wiki page to a project. The destination wiki page
	 * is the project home wiki page which will be found or created if it does
	 * not exist.
	 *
	 * @param request
	 * @param pageId
	 *            Reference/master id
	 * @param version
	 *            Version of the source wiki page
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 */
	@RequestMapping(value = "/wikipage/{pageId}/version/{version}/copyTo/{projIdOrName}/wikipage", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageRevisionToProject(final HttpServletRequest request,
			final @PathVariable("pageId") Integer pageId, final @PathVariable("version") Integer version,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @RequestParam(value = "overwrite", required = false) Boolean overwrite)
					throws AccessRightsException,
					ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// Found or created home page of the target project is the destination.
		final WikiPageDto destination = wikiPageManager.findOrCreateProjectHomePage(user, project, request);

		return copyWikipageRevisionToParentPage(request, pageId, version, destination.getId(), overwrite);
	}

	/**
	 * Copy a revision from a wiki page to a project wiki page. The project
	 * should exists, and the destination page should exists under the project.
	 *
	 * @param request
	 * @param pageId
	 *            The source wiki page id
	 * @param version
	 *            Version id of the source wiki page
	 * @param projIdOrName
	 *            The ID or name of the destination project
	 * @param pageName
	 *            Name of the destination wiki page
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = "/wikipage/{pageId}/version/{version}/copyTo/project/{projIdOrName}/wikipage/{pageName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageRevisionToNamedProjectPage(final HttpServletRequest request,
			final @PathVariable("pageId") Integer pageId, final @PathVariable("version") Integer version,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @PathVariable("pageName") String pageName,
			final @RequestParam(value = "overwrite", required = false) Boolean overwrite)
					throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {

		// Destination looked up by project and exact page name.
		final WikiPageDto destination = getProjectWikipageByName(request, projIdOrName, pageName);
		return copyWikipageRevisionToParentPage(request, pageId, version, destination.getId(), overwrite);
	}

	/**
	 * Transforms the wiki page in to a HTML document.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID
	 * @return Transformed content to a HTML document
	 */
	@RequestMapping(value = "/wikipage/{id}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getWikipageHTML(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		// getWikipage has already put the markup into mimeType, and that is what gets rendered.
		final WikiPageDto wikipage = getWikipage(request, id);

		return transformToHtml(request, wikipage, wikipage.getMimeType());
	}

	/**
	 * Transforms the provided wiki markup to HTML page using the provided wiki
	 * page context.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID of the wiki page to use as a context
	 * @return The <code>markup</code> transformed to HTML.
	 */
	@RequestMapping(value = "/wikipage/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	public @ResponseBody String transformPageMarkupToHtml(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @RequestBody String markup) {
		// The page is loaded only as the rendering context; the posted markup is what gets
		// rendered.
		final WikiPageDto context = getWikipage(request, id);
		return transformToHtml(request, context, markup);
	}

	/**
	 * Fetches the wiki page history (all revisions).
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID
	 * @return List of all wiki page revisions
	 */
	@RequestMapping(value = "/wikipage/{id}/history", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public List<WikiPageDto> getWikipageHistory(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, id);
		// The whole history is requested without paging; a null result becomes an empty list.
		final PaginatedDtoList<WikiPageDto> history = wikiPageManager.getRevisionHistory(user, wikipage.getId(), null, null);
		return history != null ? history.getList() : Collections.emptyList();
	}

	/**
	 * Fetches a revision of a wiki page.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID of the reference (parent) revision
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @return The wiki page revision
	 * @throws ResourceNotFoundException
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public WikiPageDto getWikipageRevision(final HttpServletRequest request, final @PathVariable("id") Integer id,
			final @PathVariable("version") Integer version) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, id, version);
		WikiPageDto wikipage = null;
		// The assignment inside the condition captures the DTO for later use; missing revision,
		// missing DTO and non-type-6 pages share one not-found error.
		if (revision == null || (wikipage = revision.getDto()) == null || !wikipage.isA(6)) {
			throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", id, version));
		}
		wikipage = (WikiPageDto) wikipage.clone();
		// The revision's own content is downloaded into the clone's mimeType, matching what
		// getWikipage does for the head.
		wikipage.setMimeType(wikiPageManager.download(user, revision, ArtifactManager.SILENTLY));
		return wikipage;
	}

	/**
	 * Fetches and converts a revision of a wiki page to HTML.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID of the reference (parent) revision
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @return The wiki page revision converted to a HTML page.
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getWikipageRevisionHTML(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("version") Integer version) {
		final WikiPageDto pageRevision = getWikipageRevision(request, id, version);
		// Renders the revision's markup in the context of that revision.
		return transformToHtml(request, pageRevision, pageRevision.getMimeType());
	}

	/**
	 * Restores a revision of a wiki page as a new revision.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreWikipageRevision(final HttpServletRequest request, final @PathVariable("id") Integer id,
			final @PathVariable("version") Integer version) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto headRevision = getWikipage(request, id);
		final WikiPageDto pageRevision = getWikipageRevision(request, id, version);
		// The head page's metadata is cloned and saved with the old revision's markup as a new
		// update. Example: restoring version 2 saves the current page with version 2's markup and
		// the comment Restored version 2.
		final WikiPageDto restoredPage = (WikiPageDto) headRevision.clone();

		restoredPage.setLastModifiedBy(user);
		restoredPage.setLastModifiedAt(new Date());
		restoredPage.setComment("Restored version " + pageRevision.getVersion());

		wikiPageManager.update(user, restoredPage, pageRevision.getMimeType(), request);
	}

	@RequestMapping(value = "/wikipage/{id}/accessStats", method = RequestMethod.GET)
	@ResponseView
	public ArtifactAccessStatsDto getWikipageAccessStats(final HttpServletRequest request,
			final @PathVariable("id") Integer id) {
		// getWikipage checks the type before the statistics are read.
		final ArtifactAccessStatsDto accessStats = artifactDao.findAccessStatsByArtifact(getWikipage(request, id));
		return accessStats;
	}

	@RequestMapping(value = "/wikipage/{id}/accessLog/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView(value = "ArtifactAccessLogPage")
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getWikipageAccessLog(final HttpServletRequest request,
			final @PathVariable("id") Integer id,
			final @PathVariable("pageNo") int pageNo,
			final @RequestParam(value = "pagesize", required = false) Integer pageSize,
			final @RequestParam(value = "newerThen", required = false) String newerThen,
			final @RequestParam(value = "olderThen", required = false) String olderThen) {

		// getArtifactAccessLog resolves the id with getArtifact, which accepts any artifact type.
		return getArtifactAccessLog(request, id, pageNo, pageSize, newerThen, olderThen);
	}

	@RequestMapping(value = "/wikipage/{id}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockWikipage(final HttpServletRequest request,
			final @PathVariable("id") Integer id,
			final @RequestBody String howLong)
					throws ParseException, ChangeVetoedException {
		// Delegates to the generic lock, which accepts any artifact id.
		lockArtifact(request, id, howLong);
	}

	@RequestMapping(value = "/wikipage/{id}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getWikipageLock(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		return getArtifactLock(request, id);
	}

	@RequestMapping(value = "/wikipage/{id}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockWikipage(final HttpServletRequest request, final @PathVariable("id") Integer id)
			throws ChangeVetoedException {
		unlockArtifact(request, id);
	}

	@RequestMapping(value = "/wikipage/{id}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getWikipagePermissions(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		// getWikipage guards the id before the generic permission listing.
		return getArtifactPermissions(request, getWikipage(request, id).getId());
	}

	@RequestMapping(value = "/wikipage/{id}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setWikipagePermissions(final HttpServletRequest request,
			final @PathVariable("id") Integer id,
			final @RequestParam(value = "recursive", required = false) Boolean recursive,
			final @RequestBody JsonNode permissions) {
		// Writes only when the page passes AdministrableDocumentWithPermissions.
		setArtifactPermissions(request, getWikipage(request, id).getId(), recursive, permissions);
	}

	/**
	 * Returns the wiki page child pages.
	 *
	 * @param request
	 * @param id
	 *            Wiki page Id
	 * @return The child pages
	 */
	@RequestMapping(value = "/wikipage/{id}/children", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getWikipageChildPages(final HttpServletRequest request, final @PathVariable("id") Integer id) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, id);
		// Direct child pages of the page, as the manager lists them for the user.
		final List<WikiPageDto> children = wikiPageManager.findByParent(user, wikipage.getId());
		return children;
	}

	/**
	 * Returns the wiki page revision child pages.
	 *
	 * @param request
	 * @param id
	 *            Wiki page id
	 * @param version
	 *            Version of the wiki page
	 * @return The child pages of the revision
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/children", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getWikipageRevisionChildPages(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("version") Integer version) {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, id, version);
		// Only type 6 revisions are accepted.
		if (revision == null || revision.getDto() == null || !revision.getDto().isA(6)) {
			throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", id, version));
		}

		// Children as they were at that revision, unwrapped to plain DTOs.
		final List<ArtifactRevision<WikiPageDto>> children = wikiPageManager.findChildPageRevisions(user, revision);
		return ArtifactRevision.unwrap(children);
	}

	/**
	 * Returns the list of attachments under a wiki page.
	 *
	 * @param request
	 * @param id
	 *            The wiki page id
	 * @return The list of attachments
	 */
	@RequestMapping(value = "/wikipage/{id}/attachments", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentOverview")
	public List<ArtifactDto> getWikipageAttachments(final HttpServletRequest request,
			final @PathVariable("id") Integer id) {

		// getWikipage guards the id; the generic attachment listing returns type 13 children.
		return getArtifactAttachments(request, getWikipage(request, id).getId());
	}

	@RequestMapping(value = "/wikipage/{id}/attachment/{name:.+}", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentDetails")
	public ArtifactDto getWikipageAttachmentByName(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("name") String name) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, id);
		// Looks up a single artifact with exactly this name under the page; anything that is not
		// type 13 counts as not found.
		final ArtifactDto attachment = artifactDao.findByScopeAndName(user, null, wikipage.getId(), name,
				Boolean.FALSE);
		if (attachment != null && attachment.isA(13)) {
			return attachment;
		}
		throw new ResourceNotFoundException(String.format("/wikipage/%s/attachment/%s", id, name));
	}

	/**
	 * Returns the list of attachments under a wiki page revision.
	 *
	 * @param request
	 * @param id
	 *            The wiki page id
	 * @param version
	 *            Version of the wiki page
	 * @return The list of attachments
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/attachments", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentOverview")
	public List<ArtifactDto> getWikipageRevisionAttachments(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("version") Integer version) {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, id, version);
		// Attachments as they were at that revision of the page.
		if (revision != null && revision.getDto() != null && revision.getDto().isA(6)) {
			final List<ArtifactRevision<ArtifactDto>> attachments = artifactManager.findChildRevisions(user, null,
					revision, Collections.singletonList(Integer.valueOf(13)), null);

			return ArtifactRevision.unwrap(attachments);
		}

		throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", id, version));
	}

	/**
	 * Fetches the home wiki page of a given project, creating it if it does
	 * not exist.
	 *
	 * @param request
	 * @param projIdOrName
	 *            ID or name of the project
	 * @return The project home wiki page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public WikiPageDto getProjectWikipage(final HttpServletRequest request, final @PathVariable("projIdOrName") String projIdOrName) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);

		// A GET can create data: findOrCreateProjectHomePage makes a home page when the project
		// has none, so every /project/{projIdOrName}/wikipage route built on this method may
		// create one.
		WikiPageDto wikipage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);
		wikipage = (WikiPageDto) wikipage.clone();
		// As in getWikipage, the clone carries the downloaded markup in mimeType.
		wikipage.setMimeType(wikiPageManager.download(user, wikipage, ArtifactManager.SILENTLY));
		return wikipage;

	}

	/**
	 * Fetches the top level wiki pages under a project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The top level wiki pages
	 */
	@RequestMapping(value = "/project/{projIdOrName}/topLevelWikiPages", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getProjectTopLevelWikipages(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// Top-level pages of the project as the manager returns them for the user.
		return wikiPageManager.findTopByProject(user, project.getId());
	}

	/**
	 * Fetches the home wiki page of a given project as a HTML page in UTF-8.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The wiki page as a HTML page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getProjectWikipageHTML(final HttpServletRequest request, final @PathVariable("projIdOrName") String projIdOrName) {
		// Resolves or creates the home page, then renders it through the id-based HTML endpoint.
		return getWikipageHTML(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Fetches the wiki page history (all revisions) of the home wiki page of a
	 * given project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return List of all wiki page revisions
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/history", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public List<WikiPageDto> getProjectWikipageHistory(final HttpServletRequest request, final @PathVariable("projIdOrName") String projIdOrName) {
		// Resolves or creates the home page, then returns its full history.
		return getWikipageHistory(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Fetches a revision of the home wiki page of a given project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @return The wiki page revision
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/version/{version}", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public WikiPageDto getProjectWikipageRevision(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @PathVariable("version") Integer version) {

		// The version is looked up under the home page's id.
		return getWikipageRevision(request, getProjectWikipage(request, projIdOrName).getId(), version);
	}

	/**
	 * Fetches and converts a revision of the home wiki page of a given project
	 * to a HTML page in UTF-8.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param version
	 *            Version of the wiki page to fetch
	 * @return The wiki page revision as a UTF-8 HTML page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/version/{version}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getProjectWikipageRevisionHTML(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName, final @PathVariable("version") Integer version) {

		// Resolves or creates the home page, then renders the chosen revision.
		return getWikipageRevisionHTML(request, getProjectWikipage(request, projIdOrName).getId(), version);
	}

	/**
	 * Restores a revision of the home wiki page of a given project as a new
	 * revision.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreProjectWikipageRevision(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @PathVariable("version") Integer version) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {

		// The restore pattern of restoreWikipageRevision applied to the home page.
		restoreWikipageRevision(request, getProjectWikipage(request, projIdOrName).getId(), version);
	}

	/**
	 * Fetches the permissions of the home wiki page of a project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The permissions of the wiki page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getProjectWikipagePermissions(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		// The home page's permissions go through the same DocumentWithPermissions filter as any
		// page.
		return getArtifactPermissions(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Updates the permissions of the home wiki page of a project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param recursive
	 *            Propagate the permissions down the tree
	 * @param permissions
	 *            Permissions as JSON
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectWikipagePermissions(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @RequestParam(value = "recursive", required = false) Boolean recursive,
			final @RequestBody JsonNode permissions) {

		// Writes only when the home page passes AdministrableDocumentWithPermissions.
		setArtifactPermissions(request, getProjectWikipage(request, projIdOrName).getId(), recursive, permissions);
	}

	/**
	 * Fetches the child pages of the home wiki page of a given project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The list of wiki page child pages
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/children", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getProjectWikipageChildPages(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		// Direct children of the home page.
		return getWikipageChildPages(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Fetches the list of the attachments of the home wiki page of a given
	 * project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The list of attachments
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/attachments", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentOverview")
	public List<ArtifactDto> getProjectWikipageAttachments(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		// Attachments of the home page, type 13 only.
		return getWikipageAttachments(request, getProjectWikipage(request, projIdOrName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/attachment/{name:.+}", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentDetails")
	public ArtifactDto getProjectWikipageAttachmentByName(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName, final @PathVariable("name") String name) {
		// Attachment of the home page looked up by exact name.
		return getWikipageAttachmentByName(request, getProjectWikipage(request, projIdOrName).getId(), name);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockProjectWikipage(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @RequestBody String howLong)
					throws ParseException, ChangeVetoedException {
		// The lock targets the home page's id with the same duration parsing as lockArtifact.
		lockArtifact(request, getProjectWikipage(request, projIdOrName).getId(), howLong);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getProjectWikipageLock(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {
		// Returns the home page's lock, or an empty map when it is unlocked.
		return getArtifactLock(request, getProjectWikipage(request, projIdOrName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockProjectWikipage(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName)
					throws ChangeVetoedException {
		// Unlock failure is reported as in unlockArtifact.
		unlockArtifact(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/* ------------------------- Wiki pages --------------------------------- */

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName:.+}", method = RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public WikiPageDto getProjectWikipageByName(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// The project is resolved first; the page is then found by exact name within it.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);
		WikiPageDto wikipage = wikiPageManager.findByProjectAndName(user, project.getId(), pageName);

		// Only type 6 passes here, so pages of type 31 are not reachable by name.
		if (wikipage == null || !wikipage.isA(6)) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/wikipage/" + pageName);
		} else {
			// Returns a clone carrying the markup in mimeType; the named move and copy routes use
			// the result only for its id.
			wikipage = (WikiPageDto) wikipage.clone();
			wikipage.setMimeType(wikiPageManager.download(user, wikipage, ArtifactManager.SILENTLY));
			return wikipage;
		}
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectWikipageByName(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Resolves by name and type before deleting by id.
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		wikiPageManager.delete(user, wikipage.getId(), request);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String getNamedProjectWikipageHTML(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Each named route below resolves the page by project and name, then reuses the id-based
		// handler.
		return getWikipageHTML(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/history", method = RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public List<WikiPageDto> getNamedProjectWikipageHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Full history of the named page.
		return getWikipageHistory(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}", method = RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public WikiPageDto getNamedProjectWikipageRevision(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version) {
		// The version is looked up under the named page's id.
		return getWikipageRevision(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), version);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/html", method = RequestMethod.GET)
	@ResponseBody
	public String getNamedProjectWikipageRevisionHTML(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version) {
		// Renders the chosen revision of the named page.
		return getWikipageRevisionHTML(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(),
				version);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreNamedProjectWikipageRevision(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("version") Integer version) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		// The restore pattern of restoreWikipageRevision applied to the named page.
		restoreWikipageRevision(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), version);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getNamedProjectWikipagePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Permission listing of the named page through the generic helper.
		return getArtifactPermissions(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setNamedProjectWikipagePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @RequestParam(value = "recursive", required = false) Boolean recursive,
			@RequestBody JsonNode permissions) {
		// Writes only when the named page passes AdministrableDocumentWithPermissions.
		setArtifactPermissions(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), recursive, permissions);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/children", method = RequestMethod.GET)
	@ResponseView("WikiPageOverview")
	public List<WikiPageDto> getNamedProjectWikipageChildPages(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Direct children of the named page.
		return getWikipageChildPages(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/attachments", method = RequestMethod.GET)
	@ResponseView("AttachmentOverview")
	public List<ArtifactDto> getNamedProjectWikipageAttachments(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Attachments of the named page, type 13 only.
		return getWikipageAttachments(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/attachment/{name:.+}", method = RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public ArtifactDto getNamedProjectWikipageAttachmentByName(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("name") String name) {
		// Attachment of the named page looked up by exact name.
		return getWikipageAttachmentByName(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), name);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockNamedProjectWikipage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @RequestBody String howLong) throws ParseException, ChangeVetoedException {
		// Lock of the named page with the same duration parsing as lockArtifact.
		lockArtifact(request, getProjectWikipageByName(request, projIdOrName, pageName).getId(), howLong);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getNamedProjectWikipageLock(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) {
		// Returns the named page's lock, or an empty map.
		return getArtifactLock(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockNamedProjectWikipage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName) throws ChangeVetoedException {
		// Unlock failure is reported as in unlockArtifact.
		unlockArtifact(request, getProjectWikipageByName(request, projIdOrName, pageName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/moveTo/wikipage/{parentId}", method = RequestMethod.PUT)
	@ResponseView
	public void moveNamedProjectWikipageToParentPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// The delegate applies the home-page, self and same-parent no-op rules.
		moveWikipageToParentPage(request, wikipage.getId(), parentId, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/moveTo/project/{destProjIdOrName}/wikipage", method = RequestMethod.PUT)
	@ResponseView
	public void moveNamedProjectWikipageToProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("destProjIdOrName") String destProjIdOrName,
			@RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException,
			ArtifactNameConflictException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// The destination is the found or created home page of the destination project.
		moveWikipageToProject(request, wikipage.getId(), destProjIdOrName, overwrite);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/{pageName}/moveTo/project/{destProjIdOrName}/wikipage/{destPageName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void moveNamedProjectWikipageToNamedProjectPage(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("pageName") String pageName, @PathVariable("destProjIdOrName") String destProjIdOrName,
			@PathVariable("destPageName") String destPageName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {
		final WikiPageDto wikipage = getProjectWikipageByName(request, projIdOrName, pageName);
		// The destination page is looked up by name in the destination project.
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
		// The delegate returns null when the copy would land on the page itself or its current
		// parent.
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
		// Copies under the found or created home page of the destination project.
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
		// Copies under a named page of the destination project.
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
		// The revision is looked up under the named page's id.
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
		// Revision copy under the destination project's home page.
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
		// Revision copy under a named page of the destination project.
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
		// The project is read from the user's cache by proj_id.
		ProjectDto project = EntityCache.getInstance(user).getProject(projectId);

		// decodeArtifactSpec turns the JSON into a new ArtifactDto owned by the user in that
		// project; a non-object spec gives null, which validate rejects.
		ArtifactDto artifact = decodeArtifactSpec(request, user, project, artifactSpec);

		// The optional signature is passed on so validate can check it as a password.
		String signature = getString(artifactSpec.get("signature"), null);
		return createArtifact(request, user, project, artifact, signature, ignoreDeletedFlag);
	}

	public ArtifactDto createArtifact(HttpServletRequest request, UserDto user, ProjectDto project, final ArtifactDto artifact,
			final String signature) throws Exception {
			// Overload that does not count deleted artifacts in the duplicate check.
			return createArtifact(request, user, project, artifact, signature, Boolean.FALSE);
	}

	public ArtifactDto createArtifact(final HttpServletRequest request, final UserDto user, final ProjectDto project, final ArtifactDto artifact,
			final String signature, final Boolean ignoreDeletedFlag) throws Exception {

		// validate throws IllegalArgumentException before any transaction starts, so an invalid
		// spec writes nothing.
		validate(request, user, project, artifact, signature, ignoreDeletedFlag);

		return artifactManager.doInTransaction(new TransactionCallback<ArtifactDto>() {
			public ArtifactDto doInTransaction(TransactionStatus status) throws Exception {
				// For types 12 and 34 a tracker document is created first in each tracker: type 16
				// artifacts found recursively under the parent, or all trackers of the project
				// when there is no parent. The artifact itself is created afterwards in the same
				// callback.
				if (artifact.isA(12, 34)) {
					List<? extends ArtifactDto> trackers = Collections.emptyList();
					if (artifact.getParent() != null) {
						// The recursive search is run with a null user and Boolean.FALSE as last
						// argument.
						trackers = artifactDao.findAllRecursively(null, Collections.singletonList(artifact.getParent()),
								Collections.singleton(Integer.valueOf(16)), false, Boolean.FALSE);
					} else {
						trackers = trackerManager.findByProject(null, project);
					}

					if (trackers != null && trackers.size() > 0) {
						for (ArtifactDto tracker : trackers) {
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

		// versionSelector picks the effective revision from the two parameters; that number is
		// both used for the lookup and put in the model as documentRevisionNumber.
		revision = versionSelector.determineRevision(revision, version);

		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> artifactRevision = artifactManager.findRevision(user, artifactId, revision);
		ArtifactDto artifact = (artifactRevision != null) ? artifactRevision.getDto() : null;
		ProjectDto project = (artifact != null) ? artifact.getProject() : null;

		// An artifact that cannot be found is reported as access denied, naming the user and the
		// id, rather than as not found.
		if (artifact == null) {
			throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", user.getName(),
					artifactManager.getText(request, "document.label", "Document"), artifactId));
		}
		model.addAttribute("documentRevision", artifactRevision);
		model.addAttribute("document", artifact);
		model.addAttribute("documentRevisionNumber", revision);

		boolean isBranch = artifact.isA(36);
		model.addAttribute("isBranch", Boolean.valueOf(artifact.isA(36)));

		// Permission and notification data are added only for a live revision (no baseline) of an
		// artifact in a project: type 12 gets addBaselinePermissions, other artifacts except type
		// 36 get addArtifactPermissions, and notifications are added in every such case.
		if (artifactRevision.getBaseline() == null) {
			if (project != null) {
				if (artifact != null && artifact.isA(12)) {
					addBaselinePermissions(request, user, project, artifact, model.asMap());
				} else if (!isBranch) {
					addArtifactPermissions(request, user, project, Collections.singletonList(artifact), model.asMap());
				}
				addArtifactNotifications(request, user, project, Collections.singletonList(artifact), model.asMap());
			}
		}

		// Only type 1 artifacts are recorded in the user's navigation history, with the revision
		// shown.
		if (artifact.isA(1)) {
			History.add(user, EntityCache.ARTIFACT_TYPE.intValue(), artifactId, revision, (project != null) ? project.getId() : null);
		}

		return "/docs/details.jsp";
	}

	/**
	 * Show the permissions page of the selected artifacts
	 *
	 * @param request
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/doc/permissions.spr", method = RequestMethod.GET)
	public String showMultipleArtifactPermissions(HttpServletRequest request,
				@RequestParam(value = "selectedArtifactIds") Integer[] artifactIds,
				Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The artifacts are loaded for the user by id; the first one with a project decides the
		// project for the whole selection.
		List<ArtifactDto> artifacts = artifactDao.findById(user, Arrays.asList(artifactIds));
		ProjectDto project = getProject(artifacts);
		addArtifactPermissions(request, user, project, artifacts, model.asMap());
		model.addAttribute("referrer", request.getHeader("referer"));
		// addMetaInfo sets module, CSS class and type label from the first artifact of a known
		// kind.
		addMetaInfo(model, artifacts);
		return "/docs/multiDocumentPermissions.jsp";
	}

	/**
	 * Sets specified permissions for specified documents.
	 * 
	 * @param arguments
	 *            the argument descriptor.
	 * 
	 * @throws AccessRightsException
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/permissions.spr", method = RequestMethod.POST)
	public void setArtifactPermissions(HttpServletRequest request, @RequestBody JsonNode arguments) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Bodies that are not JSON objects are ignored without error.
		if ((arguments != null) && (arguments.isObject())) {
			List<ArtifactDto> artifacts = artifactDao.findById(user, getObjectIds(arguments.get("artifacts")));
			// Only administrable documents with permissions
			artifacts = allThatAre(artifacts, new AdministrableDocumentWithPermissions(user));
			if ((artifacts != null) && (artifacts.size() > 0)) {
				@SuppressWarnings("unchecked")
				List<AccessPermissionDto> accessPermissions = getAccessPermissions(arguments.get("permissions"));
				boolean recursive = getBoolean(arguments.get("recursive"), null);
				// The same permission list is applied to every remaining artifact.
				artifactManager.setAccessPermissions(artifacts, accessPermissions, recursive);
			}
		}
	}

	/**
	 * Show the notifications page of the selected artifacts (also as the document list's Notification, which the list's
	 * form posts to /proj/doc/browse.do, forwarded here)
	 * 
	 * @param request
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/doc/notifications.spr", method = { RequestMethod.GET, RequestMethod.POST })
	public String showMultipleArtifactNotifications(HttpServletRequest request,
				@RequestParam(value = "selectedArtifactIds") Integer[] artifactIds,
				Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ArtifactDto> artifacts = artifactDao.findById(user, Arrays.asList(artifactIds));
		ProjectDto project = getProject(artifacts);
		// Notification state of the selection is added to the model from the artifacts visible to
		// the user.
		addArtifactNotifications(request, user, project, artifacts, model.asMap());
		model.addAttribute("referrer", request.getHeader("referer"));
		addMetaInfo(model, artifacts);

		// Flag whether the selection contains directories and/or non-directories
		if (artifacts != null) {
			// The flags are only set, never cleared; e.g. a selection of one directory and one
			// file sets both hasDirectory and notOnlyDirectory.
			for (ArtifactDto artifact : artifacts) {
				if (!artifact.isDirectory()) {
					model.addAttribute("notOnlyDirectory", Boolean.TRUE);
				}
				else {
					model.addAttribute("hasDirectory", Boolean.TRUE);
				}
			}
		}

		// Permission editing is offered to project admins of the first project found, or when any
		// selected artifact is writable.
		model.addAttribute("canModifyPermission", Boolean.valueOf(((project != null) && (EntityCache.getInstance(user).isProjectAdmin(project.getId())))
					|| atLeastOneIs(artifacts, Writable)));
		return "/docs/multiDocumentNotification.jsp";
	}

	/**
	 * Sets specified notifications for specified documents.
	 * 
	 * @param arguments
	 *            the argument descriptor.
	 * 
	 * @throws AccessRightsException
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/notifications.spr", method = RequestMethod.POST)
	public void setArtifactNotifications(HttpServletRequest request, @RequestBody JsonNode arguments) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if ((arguments != null) && (arguments.isObject())) {
			EntityCache cache = EntityCache.getInstance(user);
			List<ArtifactDto> artifacts = artifactDao.findById(user, getObjectIds(arguments.get("artifacts")));
			// Only administrable documents with permissions
			artifacts = allThatAre(artifacts, new AdministrableDocumentWithPermissions(cache));
			if ((artifacts != null) && (artifacts.size() > 0)) {
				ProjectDto project = getProject(artifacts);
				// Without a project both subscribe rights are granted; otherwise each comes from
				// the cached project permissions.
				boolean canSubscribeSelf = (project == null) || (project != null && cache.hasPermission(project, ProjectPermission.document_subscribe));
				boolean canSubscribeOthers = (project == null) || (project != null && cache.hasPermission(project, ProjectPermission.document_subscribe_others));
				if (canSubscribeSelf || canSubscribeOthers) {
					// Both parameters are reference strings resolved into users and roles for the
					// current user.
					List<ReferableDto> notifyOnRead = entityReferenceManager.getEntityReferenceResolver().resolveList(user, getString(arguments.get("notifyOnRead"), null));
					List<ReferableDto> notifyOnWrite = entityReferenceManager.getEntityReferenceResolver().resolveList(user, getString(arguments.get("notifyOnWrite"), null));
					if (canSubscribeOthers) {
						// Upper bound on distinct subscribers, used as the map's initial capacity.
						final int maxSize = notifyOnRead.size() + notifyOnWrite.size();
						// Users who may subscribe others replace the subscriber set of every
						// selected artifact: one config per distinct subscriber collects its read
						// and write flags.
						Map<ReferenceDto<ReferableDto>, ArtifactNotificationConfigDto> subscribers = new HashMap<ReferenceDto<ReferableDto>, ArtifactNotificationConfigDto>(maxSize);
						if ((notifyOnRead != null) && (notifyOnRead.size() > 0)) {
							ArtifactNotificationConfigDto subscription;
							// Common notification object
							for (ReferableDto subscriber : notifyOnRead) {
								// getSubscription reuses the entry for a subscriber already seen,
								// so someone in both lists ends with one config holding options 1
								// and 2. Example: read [A, B] and write [B] give A with 1 and B
								// with 1 and 2.
								subscription = getSubscription(subscribers, subscriber);
								subscription.subscribe(1);
							}
						}

						if ((notifyOnWrite != null) && (notifyOnWrite.size() > 0)) {
							ArtifactNotificationConfigDto subscription;
							// Common notification object
							for (ReferableDto subscriber : notifyOnWrite) {
								subscription = getSubscription(subscribers, subscriber);
								subscription.subscribe(2);
							}
						}

						// Capacity is artifacts times subscribers; e.g. 3 artifacts and 2
						// subscribers give 6 configs.
						List<ArtifactNotificationConfigDto> notifications = new ArrayList<ArtifactNotificationConfigDto>(artifacts.size() * subscribers.size());
						// Need to create separate notification object for each artifact
						for (ArtifactDto artifact : artifacts) {
							for (ArtifactNotificationConfigDto subscription : subscribers.values()) {
								// A new object per artifact and subscriber, so setting the
								// artifact on one leaves the shared subscription and the other
								// copies untouched.
								ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto(subscription);
								notification.setArtifact(artifact);
								notifications.add(notification);
							}
						}

						// Now create/update/delete notifications ...
						artifactDao.setArtifactNotificationConfig(artifacts, notifications);
					} else {
						// Artifact settings for only current user.
						List<ArtifactNotificationConfigDto> notifications = new ArrayList<ArtifactNotificationConfigDto>(artifacts.size());
						// Otherwise only the current user's own config per artifact is written,
						// with flags taken from whether the user appears in each list; a user in
						// neither list gets a config with no options set.
						for (ArtifactDto artifact : artifacts) {
							ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
							notification.setArtifact(artifact);
							notification.setUser(user);

							if (notifyOnRead.contains(user)) {
								notification.subscribe(1);
							}

							if (notifyOnWrite.contains(user)) {
								notification.subscribe(2);
							}
							notifications.add(notification);
						}
	
						// Now create/update/delete notifications ...
						artifactDao.setNotificationConfig(notifications);
					}
				}
			}
		}
	}

	/**
	 * Parse the given interval and return it formatted, at least {@code minMillis} milliseconds long.
	 *
	 * @param request
	 *            HttpServletRequest
	 * @param interval
	 *            The interval to check.
	 * @param minMillis
	 *            The minimum length of the interval.
	 * @return {@link String}
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/jobInterval.spr", method = RequestMethod.GET)
	public String checkInterval(HttpServletRequest request,
				@RequestParam(value = "interval") String interval,
				@RequestParam(value = "minMillis", required = false) Long minMillis) throws Exception {
		DurationFormat format = new DurationFormat(request.getLocale());
		// Parsed with the request locale; an unparseable interval propagates the exception.
		Number millis = format.parse(interval);
		String result = null;
		if (millis != null) {
			// The parsed length is raised to minMillis when given, then formatted back; e.g. 60000
			// ms with minMillis 300000 is formatted from 300000 ms. A null parse result returns
			// null.
			result = format.format((minMillis != null) ? Math.max(millis.longValue(), minMillis.longValue()) : millis.longValue());
		}
		return result;
	}

	/**
	 * Provides all scheduled jobs of an object and their last and next execution times.
	 *
	 * @param objectId
	 *            the id that has jobs scheduled.
	 * @return the map of scheduled jobs and their last and next execution times.
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/jobSchedules.spr", method = RequestMethod.GET)
	public Map<String, Map<String, Object>> getJobSchedules(HttpServletRequest request, @RequestParam(value = "objectId") Integer objectId) {
		Map<String, Map<String, Object>> result = Collections.emptyMap();
		// Jobs scheduled for the object; with none, an empty immutable map is returned.
		List<ScheduledJobDto> scheduled = scheduledJobManager.getScheduledJobs(objectId);
		if ((scheduled != null) && (scheduled.size() > 0)) {
			FancyDateDecorator decorator = new FancyDateDecorator(request);
			result = new HashMap<String, Map<String, Object>>(scheduled.size());
			for (ScheduledJobDto job : scheduled) {
				Map<String, Object> schedule = new LinkedHashMap<String, Object>(4);
				schedule.put("lastAt", decorator.formatDate(job.getLastAt()));
				schedule.put("nextAt", decorator.formatDate(job.getNextAt()));
				// Keyed by job name, so jobs sharing a name leave only the last one in the result.
				result.put(job.getName(), schedule);
			}
		}
		return result;
	}

	/**
	 * Runs a {@link ScheduledJobDto} immediately.
	 *
	 * @param job
	 *            the name of the job.
	 * @return the map of the job's last and next execution time.
	 * @throws Exception
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/runJobImmediately.spr", method = RequestMethod.POST)
	public Map<String, Object> runJobImmediately(HttpServletRequest request, @RequestBody NamedDto job) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		Map<String, Object> schedule = null;
		// Returns null when runImmediately gives no job back; otherwise its formatted last and
		// next run times.
		ScheduledJobDto scheduled = scheduledJobManager.runImmediately(request, user, job, null);
		if (scheduled != null) {
			FancyDateDecorator decorator = new FancyDateDecorator(request);
			schedule = new LinkedHashMap<String, Object>(4);
			schedule.put("lastAt", decorator.formatDate(scheduled.getLastAt()));
			schedule.put("nextAt", decorator.formatDate(scheduled.getNextAt()));
		}
		return schedule;
	}

	/**
	 * Runs a {@link ScheduledJobDto} immediately in the background.
	 *
	 * @param job
	 *            the name of the job.
	 * @throws RejectedExecutionException
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/startJobInBackground.spr", method = RequestMethod.POST)
	public void startJobInBackground(HttpServletRequest request, @RequestBody NamedDto job) throws RejectedExecutionException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Starts the job for the user; a RejectedExecutionException from the manager propagates to
		// the caller.
		scheduledJobManager.runInBackground(request, user, job, null);
	}

	/**
	 * Show baseline compare page
	 * 
	 * @param request
	 * @param docId
	 * @param baseline1
	 * @param baseline2
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/proj/doc/compareBaselines.spr", method = RequestMethod.GET)
	public String compareBaselines(HttpServletRequest request,
				@RequestParam(value = "doc_id", required = false) Integer docId,
				@RequestParam(value = "baseline1", required = true) Integer baseline1,
				@RequestParam(value = "baseline2", required = true) Integer baseline2,
				Model model) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		VersionReferenceDto<ArtifactDto> left = null;
		VersionReferenceDto<ArtifactDto> right = null;

		// With doc_id both sides are that document at the two given versions; without it the two
		// baseline ids are compared with no version.
		if (docId != null) {
			// Compare two revisions of the given document
			left = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					docId, baseline1);
			right = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					docId, baseline2);
		} else {
			left = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					baseline1, null);
			right = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					baseline2, null);
		}

		final DirectoryDiff diff = artifactDao.compareBaselines(left, right);
		// The revisions of the diffed artifacts are loaded here, before the tabs and stats below
		// read them.
		// (findRevisions answers new references: each diff takes its artifact from the one of its id)
		final Map<Integer, ArtifactRevision<ArtifactDto>> revisions = PersistenceUtils.createLookupMap(artifactDao.findRevisions(user, diff.getDiffs()));
		// Each diff takes the DTO loaded for its id; a diff whose revision was not loaded keeps
		// whatever compareBaselines gave it.
		for (DirectoryDiff.ArtifactDiff artifactDiff : diff.getDiffs()) {
			final ArtifactRevision<ArtifactDto> revision = revisions.get(artifactDiff.getId());
			if (revision != null) {
				artifactDiff.setDto(revision.getDto());
			}
		}

		// checkHead turns a missing side into a placeholder revision built from the head tag.
		model.addAttribute("first", checkHead(request, user, diff.getFirst()));
		model.addAttribute("second", checkHead(request, user, diff.getSecond()));
		model.addAttribute("noDifference", Boolean.valueOf(diff.getDiffs().isEmpty()));

		// The Total tab is the OR of all six category predicates, so a diff matching none of them
		// falls into no tab.
		final Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> allFilteredPredicate = Predicates.or(new Predicate[] {artifactPredicates.getWorkItemPredicate(), artifactPredicates.getWikiPredicate(), artifactPredicates.getDocumentPredicate(),
				artifactPredicates.getProjectPredicate(), artifactPredicates.getReportPredicate(), artifactPredicates.getScmPredicate()});

		List<ArtifactControllerSupport.BaselineCompareCategoryTab> tabs = new ArrayList<ArtifactControllerSupport.BaselineCompareCategoryTab>();

		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("allFilteredDiffs", "all-filtered-tab", "Total", allFilteredPredicate, false));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("workItemDiffs", "work-items-tab", "Trackers", artifactPredicates.getWorkItemPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("wikiDiffs", "wikis-tab", "Wikis", artifactPredicates.getWikiPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("documentDiffs", "documents-tab", "Documents", artifactPredicates.getDocumentPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("projectDiffs", "projects-tab", "Projects", artifactPredicates.getProjectPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("reportDiffs", "reports-tab", "Reports", artifactPredicates.getReportPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("scmDiffs", "scm-tab", "SCM", artifactPredicates.getScmPredicate()));

		for (ArtifactControllerSupport.BaselineCompareCategoryTab tab : tabs) {
			// Only the tab named by the orgDitchnetTabPaneId parameter receives the requested
			// page; the others receive page 1 of an empty list, and the support class builds each
			// tab's list from the diff and the tab's predicate.
			model.addAttribute(tab.getModelAttributeName(), support.getPaginatedListOfArtifacts(request, diff, getCurrentPage(request, tab.getId()), tab.getPredicate()));
		}

		model.addAttribute("tabs", tabs);
		// Statistics are computed from the whole diff and the tab predicates, independent of which
		// tab is paged.
		model.addAttribute("stats", support.createStats(diff, tabs));
		model.addAttribute("diffTypes", Arrays.asList(DirectoryDiff.ArtifactDiff.Type.values()));
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineDecorator", new DocumentListDecorator(request));

		return "/admin/project/baselines/compare.jsp";
	}

	/**
	 * Download the given artifacts (directories recursively) as a zip file written to the response object
	 *
	 * @param request
	 * @param response
	 * @param artifactIds
	 */
	@RequestMapping(value = "/artifacts/zip", produces = "application/zip", method = { RequestMethod.GET })
	public void downloadFiles(HttpServletRequest request, HttpServletResponse response,
				@RequestParam(value = "artifactIds", required = true) List<Integer> artifactIds) throws IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		ZipOutputStream zipOutputStream = null;
		try {
			// Status and headers are set before the stream is opened, because once output is
			// committed they can no longer change.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(request.getServletContext().getMimeType("files.zip"));
			response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", "files.zip"));
			response.setHeader("accept-ranges", "none");

			// The zip is streamed directly into the response, entry by entry, without buffering
			// the whole archive.
			zipOutputStream = new ZipOutputStream(response.getOutputStream());
			zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

			// Each selected id is loaded through the manager for the user and written at the zip
			// root, directories recursively.
			for (Integer artifactId : artifactIds) {
				ArtifactDto selectedArtifact = artifactManager.findById(user, artifactId);
				writeZipEntry(user, "", selectedArtifact, zipOutputStream);
			}

		} catch (Exception ex) {
			// Exceptions are logged rather than rethrown; closeQuietly in finally closes the zip
			// stream, which writes the archive's central directory.
			logger.warn("Error occurred when tried to create zip file!", ex);
		} finally {
			IOUtils.closeQuietly(zipOutputStream);
		}
	}

	private void writeZipEntry(UserDto user, String parent, ArtifactDto artifact, ZipOutputStream zipOutputStream) {
		// Recursive: a directory adds an entry ending in / under the parent path, then recurses
		// into its children with that path as prefix; anything else adds an entry named by its
		// content's file name. Example: directory A holding directory B holding report.pdf gives
		// A/, A/B/ and A/B/report.pdf.
		if (ArtifactManager.DIR.equals(artifact.getTypeId())) {
			StringBuilder parentPath = new StringBuilder(parent).append(artifact.getName()).append("/");

			try {
				// Failures on a single entry are logged and the walk continues with the next one.
				zipOutputStream.putNextEntry(new ZipEntry(parentPath.toString()));
			} catch (Exception ex) {
				logger.warn(String.format("Error occurred when tried to create %s folder in zip.", parentPath));
			} finally {
				try {
					zipOutputStream.flush();
				} catch (Exception ex) {
					logger.warn("Flushing zip stream failed!", ex);
				}

				try {
					if (zipOutputStream != null) {
						zipOutputStream.closeEntry();
					}
				} catch (Exception ex) {
					logger.warn("Error occurred when tried to close zip entry.", ex);
				}
			}

			// Children are listed through the manager for the user, then written under this
			// directory's path.
			List<ArtifactDto> children = artifactManager.findByParent(user, artifact.getId());
			for (ArtifactDto child : children) {
				writeZipEntry(user, parentPath.toString(), child, zipOutputStream);
			}

		} else {
			// Content is read for the user by artifact id; an artifact without content is skipped.
			BinaryStreamDto dto = artifactDao.getFileContent(user, artifact.getId());
			if (dto != null) {
				InputStream in = null;

				try {
					zipOutputStream.putNextEntry(new ZipEntry(parent + dto.getFileName()));

					in = dto.getInputStream();
					// copyLarge streams the content in chunks without loading it into memory.
					IOUtils.copyLarge(in, zipOutputStream);
				} catch (Exception ex) {
					logger.warn(String.format("Error occurred when tried to zip %s artifact.", dto.getFileName()), ex);
				} finally {
					try {
						zipOutputStream.flush();
					} catch (Exception ex) {
						logger.warn("Flushing zip failed!", ex);
					}
					try {
						if (zipOutputStream != null) {
							zipOutputStream.closeEntry();
						}
					} catch (Exception ex) {
						logger.warn("Error occurred when tried to close zip entry", ex);
					}

					// The content stream is closed after each entry, while the zip stream stays
					// open for the next one.
					IOUtils.closeQuietly(in);
				}
			}
		}
	}

	/**
	 * Return the current page for the given tab.
	 * The page will be taken from the request <b>only</b> for the active tab specified by <code>orgDitchnetTabPaneId</code>.
	 * If the tab is currently not active, returns an empty paginated list.
	 *
	 * @param request the request from which the pages are calculated
	 * @param tabId the tab identifier
	 * @return the current page of the tab
	 */
	private PaginatedDtoList<Object> getCurrentPage(HttpServletRequest request, String tabId) {
		final String currentTabId = request.getParameter("orgDitchnetTabPaneId");
		if (tabId.equals(currentTabId)) {
			return ControllerUtils.getCurrentPage(request, BASELINE_ITEMS_PER_PAGE);
		}

		// Placeholder page for inactive tabs: page 1, empty list, total 0.
		return new PaginatedDtoList<Object>(1, BASELINE_ITEMS_PER_PAGE, Collections.emptyList(), 0);
	}

	protected ArtifactRevision<? extends ArtifactDto> checkHead(HttpServletRequest request, UserDto user, ArtifactRevision<? extends ArtifactDto> revision) {
		// A null side is replaced by a revision built from the manager's head tag, with the other
		// two constructor arguments null.
		if (revision == null) {
			revision = new ArtifactRevision<ArtifactDto>(artifactManager.getHeadTag(request, user, null),
					null,
					null);
		}

		return revision;
	}

	/**
	 * Add the artifact permissions into the model
	 */
	public void addArtifactPermissions(HttpServletRequest request, UserDto user, ProjectDto project, Collection<? extends ArtifactDto> artifacts, Map model) {
		// Artifacts without managed permissions are dropped first, so every model value below
		// describes only the filtered set.
		artifacts = allThatAre(artifacts, DocumentWithPermissions);
		// Editing is allowed to project admins or when any filtered artifact is writable.
		boolean canModifyPermissions = (project != null && EntityCache.getInstance(user).isProjectAdmin(project.getId()))
				|| atLeastOneIs(artifacts, Writable);

		model.put("canModifyPermission", canModifyPermissions);
		// True when any filtered artifact is a directory, or a wiki page with child pages.
		model.put("showRecursiveControl", hasChildrenWithPermissions(user, artifacts));
		model.put("artifactOwnerField", new ReadOnlyNamedDto(
				AclCache.OBJECT_OWNER,
				artifactManager.getText(request, "document.owner.label", "Owner")));
		// The current permissions of the filtered artifacts, described and serialized to JSON for
		// the page script.
		model.put("artifactAccessJSON", toJSONString(
				describeAccessPermissions(artifactManager.getArtifactPermissions(artifacts))));
		model.put("artifactPermissionsUrl", request.getContextPath() + "/docs/ajax/permissions.spr");
		// Requires a role named Project Admin to exist, since its id is read without a null check;
		// getArtifactPermissions always lists that role with access 3.
		model.put("projAdminRoleId", roleDao.findByName("Project Admin").getId());

		// pass the necessary model values, if missing
		if (!model.containsKey("artifacts")) {
			// Values the caller already put in the model are kept, so a caller may preset
			// artifacts or roles.
			model.put("artifacts", artifacts);
		}
		if (project != null && !model.containsKey("roles")) {
			model.put("roles", projectController.getDefinedRoles(request, project.getId()));
		}
	}

	/**
	 * Add artifact permissions for a single baseline
	 */
	public void addBaselinePermissions(HttpServletRequest request, UserDto user, ProjectDto project, ArtifactDto artifact, Map model) {
		// The generic permission model is built first; canModifyPermission is then narrowed
		// further.
		addArtifactPermissions(request, user, project, Collections.singletonList(artifact), model);

        Boolean canModifyArtifactPermission = (Boolean) model.get("canModifyPermission");

		// only Baseline admins can edit baselines and only if there is no lock
        boolean isBaselineAdmin = EntityCache.getInstance(user).hasPermission(artifact.getProject(), ProjectPermission.baseline_admin);
        boolean isNotLocked = artifactManager.getLock(user, artifact.getId()) == null;
        // Editing also requires baseline_admin on the artifact's project and no lock. Example: a
        // writable type 12 artifact locked by anyone stays read-only even for a baseline admin.
        boolean canModify = isBaselineAdmin && canModifyArtifactPermission && isNotLocked;

		model.put("canModifyPermission", canModify);
	}

	/**
	 * Map the selected users and roles to notifications
	 */
	public void addArtifactNotifications(HttpServletRequest request, UserDto user, ProjectDto project, Collection<? extends ArtifactDto> artifacts, Map model) {
		artifacts = allThatAre(artifacts, DocumentWithPermissions);
		EntityCache cache = EntityCache.getInstance(user);

		// Without a project every right is granted except subscribing others, which needs a
		// project, and subscribing others also needs the right to view subscribers.
		boolean canViewOthers = (project == null || cache.hasPermission(project, ProjectPermission.document_subscribers_view));
		boolean canSubscribeSelf = (project == null || cache.hasPermission(project, ProjectPermission.document_subscribe));
		boolean canSubscribeOthers = canViewOthers && (project != null && cache.hasPermission(project, ProjectPermission.document_subscribe_others));

		Map<ReferenceDto<?>, IdentifiableDto> notifyOnRead = Collections.emptyMap();
		Map<ReferenceDto<?>, IdentifiableDto> notifyOnWrite = Collections.emptyMap();

		// Without the right to view others only the current user's own configs are read.
		Map<Integer, List<ArtifactNotificationConfigDto>> notifications = artifactDao.findArtifactNotificationConfig(
				artifacts, canViewOthers ? null : Collections.singletonList(user), null);
		if (notifications != null && notifications.size() > 0) {
			notifyOnRead = new HashMap<ReferenceDto<?>, IdentifiableDto>(notifications.size());
			notifyOnWrite = new HashMap<ReferenceDto<?>, IdentifiableDto>(notifications.size());

			// Configs from all selected artifacts are merged; keyed by reference, a subscriber
			// appearing on several artifacts is listed once.
			for (List<ArtifactNotificationConfigDto> subscriptions : notifications.values()) {
				if (subscriptions != null && subscriptions.size() > 0) {
					for (ArtifactNotificationConfigDto subscription : subscriptions) {
						IdentifiableDto subscriber = null;
						// A user takes priority over a role in the same entry; entries with
						// neither are skipped. Each as the cache has it (with its name).
						if (subscription.getUser() != null && subscription.getUser().getId() != null) {
							subscriber = cache.getUser(subscription.getUser());
						} else if (subscription.getRole() != null && subscription.getRole().getId() != null) {
							subscriber = cache.getRole(subscription.getRole());
						}
						// Only subscribers that are ReferableDto are kept, since the maps are
						// keyed by their reference.
						if (subscriber instanceof ReferableDto) {
							ReferenceDto<?> subscriberRef = ReferenceDto.of((ReferableDto) subscriber);
							// option 1: notify on read
							if (subscription.isSubscribed(1)) {
								notifyOnRead.put(subscriberRef, subscriber);
							}
							// option 2: notify on write
							if (subscription.isSubscribed(2)) {
								notifyOnWrite.put(subscriberRef, subscriber);
							}
						}
					}
				}
			}
		}

		model.put("canSubscribeSelf",  canSubscribeSelf);
		model.put("canSubscribeOthers",  canSubscribeOthers);
		// Reference ids feed the form fields, and the encoded subscribers below provide their
		// labels.
		model.put("notifyOnRead", ReferenceHandlerSupport.getReferenceIds(notifyOnRead.keySet()));
		model.put("notifyOnWrite", ReferenceHandlerSupport.getReferenceIds(notifyOnWrite.keySet()));
		// and their names (label), as the page lists them
		model.put("notifyOnReadSubscribers", encodeReferences(request, user, notifyOnRead.values()));
		model.put("notifyOnWriteSubscribers", encodeReferences(request, user, notifyOnWrite.values()));
		model.put("artifactNotificationssUrl", request.getContextPath() + "/docs/ajax/notifications.spr");

		// pass the necessary model values, if missing
		if (project != null && !model.containsKey("project")) {
			model.put("project", project);
		}
		if (!model.containsKey("artifacts")) {
			model.put("artifacts", artifacts);
		}
	}

	/**
	 * Find the first non-null project.
	 */
	public static ProjectDto getProject( Collection<? extends ArtifactDto> artifacts ) {
		ProjectDto result = null;
		// Artifacts whose project lacks an id are skipped; a null or empty collection gives null.
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null && artifact.getProject() != null && artifact.getProject().getId() != null) {
					result = artifact.getProject();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks if any of the artifacts may have children with own permissions.
	 * If yes, call will return "true".
	 */
	protected boolean hasChildrenWithPermissions( UserDto user, Collection<? extends ArtifactDto> artifacts ) {
		// Any directory returns true at once without looking at children; each wiki page of type 6
		// or 31 costs a child lookup, and other types never count.
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null) {
					if (artifact.isA(2)) {
						return true;
					}
					if (artifact.isA(6, 31)) {
						// child wiki pages have permissions
						List<WikiPageDto> children = wikiPageManager.findByParent(user, artifact.getId());
						if (children != null && children.size() > 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return a new instance with the User or Role assigned, if do not exist yet in the mapping
	 */
	protected ArtifactNotificationConfigDto getSubscription( Map<ReferenceDto<ReferableDto>, ArtifactNotificationConfigDto> subscriptions, ReferableDto subscriber ) {
		// Entries are keyed by ReferenceDto.of(subscriber); a subscriber that is neither UserDto
		// nor RoleDto still gets an empty config stored.
		ReferenceDto<ReferableDto> subscriberRef = ReferenceDto.of(subscriber);
		ArtifactNotificationConfigDto subscription = subscriptions.get(subscriberRef);
		if (subscription == null) {
			subscription = new ArtifactNotificationConfigDto();
			if (subscriber instanceof UserDto) {
				subscription.setUser((UserDto) subscriber);
			} else if (subscriber instanceof RoleDto) {
				subscription.setRole((RoleDto) subscriber);
			}
			subscriptions.put(subscriberRef, subscription);
		}
		return subscription;
	}

	/**
	 * Encode the Users and Roles.
	 * The result is a JSON serializable data-structure.
	 */
	protected List<Map<String, String>> encodeReferences( HttpServletRequest request, UserDto user, Collection<? extends IdentifiableDto> references ) {
		// Rendered for the user without the final option, producing JSON-friendly maps.
		return entityReferenceManager.renderReferences(user, request, null, references, false);
	}

	/**
	 * Depending on what kind of artifacts are we looking at, use different images/modules/classes on the page.
	 * The first artifact of a known kind decides, otherwise the "Documents" module is used.
	 */
	protected void addMetaInfo( Model model, Collection<? extends ArtifactDto> artifacts ) {
		String artifactType = "Documents";
		String module = "docs";
		String moduleCSSClass = "documentsModule";

		// Checks run in order per artifact, and the first artifact matching any check decides.
		// Example: a directory followed by a type 6 wiki page selects the wikispace module,
		// because the directory matches none of the checks. Type 5 counts only without a parent.
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null) {
					if (artifact.isA(8)) {
						artifactType = "Wiki";
						module = "mystart";
						moduleCSSClass = "workspaceModule";
						break; // do not overwrite later
					}
					if (artifact.isA(6) || artifact.isA(7)) {
						artifactType = "Wiki";
						module = "wikispace";
						moduleCSSClass = "wikiModule";
						break; // do not overwrite later
					}
					if (artifact.isA(16) || artifact.isA(11)) {
						artifactType = "Wiki";
						module = "tracker";
						moduleCSSClass = "trackersModule";
						break; // do not overwrite later
					}
					if (artifact.isA(5) && artifact.getParent() == null) {
						artifactType = "Reports";
						module = "queries";
						moduleCSSClass = "reportModule";
						break; // do not overwrite later
					}
				}
			}
		}
		model.addAttribute("module", module);
		model.addAttribute("moduleCSSClass", moduleCSSClass);
		model.addAttribute("artifactType", artifactType);
	}

	/**
	 * Decode an artifact from the JSON sent by the client.
	 * Assign the given user as owner and project for the artifact (new artifact) as well.
	 */
	public ArtifactDto decodeArtifactSpec( HttpServletRequest request, UserDto user, ProjectDto project, JsonNode artifactSpec ) {
		ArtifactDto artifact = null;
		// A missing or non-object spec returns null, which validate rejects as a missing document.
		if (artifactSpec != null && artifactSpec.isObject()) {
			artifact = new ArtifactDto();
			artifact.setOwner(user);
			artifact.setProject(project);
			// type is required
			artifact.setTypeId(getInteger(artifactSpec.get("typeId"), null));
            artifact.setGenericReferenceId(getInteger(artifactSpec.get("genericReferenceId"), null));
			// name is required too
			artifact.setName(getString(artifactSpec.get("name"), null));
			// description format defaults to "W"
			artifact.setDescription(getString(artifactSpec.get("description"), null));
			// descFormat defaults to "W" when absent.
			artifact.setDescriptionFormat(StringUtils.defaultString(getString(artifactSpec.get("descFormat"), null), "W"));
			artifact.setComment(getString(artifactSpec.get("comment"), null));
			// if parent is given, it must be found (the reference ID)
			Integer id = getInteger(artifactSpec.get("parent"), "id");
			if (id != null) {
				ArtifactDto parentDirectory = artifactManager.findById(user, id);
				if (parentDirectory == null) {
					// user tried to change to the directory which is not available/visible
					throw new IllegalArgumentException(artifactManager.getText(
							request, "errors.invalid", "{0} is invalid.",
							artifactManager.getText(request, "document.directory.label", "Directory")));
				}
				artifact.setParent(parentDirectory);
			}
			// status is optional
			id = getInteger(artifactSpec.get("status"), "id");
			if (id != null) {
				// Status is built from the id and name in the spec, without any lookup.
				artifact.setStatus(new ArtifactStatusDto(id, getString(artifactSpec.get("status"), "name")));
			}
		}
		return artifact;
	}

	public void validate( HttpServletRequest request, UserDto user, ProjectDto project, ArtifactDto artifact, String signature, Boolean ignoreDeletedFlag ) {
		// Checks run in order: missing artifact, missing type, blank name, directory name
		// characters, parent rules, signature, duplicates; the first failure throws an
		// IllegalArgumentException with a localized message.
		if (artifact == null) {
			throw new IllegalArgumentException(artifactManager.getText(request,
					"errors.required", "{0} is required.",
					artifactManager.getText(request, "document.label", "Document")));

		}
		if (artifact.getTypeId() == null) {
			throw new IllegalArgumentException(artifactManager.getText(request,
					"errors.required", "{0} is required.",
					artifactManager.getText(request, "document.type.label", "Type")));

		}
		if (StringUtils.isBlank(artifact.getName())) {
			throw new IllegalArgumentException(artifactManager.getText(request,
					"errors.required", "{0} is required.",
					artifactManager.getText(request, "document.name.label", "Name")));

		}

		if (artifact.isDirectory()) {
			char[]specialChars = new char[]{'\n','\r','\t','\f'};
			String name = artifact.getName();

			for (char chr : specialChars) {
				name = StringUtils.replaceChars(name, chr, '\0');
			}

			// containsAny on the joined string tests each of the ten characters individually; the
			// error lists them comma separated.
			if (StringUtils.containsAny(name, StringUtils.join(ILLEGAL_CHARACTERS))) {
				throw new IllegalArgumentException(artifactManager.getText(
						request,"errors.directory.cannot.contains", "A folder name cannot contain the following characters: {0}",
						StringUtils.join(ILLEGAL_CHARACTERS, ",")));
			}

			artifact.setName(name);
		}

		ArtifactDto parent = artifact.getParent();
		// Parent rules by type: 22, 18 and 9 take no parent; 19 and 21 need a 22 parent; 13
		// rejects a 13 parent; 12 needs 2, 16 or 6; 8, 6, 7 and 11 need a parent of their own
		// type; 10 needs 9; 3, 23, 25, 27 and 24 need 16; 26 needs 25; every other type needs a
		// directory in the same project. Example: a type 1 artifact under another project's
		// directory is rejected.
		if (parent != null && (
				// these types may not have a parent at all
				(artifact.isA(22, 18, 9))
					// these types are bound to a specific kind of parent
					|| (artifact.isA(19, 21) ? !parent.isA(22) : (
					artifact.isA(13) ? parent.isA(13) : (
					artifact.isA(12) ? !parent.isA(2, 16, 6) : (
					// the parent must be of the same type
					artifact.isA(8, 6, 7, 11) ? !artifact.getTypeId().equals(parent.getTypeId()) : (
					artifact.isA(10) ? !parent.isA(9) : (
					artifact.isA(3, 23, 25, 27, 24) ? !parent.isA(16) : (
					artifact.isA(26) ? !parent.isA(25) : (
					// default cases: a directory within the same project
					!parent.isDirectory() || !IdentifiableDto.equals(project, parent.getProject())) )))))))
			)) {
			throw new IllegalArgumentException(artifactManager.getText(
					request, "errors.invalid", "{0} is invalid.",
					artifactManager.getText(request, "document.parent.label", "Parent")));
		} else if (parent == null && artifact.isA(13, 10, 23, 25, 27, 24, 26)) {
			// "required field" validation error in browser
			throw new IllegalArgumentException(artifactManager.getText(
					request, "errors.required", "{0} is required.",
					artifactManager.getText(request, "document.parent.label", "Parent")));
		}
        // A signature is verified by authenticating the current user's name with it as the
        // password; success replaces the comment with the key baseline.signed.label, while failure
        // or a LoginException becomes an invalid-signature error.
        if (signature != null && cbRealm != null) {
            try {
                UserDto signer = cbRealm.authenticate(user.getName(), signature, false);
                if (signer == null || !signer.isAuthenticated()) {
                    throw new IllegalArgumentException(artifactManager.getText(request, "baseline.signature.invalid", "Your signature password is invalid"));
                }
                // rewrite the comment field if signature was successful
                artifact.setComment("baseline.signed.label");
            } catch (LoginException e) {
                throw new IllegalArgumentException(artifactManager.getText(request, "baseline.signature.invalid", "Your signature password is invalid"));
            }
        }

		// do a pre-check for duplicates and deleted entries (to have friendly exceptions)
		List<ArtifactDto> existing = artifactDao.findByScopeAndName(
				null,
				project != null ? project.getId() : null,
				parent != null ? parent.getId() : null, // under the same parent (project's root is null)
				artifact.getName(), // exactly the name
				ignoreDeletedFlag != null && ignoreDeletedFlag ? null : Boolean.FALSE, // optionally include deleted ones
				true,
				Arrays.asList(2, 1, artifact.getTypeId())
			);
		// Looks for an artifact of type 2, type 1 or the new artifact's type with exactly this
		// name under the same parent; when ignoreDeletedFlag is true deleted ones count too, and a
		// deleted first match gives the in-trash message. The error carries the existing
		// artifact's path.
		if (existing.size() > 0) {
			String messageKey = "error.file.exists";
			String defaultMessage = "Document or Directory \"{0}\" already exists.";
			if (ignoreDeletedFlag != null && ignoreDeletedFlag && existing.get(0).isDeleted()) {
				messageKey = "baseline.exists.in.trash";
				defaultMessage = "Baseline \"{0}\" already exists in trash.";
			}

			throw new IllegalArgumentException(artifactManager.getText(
					request, messageKey, defaultMessage, artifactDao.getPath(existing.get(0))
				));
		}
	}

	/**
	 * Extract the first file from the request, if any.
	 * The request must come from a multi-part form with at least one file entry.
	 * @return NULL or the first file found in the request
	 */
	public static BinaryStreamDto getFileContent( HttpServletRequest request ) throws IOException {
		BinaryStreamDto content = null;
		// the upload, also where a wrapper holds it (the REST API's SecurityRequestWrapper is no MultipartRequest)
		MultipartRequest multipart = WebUtils.getNativeRequest(request, MultipartRequest.class);
		// The multipart request is unwrapped from any wrappers; a non-multipart request gives null
		// content.
		if (multipart != null) {
			Map<String, MultipartFile> uploads = multipart.getFileMap();
			if (uploads != null && uploads.size() > 0) {
				// Only the first entry the upload map yields is used, and the map key is set as
				// the file name.
				for (Map.Entry<String, MultipartFile> upload : uploads.entrySet()) {
					// extract the content of the uploaded file
					content = BinaryStreamDtoHelper.createFromStream(upload.getValue().getInputStream(), upload.getValue().getSize());
					// preserve the file name as well
					content.setFileName(upload.getKey());
					break; // only get the first file
				}
			}
		}
		return content;
	}

	protected void checkLockStatus(HttpServletRequest request, UserDto user, Integer artifactId) throws ChangeVetoedException {
		// Throws ChangeVetoedException naming the holder when a lock exists, and returns normally
		// when none is found; e.g. for artifact 55 the message subject is /artifact/55.
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, artifactId);
		if (lock != null) {
			UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
			String message = artifactManager.getText(request, "document.lockedBy.info",
					"{0} currently locked by {1}", "/artifact/" + artifactId, locker.getName());
			throw new ChangeVetoedException(message);
		}
	}

	/**
	 * Check the artifact or directory and prepare it before the actual operations (adding/moving).
	 */
	protected void checkProjectOrDirectory(HttpServletRequest request, UserDto user, ArtifactDto artifact)
			throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, IllegalArgumentException {
		// Owner and creation time are always overwritten, whatever the request body held.
		artifact.setOwner(user);
		artifact.setCreatedAt(new Date());

		// Three cases: an explicit parent must be a directory in the user's cache; without one a
		// project id is required; with a project the scope name path is resolved.
		if (artifact.getParent() != null && artifact.getParent().getId() != null) {
			// check given parent
			ArtifactDto directory = EntityCache.getInstance(user).getArtifact(artifact.getParent());
			if (directory == null || !directory.isA(2)) {
				throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid",
						"{0} is invalid", "directory"));
			}
		} else if (artifact.getProject() == null || artifact.getProject().getId() == null) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.required",
					"{0} is required.", "project"));
		} else {
			// no parent given but scope-name
			String path = StringUtils.trimToNull(artifact.getScopeName());
			ArtifactDto existing = null;
			List<String> missing = null;
			// Walks up the path until a prefix parses, moving the last segment of each failing
			// path to the front of missing. Example: A/B/C with only A existing fails, then A/B
			// fails, then A parses, leaving missing [B, C] and existing A.
			while (existing == null && path != null) {
				try {
					List<ArtifactRevision<ArtifactDto>> found = artifactDao.parsePath(
							user, artifact.getProject().getId(), path, null, Collections.singleton(2));
					if (found != null && found.size() > 0) {
						ArtifactRevision<ArtifactDto> artifactRev = artifactDao.findRevision(
								user, found.get(found.size() - 1));
						existing = artifactRev.getDto();
					}
				} catch (ParseException e) {
					if (StringUtils.contains(path, "/")) {
						// go up one level
						String dirName = StringUtils.trimToNull(StringUtils.substringAfterLast(path, "/"));
						if (dirName != null) {
							if (missing == null) {
								missing = new ArrayList<String>(4);
							}
							missing.add(0, dirName);
						}
						path = StringUtils.trimToNull(StringUtils.substringBeforeLast(path, "/"));
					} else {
						if (missing == null) {
							missing = new ArrayList<String>(2);
						}
						// A single unparseable segment means nothing on the path exists, so
						// everything is created from the project root.
						missing.add(0, path);
						path = null;
					}
				}
			}
			if (missing != null && missing.size() > 0) {
				// create missing directories
				for (String dirName : missing) {
					ArtifactDto dir = new ArtifactDto();
					dir.setTypeId(2);
					dir.setOwner(user);
					dir.setCreatedAt(artifact.getCreatedAt());
					dir.setProject(artifact.getProject());
					dir.setParent(existing);
					dir.setName(dirName);
					artifactManager.create(user, dir, null, request);
					// continue from inside
					existing = dir;
				}
			}
			// The deepest directory becomes the parent; an empty scope name leaves the parent
			// null, the project root.
			artifact.setParent(existing);
		}
	}

	/** Relocation must keep the same parent and project. */
	protected void checkRelocation(HttpServletRequest request, ArtifactDto original, ArtifactDto artifact) throws IllegalArgumentException {
		// Update endpoints pass the stored artifact as original, so a plain PUT cannot move an
		// artifact; the parent is compared first, so a changed parent is reported even when the
		// project changed too.
		if (!IdentifiableDto.equals(artifact.getParent(), original.getParent())) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid",
					"{0} is invalid", "directory"));
		}
		if (!IdentifiableDto.equals(artifact.getProject(), original.getProject())) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid",
					"{0} is invalid", "project"));
		}
	}

	@Override
	protected Logger getLogger() {
		// Exposes the shared logger to the base class.
		return logger;
	}
}
