/*
 * Stores each project as a project row plus a companion artifact that holds its versioned name,
 * description, flags and extended attributes. getAttributes and setAttributes/setExtended convert
 * between the two forms. create and update write both inside one transaction and then clear the
 * caches. Revision loading reads the current project row and overlays the matching artifact
 * revision. Membership lookups run mapped statements, and indirect single-user lookups share a
 * per-user membership cache that maps project id to a read-only Membership. Permission checks
 * combine deleted state, cache options and the roles that EntityCache reports for the current
 * user.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ReadOnlyMembership;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache.Option;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDocumentSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto.Flag;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ProjectRevision;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.ibatis.EhCacheWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.TransactionalCacheController;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.ehcache.Ehcache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Eager singleton reached through getInstance; artifactDao and the membership cache are not set by
 * the constructor and must be injected through the setters before create, update, revision loading
 * or initDao run.
 */
public class ProjectDaoImpl extends AbstractVersionedReferableDaoImpl<ProjectDto, ProjectRevision> implements ProjectDao {

	private static final Logger logger = Logger.getLogger(ProjectDaoImpl.class);

	/**
	 * Keys under which the extended project properties are stored in the companion artifact's
	 * attribute map; getAttributes writes them and setExtended reads them back.
	 */
	public static final String DESCRIPTION = "description";
	public static final String KEY_NAME = "keyName";
	public static final String MEMBERSHIP_POLICY = "membershipPolicy";
	public static final String DFLT_MEMBER_ROLE = "defaultMemberRoleId";
	public static final String ALLOWED_HOST = "allowedHost";
	public static final String VIRTUAL_HOST = "virtualHost";
	public static final String CREATED_FROM_HOST = "createdFromHost";
	public static final String TOP_DIRECTORY = "topDirectory";
	public static final String MOUNT_POINT = "mountPoint";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ENVIRONMENT = "environment";
	public static final String CATEGORY = "category";
	public static final String COPYRIGHT = "copyright";
	public static final String NATURAL_LANGUAGE = "natureLanguage";
	public static final String DEVELOP_LANGUAGE = "developmentLanguage";
	public static final String STATUS = "status";
	public static final String STATUS_1 = "status1";
	public static final String MENU_ITEMS = "menuItems";
	public static final String UNUSED_VCHR_1 = "unusedVchr1";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";

	/**
	 * Keys that map onto dedicated ProjectDto properties; setExtended skips these when copying the
	 * remaining artifact attributes, so a bound value is not also placed in the project's generic
	 * attribute map.
	 */
	public static final Set<String> BOUND_ATTRIBUTES;

	/**
	 * Created in the static block right after BOUND_ATTRIBUTES, so it exists as soon as the class
	 * is loaded.
	 */
	private static final ProjectDao instance;

	/**
	 * Persists and reads the companion artifact that carries the project's versioned data; used by
	 * create, update, revision loading and description expansion.
	 */
	private ArtifactDaoImpl artifactDao;
	/**
	 * Raw cache that maps a user id to a map of project id to read-only Membership; always read
	 * through getMembershipCache so access goes through the transactional controller.
	 */
	private Cache membershipCache;

	static {
		// The set is wrapped unmodifiable, so callers can test membership but cannot add keys at
		// runtime.
		BOUND_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(KEY_NAME, MEMBERSHIP_POLICY,
				DFLT_MEMBER_ROLE, ALLOWED_HOST, VIRTUAL_HOST, CREATED_FROM_HOST, TOP_DIRECTORY, MOUNT_POINT, USERNAME,
				PASSWORD, ENVIRONMENT, CATEGORY, COPYRIGHT, NATURAL_LANGUAGE, DEVELOP_LANGUAGE, STATUS, STATUS_1,
				MENU_ITEMS, UNUSED_VCHR_1, START_DATE, END_DATE)));
		instance = new ProjectDaoImpl();
	}

	/**
	 * Returns the static singleton; its injected collaborators stay null until the setters have
	 * been called on it.
	 */
	public static ProjectDao getInstance() {
		return instance;
	}

	/**
	 * Passes the project entity type and both the writable and read-only DTO classes to the
	 * versioned base DAO.
	 */
	protected ProjectDaoImpl() {
		super(EntityCache.PROJECT_TYPE, ProjectDto.class, ReadOnlyProjectDto.class);
	}

	public ArtifactDaoImpl getArtifactDao() {
		return artifactDao;
	}
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * Wraps the configured cache with TransactionalCacheController on every call; returns null
	 * when no cache is configured, and every caller checks for null and then skips caching.
	 */
	public Cache getMembershipCache() {
		return membershipCache != null ? TransactionalCacheController.getController(membershipCache, true) : null;
	}
	public void setMembershipCache(Cache membershipCache) {
		this.membershipCache = membershipCache;
	}
	/**
	 * Adapts an Ehcache to the ibatis Cache interface through EhCacheWrapper; passing null removes
	 * the membership cache.
	 */
	public void setMembershipEhcache(Ehcache membershipEhcache) {
		this.membershipCache = membershipEhcache != null ? new EhCacheWrapper(membershipEhcache) : null;
	}

	@Override
	protected void initDao() throws Exception {
		// The base initialisation runs first, then the membership cache is registered with the DAO
		// cache support, so a membership cache must be set before initDao is called.
		super.initDao();
		getDaoCacheSupport().register(membershipCache);
	}

	/**
	 * Builds a new ArtifactDto that mirrors the project. With extended false it copies only
	 * identity, audit fields, name and description, which is enough for description expansion.
	 * With extended true it also copies the flags as status, the generic attributes and then the
	 * bound attributes.
	 */
	protected ArtifactDto getAttributes(ProjectDto project, boolean extended) {
		ArtifactDto attributes = new ArtifactDto();
		// Every companion artifact built here is given this same fixed type id.
		attributes.setTypeId(22);
		attributes.setProject(project);
		// The artifact id is the project's objectId; on create it is still unset and is read back
		// from the artifact after artifactDao.create assigns it.
		attributes.setId(project.getObjectId());
		attributes.setVersion(project.getVersion());

		attributes.setCreatedAt(project.getCreatedAt());
		attributes.setOwner(project.getCreatedBy());
		attributes.setLastModifiedAt(project.getLastModifiedAt());
		attributes.setLastModifiedBy(project.getLastModifiedBy());

		attributes.setName(project.getName());
		attributes.setDescription(project.getDescription());
		attributes.setDescriptionFormat(project.getDescriptionFormat());

		if (extended) {
			// Zero flags leave the status null, and setAttributes turns a null status back into 0.
			// Example: flags 5 are stored as status id 5 and read back as flags 5.
			if (project.getFlags() != 0) {
				attributes.setStatus(new ArtifactStatusDto(project.getFlags(), null));
			}

			Map<String, Object> additional = project.getAttributes();
			if (additional != null && additional.size() > 0) {
				// Generic attributes are written before the bound keys, so a generic entry with
				// the same name as a bound key is overwritten by the dedicated property.
				for (Entry<String, Object> attribute : additional.entrySet()) {
					attributes.setAttribute(attribute.getKey(), attribute.getValue());
				}
			}

			attributes.setString(KEY_NAME, project.getKeyName());
			attributes.setString(MEMBERSHIP_POLICY, project.getPropagation());
			attributes.setInteger(DFLT_MEMBER_ROLE, project.getDefaultMemberRoleId());
			attributes.setString(ALLOWED_HOST, project.getAllowedHost());
			attributes.setString(VIRTUAL_HOST, project.getVirtualHost());
			attributes.setString(CREATED_FROM_HOST, project.getCreatedFromHost());
			attributes.setString(MOUNT_POINT, project.getMountPoint());
			attributes.setString(USERNAME, project.getUserName());
			attributes.setString(PASSWORD, project.getPassword());
			attributes.setString(ENVIRONMENT, project.getEnvironment());
			attributes.setString(CATEGORY, project.getCategory());
			attributes.setString(COPYRIGHT, project.getCopyright());
			attributes.setString(NATURAL_LANGUAGE, project.getNatureLanguage());
			attributes.setString(DEVELOP_LANGUAGE, project.getDevelopmentLanguage());
			attributes.setString(STATUS, project.getStatus());
			attributes.setBoolean(STATUS_1, project.isStatus1());
			attributes.setString(MENU_ITEMS, project.getUnusedBlb1());
			attributes.setString(UNUSED_VCHR_1, project.getUnusedVchr1());
			attributes.setAttribute(START_DATE, project.getStartDate());
			attributes.setAttribute(END_DATE, project.getEndDate());
		}

		return attributes;
	}

	/**
	 * Copies the bound attribute values into the matching project properties, then copies every
	 * other attribute into the project's generic map. This keeps the reverse of
	 * getAttributes(project, true).
	 */
	protected void setExtended(ProjectDto project, ArtifactDto attributes) {
		project.setKeyName(attributes.getString(KEY_NAME));
		project.setPropagation(attributes.getString(MEMBERSHIP_POLICY));
		project.setDefaultMemberRoleId(attributes.getInteger(DFLT_MEMBER_ROLE));

		project.setAllowedHost(attributes.getString(ALLOWED_HOST));
		project.setVirtualHost(attributes.getString(VIRTUAL_HOST));
		project.setCreatedFromHost(attributes.getString(CREATED_FROM_HOST));
		project.setMountPoint(attributes.getString(MOUNT_POINT));

		project.setUserName(attributes.getString(USERNAME));
		project.setPassword(attributes.getString(PASSWORD));

		project.setEnvironment(attributes.getString(ENVIRONMENT));
		project.setCategory(attributes.getString(CATEGORY));
		project.setCopyright(attributes.getString(COPYRIGHT));
		project.setNatureLanguage(attributes.getString(NATURAL_LANGUAGE));
		project.setDevelopmentLanguage(attributes.getString(DEVELOP_LANGUAGE));

		project.setStatus(attributes.getString(STATUS));
		project.setStatus1(attributes.getBoolean(STATUS_1));

		project.setUnusedBlb1(attributes.getString(MENU_ITEMS));
		project.setUnusedVchr1(attributes.getString(UNUSED_VCHR_1));

		// getDate can throw when the stored value is not a date; the error is logged and the date
		// is cleared so one bad value does not fail the whole load.
		try {
			project.setStartDate(attributes.getDate(START_DATE));
		} catch (Throwable ex) {
			logger.warn("Project + " + project + " has invalid startDate: " + attributes.getAttribute(START_DATE), ex);
			project.setStartDate(null);
		}

		try {
			project.setEndDate(attributes.getDate(END_DATE));
		} catch (Throwable ex) {
			logger.warn("Project + " + project + " has invalid endDate: " + attributes.getAttribute(END_DATE), ex);
			project.setEndDate(null);
		}

		Map<String, Object> additional = attributes.getAttributes();
		if (additional != null && additional.size() > 0) {
			for (Entry<String, Object> attribute : additional.entrySet()) {
				// Bound keys have already been applied as properties above, so only the unbound
				// keys go into the generic map.
				if (!BOUND_ATTRIBUTES.contains(attribute.getKey())) {
					project.setAttribute(attribute.getKey(), attribute.getValue());
				}
			}
		}
	}

	/**
	 * Returns a clone of the project overlaid with the artifact's version, audit, name,
	 * description, flags and extended fields, leaving the passed and possibly cached instance
	 * untouched. If either argument is null, the project argument is returned as is. Revision
	 * loaders wrap the result in ReadOnlyProjectDto.
	 */
	protected ProjectDto setAttributes(ProjectDto project, ArtifactDto attributes) {
		if (project != null && attributes != null) {
			// Cloning first keeps the cached project unchanged, because every revision in a
			// history is built from the same current project.
			project = project.clone();
			project.setVersion(attributes.getVersion());
			project.setLastModifiedAt(attributes.getLastModifiedAt());
			project.setLastModifiedBy(attributes.getLastModifiedBy());

			project.setName(attributes.getName());
			project.setDescription(attributes.getDescription());
			project.setDescriptionFormat(attributes.getDescriptionFormat());

			// A missing status or status id gives flags 0, which matches getAttributes skipping
			// the status when flags are 0.
			project.setFlags(attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId() : 0);

			setExtended(project, attributes);
		}

		return project;
	}

	/**
	 * Only descriptions that start with "{" and end with "}" are processed. For those, a
	 * non-extended attribute artifact is handed to artifactDao.setExtendedDescription, and the
	 * resulting description and extended fields are copied back into the same project instance.
	 */
	protected void setExtendedDescription(ProjectDto project) {
		if (project != null && StringUtils.startsWith(project.getDescription(), "{") && StringUtils.endsWith(project.getDescription(), "}")) {
			ArtifactDto attributes = getAttributes(project, false);
			artifactDao.setExtendedDescription(attributes, null);

			project.setDescription(attributes.getDescription());
			setExtended(project, attributes);
		}
	}

	@Override
	public void create(final ProjectDto project) {
		if (project.getCreatedAt() == null) {
			project.setCreatedAt(new Date());
		}

		preProcessData(project);

		doInTransaction(new TransactionCallback<ProjectDto>() {

			@Override
			public ProjectDto doInTransaction(final TransactionStatus transaction) throws Exception {
				ProjectDaoImpl.this.create("createProject", project);

				final ArtifactDto attributes = getAttributes(project, true);
				ProjectDaoImpl.this.artifactDao.create(attributes);
				project.setObjectId(attributes.getId());

				return project;
			}

		});

		// Cached projects and lists can be stale after an insert, so the session cache and all DAO
		// caches are reset.
		clearCache();
	}

	@Override
	public void update(final ProjectDto project) {
		if (project == null || project.getId() == null) {
			return;
		}
		preProcessData(project);

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				ArtifactDto attributes = getAttributes(project, true);
				ProjectDaoImpl.this.artifactDao.update(attributes);
				project.setVersion(attributes.getVersion());
				project.setLastModifiedAt(attributes.getLastModifiedAt());

				ProjectDaoImpl.this.update("updateProject", project);

				return null;
			}
		});

		// Drops this project from the current session cache after the commit, then resets all
		// caches.
		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.remove(EntityCache.PROJECT_TYPE, project.getId());
		}

		clearCache();
	}

	/**
	 * Trims the name and key name, turns blank values into null and cuts them to 200 characters.
	 * The description is only trimmed, and a blank description falls back to the name. Example:
	 * name "  Alpha  " with description "   " becomes name "Alpha" and description "Alpha".
	 */
	protected void preProcessData(ProjectDto project) {
		project.setName(StringUtils.substring(StringUtils.trimToNull(project.getName()), 0, 200));
		project.setKeyName(StringUtils.substring(StringUtils.trimToNull(project.getKeyName()), 0, 200));
		project.setDescription(StringUtils.trimToNull(project.getDescription()));
		if (project.getDescription() == null) {
			logger.warn("Reset description of project: " + project.getId() + " to its name");
			project.setDescription(project.getName());
		}
	}

	@Override
	public void delete(final Integer projectId) {
		if (projectId == null) {
			return;
		}
		doInTransaction(false, 2, new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// Repository ids are looked up with findProjectRepositoryIds and deleted through
				// the repository DAO before any tracker or project rows are removed.
				ScmRepositoryDaoImpl.getInstance().delete(null,
						ProjectDaoImpl.this.findListById("findProjectRepositoryIds", projectId));

				List<Integer> trackerIds = ProjectDaoImpl.this.findListById("findProjectTrackerIds", projectId);
				// Tracker ids are passed to each statement in batches of 100. The statements run
				// in the listed order within the same transaction, so keep that order when adding
				// a statement.
				if (trackerIds != null && trackerIds.size() > 0) {
					final int batchSize = 100;
					final int batchMode = 3;
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerItemsAssociations", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteAssociationsToTrackerItems", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerItemsReferences", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteReferencesToTrackerItems", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerItemsRatings", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerItemsLabels", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerItemsByTracker", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTracker", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerLabels", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerReferences", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteReferencesToTracker", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerAssociations", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteAssociationsToTracker", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerStatsByTracker", trackerIds);
					ProjectDaoImpl.this.batch(transaction, batchMode, batchSize, "deleteTrackerReferenceFilters", trackerIds);
				}

				ProjectDaoImpl.this.delete("deleteProjectActivityLog", projectId);
				ProjectDaoImpl.this.delete("deleteProjectNavigationHistory", projectId);
				ProjectDaoImpl.this.delete("deleteProjectObjectReferences", projectId);
				ProjectDaoImpl.this.delete("deleteReferencesToProjectObjects", projectId);
				ProjectDaoImpl.this.delete("deleteProjectReferenceFilters", projectId);
				ProjectDaoImpl.this.delete("deleteProjectObjectRatings", projectId);
				ProjectDaoImpl.this.delete("deleteProjectObjectLabels", projectId);
				ProjectDaoImpl.this.delete("deleteProjectAssociations", projectId);
				ProjectDaoImpl.this.delete("deleteAssociationsToProject", projectId);
				ProjectDaoImpl.this.delete("deleteProjectReferences", projectId);
				ProjectDaoImpl.this.delete("deleteReferencesToProject", projectId);
				ProjectDaoImpl.this.delete("deleteProject", projectId);
				ProjectDaoImpl.this.delete("deleteOrphanedAssociationAttributes", projectId);

				// Any user may have been a member, so passing null clears the membership cache for
				// every user rather than for selected ones.
				removeCachedMemberships(null);

				return null;
			}
		});
		clearCache();
	}

	@Override
	protected ProjectRevision createReference(Integer projId, Integer version) {
		Baseline baseline = null;
		if (artifactDao.isBaseline(version)) {
			baseline = artifactDao.getBaseline(version);
		}
		return new ProjectRevision(projId, version, baseline);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ProjectDto loadObjectRevision(UserDto user, ProjectRevision revision) {
		ProjectDto project = findById(null, revision.getId());
		if (project != null) {
			ArtifactRevision<ArtifactDto> artifact = new ArtifactRevision<ArtifactDto>(project.getObjectId(), revision.getVersion(), revision.getBaseline());
			artifact = artifactDao.findRevision(null, artifact);
			if (artifact != null && artifact.getDto() != null) {
				project = new ReadOnlyProjectDto(setAttributes(project, artifact.getDto()));
			}

			EntityResolver.setReferableDto(revision, project);
		}
		return project;
	}

	@Override
	protected void loadObjectRevisions(UserDto user, List<ProjectRevision> revisions) {
		Map<Integer, ProjectDto> projects = PersistenceUtils.createLookupMap(findById(null, revisions));
		if (projects == null || projects.size() <= 0) {
			return;
		}

		List<ArtifactRevision<ArtifactDto>> artifacts = new ArrayList<ArtifactRevision<ArtifactDto>>(projects.size());
		for (ProjectRevision revision : revisions) {
			ProjectDto project = projects.get(revision.getId());
			if (project != null) {
				artifacts.add(new ArtifactRevision<ArtifactDto>(project.getObjectId(), revision.getVersion(), revision.getBaseline()));
			}
		}
		Map<Integer, ArtifactRevision<ArtifactDto>> artifactMap = PersistenceUtils.createLookupMap(artifactDao.findRevisions(null, artifacts));

		for (ProjectRevision revision : revisions) {
			ProjectDto project = projects.get(revision.getId());
			if (project != null) {
				ArtifactRevision<ArtifactDto> artifact = artifactMap.get(project.getObjectId());
				if (artifact != null && artifact.getDto() != null) {
					project = new ReadOnlyProjectDto(setAttributes(project, artifact.getDto()));
				}

				EntityResolver.setReferableDto(revision, project);
			}
		}
	}

	@Override
	public PaginatedDtoList<ProjectDto> getRevisionHistory(UserDto user, Integer projectId, Integer revision, PaginatedDtoList<?> page) {
		PaginatedDtoList<ProjectDto> result = null;

		EntityCache cache = EntityCache.getInstance(user);
		// IgnoreDeletedFlag is switched on so that a deleted project and its history can still be
		// read. The previous options returned here are restored in the finally block, even when
		// the lookup throws.
		EnumSet<Option> options = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSet.of(Option.IgnoreDeletedFlag), true);
		try {
			ProjectDto project = findById(user, projectId);
			if (project != null) {
				PaginatedDtoList<ArtifactDto> history = artifactDao.getRevisionHistory(user, project.getObjectId(), revision, page);
				if (history != null && history.getList() != null) {
					List<ProjectDto> revisions = new ArrayList<ProjectDto>(history.getList().size());
					for (ArtifactDto attributes : history.getList()) {
						revisions.add(new ReadOnlyProjectDto(setAttributes(project, attributes)));
					}
					result = new PaginatedDtoList<ProjectDto>(history.getPageNumber(), history.getObjectsPerPage(), revisions, history.getFullListSize());
				}
			}
		} finally {
			cache.setOptions(EntityCache.PROJECT_TYPE, options);
		}

		return result;
	}

	@Override
	public int getProjectCount() {
		Integer result = (Integer)findObject("countProjects");
		return result != null ? result.intValue() : 0;
	}

	@Override
	public List<ProjectDto> findAll() {
		return findList("findProject");
	}

	@Override
	public List<ProjectDto> findAll(UserDto user) {
		return EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, findAll());
	}

	/**
	 * Archived projects are the closed ones.
	 */
	@Override
	public List<ProjectDto> findAll(boolean includeArchived) {
		// The non-archived case has no user, so it goes through findWithFlags with only Closed
		// excluded.
		return includeArchived ? findAll() : findWithFlags(null, null, EnumSet.of(Flag.Closed));
	}

	@Override
	public List<ProjectDto> findWithFlags(final UserDto user, Set<Flag> includes, Set<Flag> excludes) {
		List<ProjectDto> result = Collections.emptyList();
		if ((includes != null && includes.size() > 0) || (excludes != null && excludes.size() > 0)) {
			boolean includeDeleted = false;
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (includes != null && includes.size() > 0) {
				includeDeleted = includes.contains(Flag.Deleted);
				// Deleted is looked for only in the include set; asking for deleted projects
				// triggers the explicit permission pass below.
				params.put("includeFlags", (int) EnumSetHandler.encode(includes));
			}
			if (excludes != null && excludes.size() > 0) {
				params.put("excludeFlags", (int) EnumSetHandler.encode(excludes));
			}
			List<ProjectDto> found = findList("findProject", params);
			if (found != null && found.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				// Without deleted projects, the regular cache put decides what is returned.
				if (!includeDeleted) {
					result = cache.put(EntityCache.PROJECT_TYPE, found);
				} else {
					result = new ArrayList<ProjectDto>(found.size());
					// With deleted projects, IgnoreDeletedFlag is set temporarily so that
					// checkPermissions can let project admins see them. Roles are preloaded, and
					// each project is kept when there is no user or the check passes, then stored
					// as a read-only cache entry.
					EnumSet<Option> options = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSet.of(Option.IgnoreDeletedFlag), true);
					try {
						preparePermissionCheck(cache, found);

						for (ProjectDto project : found) {
							if (project != null && (user == null || checkPermissions(cache, project) != null)) {
								result.add(createCacheEntry(cache, project));
							}
						}
					} finally {
						cache.setOptions(EntityCache.PROJECT_TYPE, options);
					}

					// The list is sorted with the DTO's natural order, since it did not pass
					// through the cache put; lists of zero or one entry are left as they are.
					if (result.size() > 1) {
						Collections.sort(result);
					}
				}
			}
		} else if (user != null) {
			result = findAll(user);
		} else {
			result = findAll();
		}
		return result;
	}

	@Override
	protected ProjectDto findObjectById(UserDto user, Integer projectId) {
		return (ProjectDto) findDtoById("findProjectById", projectId);
	}

	@Override
	protected List<ProjectDto> findListByIds(final UserDto user, Collection<Integer> projectIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("project.proj_id", projectIds));
		return findList("findProject", params);
	}

	@Override
	public List<ProjectDto> findNotIndexed(boolean onlyNotIndexed, Date fromDate, Date toDate, int page, Criteria criteria) {
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		List<ProjectDto> found = findList("findProjectNotIndexed", params);
		return EntityCache.getInstance(null).put(EntityCache.PROJECT_TYPE, found); // DONT add to user's session!
	}

	@Override
	public void setIndexed(List<?> ids, boolean indexed) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			this.update(indexed ? "updateProjectAsIndexed" : "updateProjectNotIndexed", getInClause("proj_id", ids));
		}
	}

	@Override
	public void setAllUnIndexed() {
		super.update("updateProjectNotIndexed", (Map)null);
	}

	@Override
	public List<ProjectDto> findByCriteria(Criteria criteria) {
		return findByCriteria(null, criteria);
	}
	@Override
	public List<ProjectDto> findByCriteria(UserDto user, Criteria criteria) {
		// Query results are passed through the user's EntityCache; a null user uses the shared
		// instance.
		List<ProjectDto> projects = findListByCriteria("findProjectByCriteria", criteria);
		return EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, projects);
	}

	@Override
	public ProjectDto findByKeyName(UserDto user, String keyName) {
		return findByName(user, null, keyName, EnumSet.of(Flag.Deleted));
	}

	@Override
	public ProjectDto findByName(String name) {
		return findByName(null, name, null, EnumSet.of(Flag.Deleted));
	}
	@Override
	public ProjectDto findByName(UserDto user, String name) {
		return findByName(user, name, null, EnumSet.of(Flag.Deleted));
	}

	@Override
	public ProjectDto findByName(UserDto user, String name, String keyName, Set<Flag> exclude) {
		if (StringUtils.isBlank(name) && StringUtils.isBlank(keyName)) {
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		if (exclude != null) {
			params.put("excludeFlags", (int) EnumSetHandler.encode(exclude));
		}

		if (!StringUtils.isBlank(name)) {
			params.put("name", name);
		}

		if (!StringUtils.isBlank(keyName)) {
			params.put("keyName", keyName);
		}

		Cache cache = getCache();
		CacheKey cacheKey = getCacheKey("findProject", params);
		ProjectDto project = null;
		// Reads the DAO cache first; a hit holds either an empty list or a single read-only
		// project.
		List<? extends ProjectDto> projects = (List<? extends ProjectDto>) cache.getObject(cacheKey);
		if (projects == null) {
			projects = findList("findProject", params);
			if (projects != null && projects.size() > 0) {
				project = projects.get(0);
				// Only a read-only copy goes into the shared cache, while this call goes on with
				// the loaded row itself.
				projects = Collections.singletonList(new ReadOnlyProjectDto(project));
			} else {
				projects = Collections.emptyList();
			}
			cache.putObject(cacheKey, projects);
		} else if (projects.size() > 0) {
			// A cache hit is cloned so the caller never receives the shared read-only instance.
			project = projects.get(0).clone();
		}

		if (project != null) {
			EntityCache session = EntityCache.getInstance(user);
			// An instance already held in the user's EntityCache wins over the freshly found one,
			// so callers in the same session share one object.
			if (session.containsKey(EntityCache.PROJECT_TYPE, project.getId())) {
				project = session.getProject(project.getId());
			} else {
				project = session.put(EntityCache.PROJECT_TYPE, project);
			}
		}

		return project;
	}

	@Override
	public int getDefaultPermissions(ProjectDto project, RoleDto role, int bitmask, String changes) {
		if (project == null || project.getId() == null || role == null || role.getId() == null) {
			return 0;
		}

		EnumSet<ProjectPermission> projectPermissions = EnumSet.allOf(ProjectPermission.class);
		if (!"Project Admin".equals(role.getName())) {
			// Use saved permissions or project settings as default
			if (bitmask != 0) {
				projectPermissions = EnumSetHandler.decode(ProjectPermission.class, bitmask);
			} else {
				// Default
				projectPermissions.remove(ProjectPermission.project_admin);
				projectPermissions.remove(ProjectPermission.members_admin);
				projectPermissions.remove(ProjectPermission.member_role_admin);
				projectPermissions.remove(ProjectPermission.tracker_admin);
				projectPermissions.remove(ProjectPermission.cmdb_admin);
				projectPermissions.remove(ProjectPermission.forum_admin);
				projectPermissions.remove(ProjectPermission.scm_admin);
				if (!"Developer".equals(role.getName())) {
					projectPermissions.remove(ProjectPermission.scm_view);
				}
			}
			projectPermissions = EnumSetHandler.applyChanges(ProjectPermission.class, projectPermissions, changes);
		}
		return checkPermissions((int) EnumSetHandler.encode(projectPermissions));
	}

	@Override
	public int getProjectAdminPermissions() {
		// Bitmask with every ProjectPermission set, as granted to the "Project Admin" role.
		return (int) EnumSetHandler.encode(EnumSet.allOf(ProjectPermission.class));
	}

	@Override
	public int checkPermissions(int bitmask) {
		// Returns the bitmask after ProjectPermission.checkDependencies has applied the permission
		// dependencies.
		return ProjectPermission.checkDependencies(bitmask);
	}

	@Override
	public Set<? extends EntityPermission<ProjectDto>> decode(int bitmask) {
		return EnumSetHandler.decode(ProjectPermission.class, bitmask);
	}

	@Override
	public ProjectPermission decode(String name) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return ProjectPermission.valueOf(name);
	}

	@Override
	public Map<Integer, Integer> getProjectRoles(Integer projectId) {
		Map<Integer, Integer> result = Collections.emptyMap();
		if (projectId != null) {
			List<IdentifiableFieldValueDto> found = findListById("findProjectRoles", projectId);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (IdentifiableFieldValueDto role : found) {
					result.put(role.getTypeId(), role.getIntValue());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Integer, Integer>> getProjectsRoles(Collection<?> projectIds) {
		Map<Integer, Map<Integer, Integer>> result = new HashMap<Integer, Map<Integer, Integer>>();
		for (Integer projectId : PersistenceUtils.grabIds(projectIds)) {
			result.put(projectId, getProjectRoles(projectId));
		}
		return result;
	}

	@Override
	public IdentifiableFieldValueDto getProjectRole(Integer projectId, Integer roleId) {
		IdentifiableFieldValueDto result = null;
		if (projectId != null && roleId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("roleId", roleId);
			result = (IdentifiableFieldValueDto)findFirstObject("findProjectRole", params);
		}
		return result;
	}

	@Override
	public Map<Integer, Set<ReferenceDto<?>>> getProjectMembers(Integer projectId, Integer roleId, ReferenceDto<?> members) {
		Map<Integer, Set<ReferenceDto<?>>> result = Collections.emptyMap();
		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("projectId", projectId);
			params.put("roleId", roleId);
			if (members != null && members.getTypeId() != null) {
				params.put("memberType", members.getTypeId());
				params.put("memberId", members.getId());
			}
			List<IdentifiableFieldValueDto> found = findList("findProjectMembers", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Set<ReferenceDto<?>>>(roleId != null ? 1 : 8);
				for (IdentifiableFieldValueDto member : found) {
					Set<ReferenceDto<?>> role = result.get(member.getFieldId());
					if (role == null) {
						result.put(member.getFieldId(), role = new TreeSet<ReferenceDto<?>>());
					}
					role.add(new ReferenceDto<>(member.getTypeId(), member.getIntValue()));
				}
			}
		}
		return result;
	}

	/**
	 * Roles of a project without members map to an empty set; without role ids, all roles having
	 * members are returned.
	 */
	@Override
	public Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> getProjectRoleMembers(Collection<?> projectIds, Collection<?> roleIds, ReferenceDto<?> explicitPrincipal) {
		Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> result = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>();
		List<Integer> roles = PersistenceUtils.grabIds(roleIds);
		for (Integer projectId : PersistenceUtils.grabIds(projectIds)) {
			// Members are loaded for all roles in one query per project, then narrowed in memory.
			// Example: roles [3] for a project whose members are only in role 5 gives {3: empty
			// set}.
			Map<Integer, Set<ReferenceDto<?>>> members = getProjectMembers(projectId, null, explicitPrincipal);
			Map<Integer, Set<ReferenceDto<?>>> projectRoles = new HashMap<Integer, Set<ReferenceDto<?>>>();
			for (Integer roleId : roles.isEmpty() ? members.keySet() : roles) {
				Set<ReferenceDto<?>> roleMembers = members.get(roleId);
				projectRoles.put(roleId, roleMembers != null ? roleMembers : new TreeSet<ReferenceDto<?>>());
			}
			result.put(projectId, projectRoles);
		}
		return result;
	}

	@Override
	public Map<ReferenceDto<?>, Map<Integer, Integer>> getProjectMemberAssociations(Integer projectId, Collection<? extends ReferenceDto<?>> members) {
		Map<ReferenceDto<?>, Map<Integer, Integer>> result = Collections.emptyMap();
		if (projectId != null && (members == null || members.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			if (members != null && members.size() > 0) {
				Set<Integer> userIds = new HashSet<Integer>(members.size());
				Set<Integer> groupIds = new HashSet<Integer>(members.size());
				for (ReferenceDto<?> member : members) {
					if (member != null && member.getTypeId() != null && member.getId() != null) {
						if (EntityCache.USER_TYPE.equals(member.getTypeId())) {
							userIds.add(member.getId());
						} else if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId())) {
							groupIds.add(member.getId());
						}
					}
				}
				if (userIds.size() > 0) {
					params.put("userIds", new ArrayList<Integer>(userIds));
				}
				if (groupIds.size() > 0) {
					params.put("groupIds", new ArrayList<Integer>(groupIds));
				}
			}
			List<IdentifiableFieldValueDto> found = findList("findProjectMemberAssociations", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<ReferenceDto<?>, Map<Integer, Integer>>(found.size());
				for (IdentifiableFieldValueDto roleMember : found) {
					ReferenceDto<?> member = new ReferenceDto<>(roleMember.getTypeId(), roleMember.getIntValue());
					Map<Integer, Integer> roles = result.get(member);
					if (roles == null) {
						result.put(member, roles = new TreeMap<Integer, Integer>());
					}
					roles.put(roleMember.getOrdinal(), roleMember.getFieldId());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<ReferenceDto<?>, Integer>> getProjectRoleMemberAssociations(Integer projectId, Collection<?> roles, Integer status) {
		Map<Integer, Map<ReferenceDto<?>, Integer>> result = Collections.emptyMap();
		List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		if (projectId != null && (roleIds == null || roleIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("roleIds", roleIds);
			params.put("statusId", status);

			List<IdentifiableFieldValueDto> found = findList("findProjectMemberAssociations", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Map<ReferenceDto<?>, Integer>>(found.size());
				for (IdentifiableFieldValueDto roleMember : found) {
					ReferenceDto<?> member = new ReferenceDto<>(roleMember.getTypeId(), roleMember.getIntValue());
					Map<ReferenceDto<?>, Integer> members = result.get(roleMember.getOrdinal());
					if (members == null) {
						result.put(roleMember.getOrdinal(), members = new TreeMap<ReferenceDto<?>, Integer>());
					}
					members.put(member, roleMember.getFieldId());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Integer, Map<Integer, Integer>>> getProjectMemberAssociationsToApprove(Collection<Integer> projectIds) {
		Map<Integer, Map<Integer, Map<Integer, Integer>>> result = Collections.emptyMap();
		if (projectIds != null && projectIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectIds", new ArrayList<Integer>(projectIds));
			List<IdentifiableFieldValueDto> found = findList("findMemberAssociationsToApprove", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Map<Integer, Map<Integer, Integer>>>(projectIds.size());
				for (IdentifiableFieldValueDto projectRoleMember : found) {
					Map<Integer, Integer> members = null;
					Map<Integer, Map<Integer, Integer>> roleMembers = result.get(projectRoleMember.getId());
					if (roleMembers == null) {
						result.put(projectRoleMember.getId(), roleMembers = new HashMap<Integer, Map<Integer, Integer>>(4));
					} else {
						members = roleMembers.get(projectRoleMember.getOrdinal());
					}
					if (members == null) {
						roleMembers.put(projectRoleMember.getOrdinal(), members = new TreeMap<Integer, Integer>());
					}
					members.put(projectRoleMember.getIntValue(), projectRoleMember.getFieldId());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Integer, Integer>> getPendingProjectApplications(UserDto user) {
		Map<Integer, Map<Integer, Integer>> result = Collections.emptyMap();
		if (user != null && user.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", user.getId());
			List<IdentifiableFieldValueDto> found = findList("findPendingProjectApplications", params);
			if (found != null && found.size() > 0) {
				// user => Map<project, role>
				result = new HashMap<Integer, Map<Integer, Integer>>(found.size());
				for (IdentifiableFieldValueDto projectRole : found) {
					Map<Integer, Integer> roles = result.get(projectRole.getId());
					if (roles == null) {
						result.put(projectRole.getId(), roles = new HashMap<Integer, Integer>(4));
					}
					roles.put(projectRole.getOrdinal(), projectRole.getFieldId());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Set<Integer>> getUsersPerRole(Integer projectId, Integer roleId) {
		Map<Integer, Set<Integer>> result = Collections.emptyMap();
		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("roleId", roleId);
			params.put("indirect", true);

			List<IdentifiableFieldValueDto> found = findList("findUsersPerRole", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Set<Integer>>(roleId != null ? 1 : 8);
				for (IdentifiableFieldValueDto member : found) {
					Set<Integer> userIds = result.get(member.getFieldId());
					if (userIds == null) {
						result.put(member.getFieldId(), userIds = new TreeSet<Integer>());
					}
					userIds.add(member.getTypeId());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Integer, Set<Integer>>> getUsersPerProjectAndRole(Collection<?> projects, Collection<?> roles, Collection<?> users, boolean direct) {
		Map<Integer, Map<Integer, Set<Integer>>> result = Collections.emptyMap();
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		List<Integer> userIds = PersistenceUtils.grabIds(users);
		if ((projectIds != null && projectIds.size() > 0) && (roleIds == null || roleIds.size() > 0) && (userIds == null || userIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectIds", projectIds);
			params.put("roleIds", roleIds);
			params.put("userIds", userIds);
			params.put("indirect", !direct);

			List<IdentifiableFieldValueDto> found = findList("findUsersPerRole", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Map<Integer, Set<Integer>>>(projectIds.size());
				for (IdentifiableFieldValueDto member : found) {
					Map<Integer, Set<Integer>> membersPerRole = result.get(member.getId());
					if (membersPerRole == null) {
						result.put(member.getId(), membersPerRole = new HashMap<Integer, Set<Integer>>(roleIds != null ? roleIds.size() : 8));
					}

					Set<Integer> memberIds = membersPerRole.get(member.getFieldId());
					if (memberIds == null) {
						membersPerRole.put(member.getFieldId(), memberIds = new TreeSet<Integer>());
					}
					memberIds.add(member.getTypeId());
				}
			}
		}
		return result;
	}

	@Override
	public Membership getUserProjectMembership(Integer userId, Integer projectId, boolean direct) {
		Membership result = null;
		if (userId != null && projectId != null && projectId.intValue() > 0) {
			Map<Integer, Membership> cached = null;
			Cache cache = direct ? null : getMembershipCache();
			if (cache != null) {
				if ((cached = (Map<Integer, Membership>) cache.getObject(userId)) != null) {
					result = cached.get(projectId);
				} else {
					// The first lookup for a user creates that user's empty map in the cache, so
					// later lookups add to the same map.
					cache.putObject(userId, cached = new TreeMap<Integer, Membership>());
				}
			}

			if (result == null) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("userId", userId);
				params.put("projectId", projectId);
				params.put("indirect", !direct);
				result = new Membership();

				List<IdentifiableFieldValueDto> found = findList("findUserProjectMembership", params);
				if (found != null && found.size() > 0) {
					for (IdentifiableFieldValueDto membership : found) {
						result.add(membership.getFieldId(), membership.getTypeId());
					}
				}

				if (cached != null) {
					// The per-user map is shared through the cache across threads, so writes to it
					// are synchronized on the map itself.
					synchronized (cached) {
						cached.put(projectId, new ReadOnlyMembership(result));
					}
				}
			}
		}
		return result != null ? result : new Membership();
	}

	@Override
	public Map<Integer, Membership> getUserProjectMemberships(Integer userId, Collection<Integer> projectIds, boolean direct) {
		Map<Integer, Membership> result = Collections.emptyMap();
		if (userId != null && (projectIds == null || projectIds.size() > 0)) {
			Map<Integer, Membership> cached = null;
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", userId);
			params.put("indirect", !direct);
			if (projectIds != null) {
				List<Integer> projIds = new ArrayList<Integer>(projectIds);

				Cache cache = direct ? null : getMembershipCache();
				if (cache != null) {
					result = new HashMap<Integer, Membership>(projIds.size());
					if ((cached = (Map<Integer, Membership>) cache.getObject(userId)) != null) {
						synchronized (cached) {
							for (Integer projectId : projIds) {
								Membership membership = cached.get(projectId);
								if (membership != null) {
									result.put(projectId, membership);
								}
							}
						}
						// Ids already answered from the cache are removed, and if none remain the
						// method returns without a query.
						projIds.removeAll(result.keySet());
						if (projIds.isEmpty()) {
							return result;
						}
					} else {
						cache.putObject(userId, cached = new TreeMap<Integer, Membership>());
					}
					for (Integer projectId : projIds) {
						result.put(projectId, new Membership());
					}
				}

				params.put("projectIds", projIds);
			}

			List<IdentifiableFieldValueDto> found = findList("findUserProjectMembership", params);
			if (found != null && found.size() > 0) {
				// Without the cache the result is still the immutable empty map, so a HashMap is
				// put in its place before rows are added.
				if (cached == null && result.isEmpty()) {
					result = new HashMap<Integer, Membership>(projectIds != null ? projectIds.size() : 32);
				}
				for (IdentifiableFieldValueDto membership : found) {
					Membership project = result.get(membership.getId());
					if (project == null) {
						result.put(membership.getId(), project = new Membership());
					}
					project.add(membership.getFieldId(), membership.getTypeId());
				}
			}

			// Only projects not yet cached are added, so an entry written by another thread in the
			// meantime is kept.
			if (cached != null) {
				synchronized (cached) {
					for (Entry<Integer, Membership> project : result.entrySet()) {
						if (!cached.containsKey(project.getKey())) {
							cached.put(project.getKey(), new ReadOnlyMembership(project.getValue()));
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Membership> getUsersProjectMemberships(Collection<Integer> userIds, boolean direct) {
		Map<Integer, Membership> result = Collections.emptyMap();
		if (userIds != null && userIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userIds", new ArrayList<Integer>(userIds));
			params.put("indirect", !direct);

			List<IdentifiableFieldValueDto> found = findList("findPrincipalsProjectMemberships", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Membership>(found.size());
				for (IdentifiableFieldValueDto membership : found) {
					Membership project = result.get(membership.getId());
					if (project == null) {
						result.put(membership.getId(), project = new Membership());
					}
					project.add(membership.getFieldId(), membership.getOrdinal());
				}
			}
		}
		return result;
	}

	@Override
	public void removeCachedMemberships(Collection<Integer> userIds) {
		Cache cache = getMembershipCache();
		if (cache != null) {
			if (userIds == null) {
				cache.clear();
			} else if (userIds.size() > 0) {
				for (Integer userId : userIds) {
					if (userId != null) {
						cache.removeObject(userId);
					}
				}
			}
		}
	}

	@Override
	public Map<Integer, Membership> findProjectsWhereUserHasRole(Integer userId, Integer roleId, boolean direct) {
		Map<Integer, Membership> result = Collections.emptyMap();
		if (userId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", userId);
			params.put("roleId", roleId);
			params.put("indirect", !direct);

			List<IdentifiableFieldValueDto> found = findList("findUserProjectMembership", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Membership>(found.size());
				for (IdentifiableFieldValueDto membership : found) {
					Membership project = result.get(membership.getId());
					if (project == null) {
						result.put(membership.getId(), project = new Membership());
					}
					project.add(membership.getFieldId(), membership.getTypeId());
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Membership> findProjectsWhereUserHasPermissions(Integer userId, ProjectPermission... permission) {
		Map<Integer, Membership> result = Collections.emptyMap();
		if (userId != null) {
			EnumSet<ProjectPermission> permissions = EnumSet.noneOf(ProjectPermission.class);
			if (permission != null && permission.length > 0) {
				for (ProjectPermission check : permission) {
					if (check != null) {
						permissions.add(check);
					}
				}
			}
			if (permissions.isEmpty()) {
				permissions = EnumSet.allOf(ProjectPermission.class);
			}
			result = findProjectsWhereUserHasPermissions(userId, permissions);
		}
		return result;
	}

	@Override
	public Map<Integer, Membership> findProjectsWhereUserHasPermissions(Integer userId, Set<ProjectPermission> permissions) {
		Map<Integer, Membership> result = Collections.emptyMap();
		if (userId != null && permissions != null && permissions.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", userId);
			params.put("permissions", (int)EnumSetHandler.encode(permissions));
			params.put("indirect", true);

			List<IdentifiableFieldValueDto> found = findList("findUserProjectMembership", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Membership>(found.size());
				for (IdentifiableFieldValueDto membership : found) {
					Membership project = result.get(membership.getId());
					if (project == null) {
						result.put(membership.getId(), project = new Membership());
					}
					project.add(membership.getFieldId(), membership.getTypeId());
				}
			}
		}
		return result;
	}

	@Override
	public Membership getPrincipalProjectMembership(ReferenceDto<?> principal, Integer projectId, boolean direct) {
		Membership result = null;
		if (principal != null && principal.getTypeId() != null && principal.getId() != null && projectId != null && projectId.intValue() > 0) {
			if (EntityCache.USER_TYPE.equals(principal.getTypeId())) {
				result = getUserProjectMembership(principal.getId(), projectId, direct);
			} else if (EntityCache.ARTIFACT_TYPE.equals(principal.getTypeId())) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("groupIds", Collections.singletonList(principal.getId()));
				params.put("projectId", projectId);
				result = new Membership();

				List<IdentifiableFieldValueDto> found = findList("findPrincipalsProjectMemberships", params);
				if (found != null && found.size() > 0) {
					if (found != null && found.size() > 0) {
						for (IdentifiableFieldValueDto membership : found) {
							result.add(membership.getFieldId(), membership.getOrdinal());
						}
					}
				}
			}
		}
		return result != null ? result : new Membership();
	}

	@Override
	public Map<ReferenceDto<?>, Membership> getPrincipalsProjectMembership(Collection<? extends ReferenceDto<?>> principals, Integer projectId, boolean direct) {
		Map<ReferenceDto<?>, Membership> result = new HashMap<ReferenceDto<?>, Membership>();
		if (principals != null) {
			for (ReferenceDto<?> principal : principals) {
				if (principal != null) {
					result.put(principal, getPrincipalProjectMembership(principal, projectId, direct));
				}
			}
		}
		return result;
	}

	/**
	 * Like {@link #findPrincipalsProjectMemberships(Collection, boolean)}, but only the
	 * memberships in the project, if one is given.
	 */
	@Override
	public Map<ReferenceDto<?>, Map<Integer, Membership>> findPrincipalsProjectMemberships(Collection<? extends ReferenceDto<?>> members, Integer projectId, boolean direct) {
		// Memberships in every project are loaded first, then filtered in memory; principals with
		// no membership in that project are left out of the result.
		Map<ReferenceDto<?>, Map<Integer, Membership>> result = findPrincipalsProjectMemberships(members, direct);
		if (projectId != null && !result.isEmpty()) {
			Map<ReferenceDto<?>, Map<Integer, Membership>> inProject = new HashMap<ReferenceDto<?>, Map<Integer, Membership>>(result.size());
			for (Map.Entry<ReferenceDto<?>, Map<Integer, Membership>> entry : result.entrySet()) {
				Membership membership = entry.getValue().get(projectId);
				if (membership != null) {
					Map<Integer, Membership> projectMembership = new TreeMap<Integer, Membership>();
					projectMembership.put(projectId, membership);
					inProject.put(entry.getKey(), projectMembership);
				}
			}
			result = inProject;
		}
		return result;
	}

	@Override
	public Map<ReferenceDto<?>, Map<Integer, Membership>> findPrincipalsProjectMemberships(
			Collection<? extends ReferenceDto<?>> members, boolean direct) {
		Map<ReferenceDto<?>, Map<Integer, Membership>> result = Collections.emptyMap();
		if (members != null && members.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			Set<Integer> userIds = new HashSet<Integer>(members.size());
			Set<Integer> groupIds = new HashSet<Integer>(members.size());
			for (ReferenceDto<?> member : members) {
				if (member != null && member.getTypeId() != null && member.getId() != null) {
					if (EntityCache.USER_TYPE.equals(member.getTypeId())) {
						userIds.add(member.getId());
					} else if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId())) {
						groupIds.add(member.getId());
					}
				}
			}
			if (userIds.size() > 0) {
				params.put("userIds", new ArrayList<Integer>(userIds));
			}
			if (groupIds.size() > 0) {
				params.put("groupIds", new ArrayList<Integer>(groupIds));
			}
			if (params.size() > 0) {
				params.put("indirect", !direct);
				List<IdentifiableFieldValueDto> found = findList("findPrincipalsProjectMemberships", params);
				if (found != null && found.size() > 0) {
					result = new HashMap<ReferenceDto<?>, Map<Integer, Membership>>(members.size());
					for (IdentifiableFieldValueDto projectRoleMember : found) {
						ReferenceDto<?> member = new ReferenceDto<>(projectRoleMember.getTypeId(), projectRoleMember.getIntValue());

						Membership membership = null;
						Map<Integer, Membership> projectMemberships = result.get(member);
						if (projectMemberships == null) {
							result.put(member, projectMemberships = new TreeMap<Integer, Membership>());
						} else {
							membership = projectMemberships.get(projectRoleMember.getId());
						}
						if (membership == null) {
							projectMemberships.put(projectRoleMember.getId(), membership = new Membership());
						}
						membership.add(projectRoleMember.getFieldId(), projectRoleMember.getOrdinal());
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Integer, Integer>> findPrincipalProjectRoleAssocs(ReferenceDto<?> member, Collection<?> projects, Collection<?> roles) {
		Map<Integer, Map<Integer, Integer>> result = Collections.emptyMap();
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		List<Integer> roleIds = PersistenceUtils.grabIds(roles);

		if (member != null && member.getTypeId() != null && member.getId() != null && (projectIds == null || projectIds.size() > 0) && (roleIds == null || roleIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("memberType", member.getTypeId());
			params.put("memberId", member.getId());
			if (projectIds != null) {
				params.put("projectIds", projectIds);
			}
			if (roleIds != null) {
				params.put("roleIds", roleIds);
			}

			List<IdentifiableFieldValueDto> found = findList("findPrincipalProjectRoleAssocs", params);
			if (found != null && found.size() > 0) {
				result = new TreeMap<Integer, Map<Integer, Integer>>();
				for (IdentifiableFieldValueDto projectRole : found) {
					Map<Integer, Integer> project = result.get(projectRole.getId());
					if (project == null) {
						result.put(projectRole.getId(), project = new TreeMap<Integer, Integer>());
					}
					project.put(projectRole.getTypeId(), projectRole.getFieldId());
				}
			}
		}
		return result;
	}

	@Override
	public Collection<Integer> checkAccessPermissions(UserDto user, Collection<Integer> projectIds) {
		if (user != null && projectIds != null && projectIds.size() > 0) {
			projectIds = getSqlSession().selectList("findProjectIds", getInClause("proj_id", projectIds));
			if (projectIds != null && projectIds.size() > 0) {
				Map<Integer, Membership> projectMemberships = EntityCache.getInstance(user).getUserProjectMemberships(projectIds);
				for (Iterator<Integer> it = projectIds.iterator(); it.hasNext();) {
					Membership membership = projectMemberships.get(it.next());
					if (membership == null || membership.getPermissions() == 0) {
						it.remove();
					}
				}
			}
		}
		return projectIds;
	}

	@Override
	public Set<Integer> findProjectIdsUsingRole(Integer roleId) {
		Set<Integer> result = Collections.emptySet();
		List<Integer> found = roleId != null ? findListById("findProjectIdsUsingRole", roleId) : Collections.EMPTY_LIST;
		if (found != null && found.size() > 0) {
			result = new TreeSet<Integer>(found);
		}
		return result;
	}

	@Override
	public Date findOldestCreatedAt() {
		Date date = null;
		for (ProjectDto project : findAll()) {
			if (project != null && project.getCreatedAt() != null && (date == null || project.getCreatedAt().before(date))) {
				date = project.getCreatedAt();
			}
		}
		return date;
	}

	@Override
	public void createDailyProjectStats(final DailyProjectStatsDto stats) {
		if (stats == null || stats.getProject() == null) {
			return;
		}

		doInTransaction(new TransactionCallback<DailyProjectStatsDto>() {
			@Override
			public DailyProjectStatsDto doInTransaction(TransactionStatus transaction) throws Exception {
				/* Daily stats should be atomic */
				Date date = stats.getDate();
				if (date == null) {
					stats.setDate(date = new Date());
				}

				Map<String, Object> paramaters = new HashMap<String, Object>(4);
				paramaters.put("projectId", stats.getProject().getId());
				paramaters.put("date", DateUtils.truncate(date, Calendar.DATE));
				ProjectDaoImpl.this.delete("deleteDailyProjectStats", paramaters);

				ProjectDaoImpl.this.create("createDailyProjectStats", stats);

				return stats;
			}
		});
	}

	@Override
	public void deleteDailyProjectStats(final Integer projectId, final Date date) {
		if (projectId == null) {
			return;
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("projectId", projectId);
				if (date != null) {
					params.put("date", date);
				}

				ProjectDaoImpl.this.delete("deleteDailyProjectStats", params);

				return null;
			}
		});
	}

	@Override
	public List<ProjectDocumentSummaryDto> findProjectDocumentSummary() {
		ProjectDocumentSummaryDto noProject = new ProjectDocumentSummaryDto();
		noProject.setName("--");

		List<ProjectDocumentSummaryDto> result = findList("findProjectSummary");
		if (result == null || result.isEmpty()) {
			result = PersistenceUtils.createSingleItemList(noProject);
		} else {
			result.add(0, noProject);
		}

		Map<String, Object> param = new HashMap<String, Object>(4);
		param.put("type_file", ArtifactConstants.DOCUMENT_TYPES_TO_COUNT);
		param.put("type_dir", 2);

		List<ProjectDocumentSummaryDto> summaries = findList("findProjectDocumentSummary", param);
		Map<Integer, ProjectDocumentSummaryDto> statistics = PersistenceUtils.createLookupMap(summaries);

		for (ProjectDocumentSummaryDto project : result) {
			ProjectDocumentSummaryDto summary = statistics.get(project.getId());
			if (summary != null) {
				project.setExistingDirs(summary.getExistingDirs());
				project.setDeletedDirs(summary.getDeletedDirs());
				project.setExistingFiles(summary.getExistingFiles());
				project.setDeletedFiles(summary.getDeletedFiles());
			}
		}

		return result;
	}

	@Override
	public void clearCache() {
		SessionCache.reset();
		clearAllCaches();
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ProjectDto> projects) {
		if (projects != null && projects.size() > 0) {
			for (ProjectDto project : projects) {
				setExtendedDescription(project);
			}
			cache.getUserProjectRoles(PersistenceUtils.grabIds(projects));
		}
	}

	@Override
	public ProjectDto checkPermissions(EntityCache cache, ProjectDto project) {
		return (cache == null || cache.getUser() == null ||
				(project != null && (!project.isDeleted() || (
						cache.hasOption(EntityCache.PROJECT_TYPE, Option.IgnoreDeletedFlag) &&
						cache.isUserInRole(project.getId(), "Project Admin"))) &&
				!cache.getUserProjectRoles(project.getId()).isEmpty())) ? project : null;
	}

	@Override
	public ProjectDto createCacheEntry(EntityCache cache, ProjectDto project) {
		if (project != null) {
			project.setCreatedBy(cache.getUser(project.getCreatedBy()));
			project.setLastModifiedBy(cache.getUser(project.getLastModifiedBy()));
			project = new ReadOnlyProjectDto(project);
		}

		return project;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
