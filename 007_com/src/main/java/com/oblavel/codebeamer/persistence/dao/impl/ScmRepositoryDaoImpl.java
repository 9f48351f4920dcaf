/*
 * Stores and looks up SCM repositories as a special kind of tracker artifact, handing generic
 * artifact and tracker work to the injected artifact and tracker DAOs and adding repository rules
 * around those calls. One instance is created statically. Setters inject the project, artifact and
 * tracker DAOs and the path helper, and initDao then registers that instance as an extension of
 * the artifact DAO. Lookups funnel into findById, which maps old repository IDs to current ones
 * and also caches entities under their generic reference IDs. The query methods fill parameter
 * maps for named iBatis statements and resolve the returned IDs through findById with the caller's
 * user, so visibility checks and entity cache entries apply to every result.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.manager.scm.branchpermissions.BranchPermissions;
import com.oblavel.codebeamer.manager.util.ScmRepositoryPredicate;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestStats;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.transaction.TransactionStatus;

/**
 * iBatis implementation of SCM repository access.
 */
public class ScmRepositoryDaoImpl extends AbstractReferableDaoImpl<ScmRepositoryDto> implements ScmRepositoryDao, ArtifactDao.Extension<ScmRepositoryDto> {

	private static final Logger log = Logger.getLogger( ScmRepositoryDaoImpl.class );

	/**
	 * Placeholders that stand in for the installation directory and the managed repository top
	 * directory in stored repository URLs; addAttributes writes them and bind expands them again.
	 */
	private static final String CB_HOME_VAR = "${CB_HOME}";
	private static final String REPO_DIR_VAR = "${REPO_DIR}";

	/**
	 * Eager singleton: getInstance hands it out, and resetOldToNewIds synchronizes on it to clear
	 * its ID map.
	 */
	private static final ScmRepositoryDaoImpl instance = new ScmRepositoryDaoImpl();

	/** List of valid repository types. */
	private static final Map<Integer, TrackerTypeDto> REPOSITORY_TYPES = new HashMap<Integer, TrackerTypeDto>();
	static {
		// Only tracker types that isRepositoryType accepts are kept, keyed by type ID; prepare and
		// the permission lookups treat a type ID as valid only if it is a key here.
		for (TrackerTypeDto type : TrackerTypeDto.TYPES) {
			if (TrackerTypeDto.isRepositoryType(type)) {
				REPOSITORY_TYPES.put(type.getId(), type);
			}
		}
	}

	/** This type is also referenced via these types. */
	public static final Set<Integer> REPOSITORY_TYPE_ALIAS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			EntityCache.ARTIFACT_TYPE, EntityCache.TRACKER_TYPE, EntityCache.REPOSITORY_TYPE)));

	/** Implementation class for cache entries. */
	private final Map<Class<? extends ScmRepositoryDto>, Constructor<? extends ScmRepositoryDto>> cacheEntryConstructorPerType = new HashMap<Class<? extends ScmRepositoryDto>, Constructor<? extends ScmRepositoryDto>>( 4 );

	/**
	 * Returns the static instance, so injected DAOs, registered cache entry constructors and the
	 * old-to-new ID map are shared by every caller.
	 */
	public static ScmRepositoryDao getInstance() {
		return instance;
	}

	/** Prevents instantiation. */
	private ScmRepositoryDaoImpl() {
		// Hands the repository entity type and both the editable and the read-only DTO classes to
		// the referable base DAO.
		super(EntityCache.REPOSITORY_TYPE, ScmRepositoryDto.class, ReadOnlyScmRepositoryDto.class);
	}

	// --- ArtifactDao.Extension iBatis implementation ---------------------------------------

	@Override
	public int getArtifactType() {
		// Fixed artifact type code reported to the artifact DAO for this extension.
		return 20;
	}

	@Override
	public Set<Integer> getTypeAlias(ScmRepositoryDto inst) {
		// Every repository reports the same alias set, whatever inst is; checkPermissions checks
		// the IgnoreDeletedFlag option against this same set.
		return REPOSITORY_TYPE_ALIAS;
	}

	@Override
	public ArtifactDao.Extension<? super ScmRepositoryDto> getSuperExtension() {
		// The tracker DAO is returned as the parent extension, so artifact handling for
		// repositories builds on tracker handling.
		return trackerDao;
	}

	@Override
	public <T extends ScmRepositoryDto> void setReadOnlyType(Class<T> refType, Class<? extends T> cacheEntryClass) throws SecurityException, NoSuchMethodException {
		// Both classes must be non-null or the call does nothing. getConstructor throws
		// NoSuchMethodException when cacheEntryClass has no public constructor that takes refType.
		// The map is keyed by the exact class, and createCacheEntry looks it up with getClass(),
		// so a subclass of refType does not inherit the registration.
		if (refType != null && cacheEntryClass != null) {
			cacheEntryConstructorPerType.put( refType, cacheEntryClass.getConstructor( refType ) );
		}
	}

	/**
	 * Read lazily by getCbHome and getRepositoryDir, so it must be set before the first
	 * addAttributes or bind call that handles a repository URL.
	 */
	private CBPaths cbPaths;

	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}

	// --- iBatis implementation --------------------------------------------

	/** The projects. */
	private ProjectDao projectDao;

	/** The artifact DAO. */
	private ArtifactDaoImpl artifactDao;

	/** Tracker DAO. Used for create/edit operations. */
	private TrackerDaoImpl trackerDao;

	/**
	 * Sets the projectDao.
	 *
	 * @param projectDao the projectDao to set (injected)
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Sets the artifact DAO.
	 *
	 * @param artifactDao the artifact DAO to set
	 */
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * Sets the tracker DAO.
	 *
	 * @param trackerDao the tracker DAO to set
	 */
	public void setTrackerDao(TrackerDaoImpl trackerDao) {
		this.trackerDao = trackerDao;
	}

	@Override
	protected void initDao() throws Exception {
		// The base initialisation runs first. Registration only happens when an artifact DAO was
		// injected; without it this DAO is never registered as an artifact extension.
		super.initDao();

		if (artifactDao != null) {
			// let the artifact DAO know about the repository DAO
			artifactDao.registerExtension( this );
		}
	}

	/**
	 * Each entry maps a repository DTO class name to a cache entry class name. The value class
	 * must be a subclass of the key class and have a public constructor taking the key class. A
	 * failing entry is logged and skipped, and the rest are still registered. A null or empty map
	 * changes nothing.
	 */
	public void setReadOnlyTypes(Map<String, String> types) {
		if (types!=null&&types.size()>0) {
			for (Map.Entry<String, String> i : types.entrySet()) {
				try {
					final Class<? extends ScmRepositoryDto> typeClass = Class.forName(i.getKey()).asSubclass(ScmRepositoryDto.class);
					final Class<? extends ScmRepositoryDto> entryClass = Class.forName(i.getValue()).asSubclass(typeClass);
					cacheEntryConstructorPerType.put(typeClass, entryClass.getConstructor(typeClass));
				} catch (Throwable t) {
					log.error( "Could not find constructor: "+i.getValue()+"("+i.getKey()+")", t);
				}
			}
		}
	}

	/** The repository settings kept in the extended description besides its URL ("repository"): ScmRepositoryDto properties */
	private static final String[] SETTINGS = { "synchronizationMethod", "tag", "sourcePackage", "host", "port", "protocol", "user", "password",
			"commitNeedsRole", "commitOnlyWithTaskId", "incrementalHistoryImport", "publicRead", "votesRequired", "accessUrl", "encoding",
			"pullSources", "pushDestinations" };

	/**
	 * Shared Jackson mapper used by bind to turn each JSON setting into the Java type of the
	 * matching bean property.
	 */
	private static final ObjectMapper SETTINGS_MAPPER = new ObjectMapper();

	@Override
	@Deprecated
	public void addAttributes(ScmRepositoryDto entity, Map<String, Object> attributes) {
		// Turns the entity into the attribute map that is stored, the reverse of bind. Tracker
		// attributes are added first, then the repository URL and every SETTINGS property. Null
		// entity or map is ignored.
		if (entity != null && attributes != null) {
			trackerDao.addAttributes(entity, attributes);

			String repository = StringUtils.trimToNull(entity.getRepositoryURL());
			if (repository != null) {
				// Backslashes become slashes before matching, because getRepositoryDir and
				// getCbHome are normalised the same way. The repository directory is replaced
				// before the installation directory: if it lay under the installation directory,
				// say /opt/x and /opt/x/repos, then /opt/x/repos/a becomes ${REPO_DIR}/a, whereas
				// replacing /opt/x first would give ${CB_HOME}/repos/a and the repository prefix
				// would no longer match.
				repository = StringUtils.replace( repository, "\\", "/" );
				// replace the top level path to repositories with variable
				repository = StringUtils.replaceOnce( repository, getRepositoryDir(), REPO_DIR_VAR );
				// replace the installation directory with variable
				repository = StringUtils.replaceOnce( repository, getCbHome(), CB_HOME_VAR );
				attributes.put( "repository", repository );
			} else {
				// A blank or missing URL removes the key, so a value left over in the map does not
				// survive.
				attributes.remove( "repository" );
			}

			// the repository's other settings, by their property names
			BeanWrapper settings = PropertyAccessorFactory.forBeanPropertyAccess(entity);
			// Each setting is read through its bean property. A null value removes the key rather
			// than storing null, so the map only holds settings that are set.
			for (String name : SETTINGS) {
				Object value = settings.getPropertyValue(name);
				if (value != null) {
					attributes.put( name, value );
				} else {
					attributes.remove( name );
				}
			}
		}
	}

	@Override
	@Deprecated
	public void bind(ScmRepositoryDto entity, ObjectNode node) {
		if (entity != null && node != null) {
			// Tracker fields are bound first. Each repository key is then removed from the node as
			// it is handled.
			trackerDao.bind(entity, node);

			JsonNode repository = node.remove( "repository" );
			if (repository != null && repository.isTextual()) {
				// A blank URL becomes null, and StringUtils.replaceOnce passes null through, so
				// the entity ends up with a null URL. Otherwise the placeholders are expanded:
				// ${CB_HOME}/x becomes <install dir>/x. The two placeholders are distinct, so the
				// order of the two replacements does not change the result.
				String value = StringUtils.trimToNull( repository.asText() );

				value = StringUtils.replaceOnce( value, CB_HOME_VAR, getCbHome() );
				// replace the top level path to repositories
				value = StringUtils.replaceOnce( value, REPO_DIR_VAR, getRepositoryDir() );

				entity.setRepositoryURL( value );
			}
			BeanWrapper settings = PropertyAccessorFactory.forBeanPropertyAccess(entity);
			for (String name : SETTINGS) {
				JsonNode value = node.remove( name );
				// JSON null or an absent key leaves the property at its current value. A value
				// that cannot be converted to the property type, or cannot be set, is logged and
				// skipped, and the remaining settings are still bound.
				if (value != null && !value.isNull()) {
					try {
						settings.setPropertyValue(name, SETTINGS_MAPPER.treeToValue(value, settings.getPropertyType(name)));
					} catch (Exception ex) {
						log.warn("Repository " + entity.getId() + ": invalid setting " + name + "=" + value, ex);
					}
				}
			}
			// a loaded repository is manageable as prepare() marks it when stored
			entity.setManagedFlags();
		}
	}

	@Override
	@Deprecated
	public void prepare(ScmRepositoryDto entity, BinaryStreamDto stream, boolean update) {
		// Validation and defaults run before storing, after the tracker's own preparation. The
		// entity type is forced to the repository type. New repositories get no workflow and no
		// generic reference. An issue type that is not a repository type is rejected with
		// IllegalArgumentException.
		trackerDao.prepare(entity, stream, update);

		entity.setTypeId( ScmRepositoryDto.REPOSITORY_TYPE_ID );

		if (!update) {
			entity.setUsingWorkflow( false );
			entity.setGenericReferenceId(null);
		}

		if (REPOSITORY_TYPES.get( entity.getIssueTypeId() ) == null) {
			throw new IllegalArgumentException( "Illegal repository type" );
		}
		if (StringUtils.isBlank( entity.getKeyName() )) {
			// A blank key name defaults to the upper-cased type name, so a type named abc gives
			// the key ABC.
			entity.setKeyName( entity.getType().getName().toUpperCase() );
		}

		// Ensure that name is unique within type
		ScmRepositoryDto matching = findByTypeAndName( null, entity.getType().getName(), entity.getName() );
		// The match is compared with IdentifiableDto.equals, so when an existing repository is
		// saved under its own name it finds itself and passes. Only a different repository with
		// the same type and name is rejected.
		if (matching != null && !IdentifiableDto.equals(entity, matching)) {
			throw new IllegalArgumentException( "There already exists a '" + entity.getType().getName() + "/" + entity.getName() + "' repository" );
		}

		// Local managed repositories are stored without user or password. The managed flags are
		// then recomputed from the prepared state.
		if (entity.isLocalManagedRepository()) {
			// local managed repositories keep no user credentials
			entity.setUser( null );
			entity.setPassword( null );
		}
		entity.setManagedFlags();
	}

	@Override
	public void create(ScmRepositoryDto entity) {
		// The type is forced before the artifact DAO stores the entity. The permission group is
		// built from entity.getId(), so the artifact must be created first.
		entity.setTypeId( ScmRepositoryDto.REPOSITORY_TYPE_ID );

		artifactDao.create( entity, null );

		// the repository's permission group (ScmRepositoryManager keeps the roles' repository permissions there); a top
		// level repository starts with the default permissions of the project's roles, a fork gets its parent's
		GroupDto group = new GroupDto(null, EntityCache.REPOSITORY_TYPE, entity.getId(), entity.getProject().getId());
		group.setName("Repository");
		GroupDaoImpl.getInstance().create(group);
		// Only top-level repositories (no parent repository ID) get the project roles' default
		// permissions here. A fork's group is created with no role permissions at this point.
		if (entity.getParentRepositoryId() == null) {
			GroupRolePermissionDaoImpl.getInstance().assignDefaultPermissions(group, RoleDaoImpl.getInstance().findByProjectId(entity.getProject().getId()), null);
		}
	}

	@Override
	@Deprecated
	public void create(TransactionStatus status, ScmRepositoryDto entity, BinaryStreamDto stream) throws Exception {
		trackerDao.create(status, entity, stream);

		// The default mask encodes every ScmRepositoryPermission value and is cast to int. Without
		// a template the tracker DAO assigns these defaults. With a template the template's access
		// permissions are copied, and the owner permissions are then set from the same full mask.
		int defaultPermissions = (int)EnumSetHandler.encode( EnumSet.allOf(ScmRepositoryPermission.class) );
		if (entity.getTemplateId() == null) {
			// set default permissions for new repositories
			trackerDao.setDefaultPermissions( entity, this, defaultPermissions, null, null );
		} else {
			// copy access permissions from the template repository
			artifactDao.copyAccessPermissions( entity.getTemplateId(), entity );
			// fill project admin roles
			artifactDao.setOwnerPermissions( entity, defaultPermissions );
		}
	}

	@Override
	@Deprecated
	public void copy(TransactionStatus status, VersionReferenceDto<? extends ScmRepositoryDto> original, ScmRepositoryDto copy) throws Exception {
		// Copying is left entirely to the tracker DAO, with no repository-specific steps.
		trackerDao.copy(status, original, copy);
	}

	@Override
	@Deprecated
	public void needsNewRevision(ScmRepositoryDto original, ScmRepositoryDto changes, List<String> attributes) {
		// Decides which attributes changed and enforces the edit rules. The repository type can
		// never change. A template ID that resolves to no repository is rejected. A template of a
		// different type is rejected. A null template ID passes.
		if (IdentifiableDto.compareInteger( original.getIssueTypeId(), changes.getIssueTypeId() ) != 0) {
			throw new IllegalArgumentException( "The type of a repository cannot be changed" );
		}

		ScmRepositoryDto template = findById( changes.getTemplateId() );
		if (template != null) {
			if (IdentifiableDto.compareInteger( changes.getIssueTypeId(), template.getIssueTypeId() ) != 0) {
				throw new IllegalArgumentException( "The type of the template repository is incompatible with the repository type" );
			}
		} else {
			if (changes.getTemplateId() != null) {
				throw new IllegalArgumentException( "Invalid template repository: " + changes.getTemplateId() );
			}
		}

		// The name check only runs when the name changes. Since the name differs from the stored
		// one, any repository found with the new name under this type is a conflict.
		if (!StringUtils.equals( original.getName(), changes.getName() )) {
			// Ensure that name is unique within type
			ScmRepositoryDto matching = findByTypeAndName( null, changes.getType().getName(), changes.getName() );
			if (matching != null) {
				throw new IllegalArgumentException( "There already exists a '" + changes.getType().getName() + "/" + changes.getName() + "' repository" );
			}
		}

		// Tracker change detection fills attributes first. The repository-specific adjustments
		// then edit that list, so the order cannot be swapped.
		trackerDao.needsNewRevision(original, changes, attributes);
		// repository does not support workflow
		attributes.remove( "status" );

		// special treatment for public read flag
		if (original.isPublicRead() != changes.isPublicRead()) {
			// A change of publicRead is reported as a separate "public-read" attribute.
			attributes.add( "public-read" );
		}
	}

	@Override
	public void update(ScmRepositoryDto entity) {
		// The repository type is forced on every update, as in create, before the artifact DAO
		// writes it.
		entity.setTypeId( ScmRepositoryDto.REPOSITORY_TYPE_ID );

		artifactDao.update(entity);
	}

	@Override
	@Deprecated
	public void update(TransactionStatus status, ScmRepositoryDto original, ScmRepositoryDto entity, BinaryStreamDto stream) throws Exception {
		trackerDao.update(status, original, entity, stream);
	}

	@Override
	@Deprecated
	public void remove(TransactionStatus status, Collection<Integer> parameters) throws Exception {
		// The tracker removal runs first. Cleanup then only covers IDs that validateRepositoryIds
		// confirms are repositories; a null or empty result skips all cleanup.
		trackerDao.remove( status, parameters );

		// Retrieve IDs for valid repositories
		@SuppressWarnings("unchecked")
		List<Integer> repositories = getSqlSession().selectList( "validateRepositoryIds", getInClause( "id", parameters ) );
		if (repositories != null && repositories.size() > 0) {
			// Artifacts that reference these repositories are appended to the same ID list.
			// Navigation history and cache entries are then cleared for those alias IDs as well.
			List<Integer> trackers = getSqlSession().selectList( "selectArtifactReferenceIds", getInClause( "id", repositories ) );
			// add the referenced IDs
			repositories.addAll( trackers );

			// delete navigation history
			batch( status, 3, repositories.size(), "deleteRepositoryNavigationHistory", repositories );

			Cache cache = getCache();
			if (cache != null) {
				// A typed null local makes getCacheKey resolve to its UserDto overload, the same
				// key that removeFromCache builds with its (UserDto)null cast.
				UserDto unknown = null;
				for (Integer id : repositories) {
					cache.removeObject( getCacheKey( unknown, id ) );
				}
			}

			SessionCache sessionCache = SessionCache.getInstance();
			if (sessionCache != null) {
				sessionCache.remove( EntityCache.REPOSITORY_TYPE, repositories );
			}
		}
	}

	/**
	 * Restoring reuses remove completely, so navigation history is deleted and caches are evicted
	 * on restore as well.
	 */
	@Override
	@Deprecated
	public void restore(TransactionStatus status, Collection<Integer> parameters) throws Exception {
		// just call "remove" to reset the deleted flag
		remove( status, parameters );
	}

	@Override
	public void delete(UserDto user, Integer repositoryId) {
		// Delegates to the artifact DAO to implement generic delete.
		artifactDao.delete( user, repositoryId );
	}

	@Override
	public void delete(UserDto user, Collection<?> repositories) {
		// Delegates to the artifact DAO to implement generic delete.
		artifactDao.delete( user, repositories );
	}

	@Override
	@Deprecated
	public void delete(TransactionStatus status, Collection<Integer> parameters) throws Exception {
		// Retrieve IDs for valid repositories
		@SuppressWarnings("unchecked")
		List<Integer> repositories = getSqlSession().selectList( "validateRepositoryIds", getInClause( "id", parameters ) );
		if (repositories != null && repositories.size() > 0) {
			// delete navigation history
			batch( status, 3, repositories.size(), "deleteRepositoryNavigationHistory", repositories );

			// delete all reference filter settings
			batch( status, 3, repositories.size(), "deleteRepositoryReferenceFilters", repositories );

			// delete all associations from other artifacts to this repository
			batch( status, 3, repositories.size(), "deleteAssociationsToRepository", repositories );
			// delete all associations from this repository to other artifacts
			batch( status, 3, repositories.size(), "deleteRepositoryAssociations", repositories );

			// delete all references to this repository
			batch( status, 3, repositories.size(), "deleteReferencesToRepository", repositories );
			// delete all references from this repository to any other object
			batch( status, 3, repositories.size(), "deleteRepositoryReferences", repositories );

			// delete labels
			batch( status, 3, repositories.size(), "deleteRepositoryLabels", repositories );

			// delete subscriptions
			batch( status, 3, repositories.size(), "deleteRepositorySubscriptions", repositories );

			batch( status, 3, repositories.size(), "deleteRepositorySubmodules", repositories );

			batch( status, 3, repositories.size(), "deleteScmSubmodules", repositories );

			clearCachesUponExecution( "deleteRepository" );

			SessionCache sessionCache = SessionCache.getInstance();
			if (sessionCache != null) {
				// Session cache entries are dropped under this DAO's entity type ID for the
				// validated IDs.
				sessionCache.remove( getEntityTypeId(), repositories );
			}
		}

		// get rid of attributes, custom fields, permissions, etc.
		trackerDao.delete( status, parameters );
	}

	@Override
	public void removeFromCache(Integer elementId) {
		// The cached entity is found first so that its generic reference ID is known. findById and
		// add store the same object under both its own ID and that ID, so both keys are evicted
		// from the iBatis and session caches. The tracker DAO's eviction runs in every case, even
		// when elementId is null or nothing was cached.
		Cache cache = getCache();
		if (elementId != null && cache != null) {
			ScmRepositoryDto match = getFromIbatisCache( cache, null, elementId );
			if (match != null) {
				cache.removeObject( getCacheKey( (UserDto)null, match.getId() ) );
				if (match.getGenericReferenceId()!=null) {
					cache.removeObject( getCacheKey( (UserDto)null, match.getGenericReferenceId()) );
				}
				SessionCache sessionCache = SessionCache.getInstance();
				if (sessionCache != null) {
					sessionCache.remove( EntityCache.REPOSITORY_TYPE, match.getId() );
					if (match.getGenericReferenceId()!=null) {
						sessionCache.remove( EntityCache.REPOSITORY_TYPE, match.getGenericReferenceId() );
					}
				}
			}
		}
		trackerDao.removeFromCache(elementId);
	}

	// --------------------------------------------------- Access Permissions ---------------------------------------------------

	@Override
	public int getDefaultPermissions(ScmRepositoryDto object, RoleDto role,
			int projectPermissions, String permissions) {
		// Builds a role's default permission mask. Without project scm_view the defaults are
		// empty. With it, everything is granted and then reduced. A role not named "Developer"
		// loses fork, remote branch creation and own-changeset update, and on manageable
		// repositories also push and clone. Without scm_admin, the changeset editing, subscription
		// and admin permissions are removed. For example, a role named Tester with scm_view only,
		// on a manageable repository, keeps the browse and view permissions that are not removed
		// by either step. role must not be null, because its name is always read.
		EnumSet<ScmRepositoryPermission> resultAccess = EnumSet.noneOf( ScmRepositoryPermission.class );
		if (ProjectPermission.scm_view.check( projectPermissions )) {
			// Scm view permission there, check other privileges
			resultAccess = EnumSet.allOf( ScmRepositoryPermission.class );
			if (!"Developer".equals( role.getName() )) {
				// Remove fork, remote branch and own changeset permissions, when not developer
				resultAccess.removeAll( Arrays.asList( ScmRepositoryPermission.scm_repository_fork, ScmRepositoryPermission.scm_repository_create_remote_branch, ScmRepositoryPermission.scm_repository_update_changeset_own ) );
				if (object.isPossibleToManage()) {
					// remove the write permission
					resultAccess.remove( ScmRepositoryPermission.scm_repository_push );
					// remove the clone permission for manageable repositories
					resultAccess.remove( ScmRepositoryPermission.scm_repository_clone );
				}
			}
			if (!ProjectPermission.scm_admin.check( projectPermissions )) {
				// Remove all non-view permissions, when not scm_admin
				resultAccess.removeAll( Arrays.asList( ScmRepositoryPermission.scm_repository_update_changeset,
													ScmRepositoryPermission.scm_repository_mass_edit_changeset,
													ScmRepositoryPermission.scm_repository_changeset_attachment_edit,
													ScmRepositoryPermission.scm_repository_close_changeset,
													ScmRepositoryPermission.scm_repository_delete_changeset,
													ScmRepositoryPermission.scm_repository_changeset_subscribe_others,
													ScmRepositoryPermission.scm_repository_subscribe_others,
													ScmRepositoryPermission.scm_repository_subscribers_view,
													ScmRepositoryPermission.scm_repository_admin ) );
			}
		}

		// The per-role permission string is applied after the defaults, so it can add or remove
		// individual permissions. It runs before the project admin grant, so it cannot take away
		// permissions added below.
		resultAccess = EnumSetHandler.applyChanges( ScmRepositoryPermission.class, resultAccess, permissions );

		int accessMask = (int)EnumSetHandler.encode( resultAccess );

		// Project admins, by role name or by the project_admin bit, get the project admin
		// permissions OR'ed in even when scm_view is absent. checkPermissions then resolves
		// dependencies between the bits of the final mask.
		if ("Project Admin".equals( role.getName() ) || ProjectPermission.project_admin.check( projectPermissions )) {
			// let the project admins access everything by default
			accessMask |= getProjectAdminPermissions();
		}

		return checkPermissions( accessMask );
	}

	@Override
	public int getProjectAdminPermissions() {
		// Mask that the project admin role receives; getDefaultPermissions ORs it in for project
		// admins.
		return ScmRepositoryPermission.getProjectAdminAccess();
	}

	@Override
	public int checkPermissions(int accessLevel) {
		// Adjusts the mask so the dependencies between repository permissions hold, as defined by
		// ScmRepositoryPermission.checkDependencies.
		return ScmRepositoryPermission.checkDependencies( accessLevel );
	}

	@Override
	public Set<? extends EntityPermission<ScmRepositoryDto>> decode(int accessLevel) {
		// Turns an int mask back into the set of ScmRepositoryPermission values it encodes.
		return EnumSetHandler.decode( ScmRepositoryPermission.class, accessLevel );
	}

	@Override
	public ScmRepositoryPermission decode(String name) {
		// Enum valueOf, so an unknown name throws IllegalArgumentException; findRepositoryIds
		// relies on that exception to try the token as a repository type instead.
		return ScmRepositoryPermission.valueOf(name);
	}

	@Override
	@Deprecated
	public List<AccessPermissionDto> prepareAccessPermissions(Integer objectId, List<AccessPermissionDto> permissions, Set<Integer> groupIdsToIgnore) {
		// An ID that resolves to no repository returns the given list unchanged. Otherwise the
		// tracker DAO prepares the list using this DAO's permission rules.
		List<AccessPermissionDto> result = permissions;

		ScmRepositoryDto repository = findById( objectId );
		if (repository != null) {
			result = trackerDao.prepareAccessPermissions( repository, this, permissions, groupIdsToIgnore );
		}

		return result;
	}

	@Override
	@Deprecated
	public void getAccessPermissions(Set<Integer> objectIds, Map<Integer,Map<Integer,List<AccessPermissionDto>>> result) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 *
	 * <br><br><b>Specialization:</b> The method inserts any missing and "read-only" repositories too.
	 */
	@Override
	public void add(ScmRepositoryDto entity, Map<Integer, ? super ScmRepositoryDto> results) {
		// Null entity, entity ID or map is ignored. The same object is also stored under its
		// generic reference ID, so lookups by either ID find it.
		if (entity != null && entity.getId() != null && results != null) {
			results.put( entity.getId(), entity );

			if (entity.getGenericReferenceId()!=null) {
				// populate repo lookup map with "read-only" repositories
				results.put( entity.getGenericReferenceId(), entity );
			}
		}
	}

	/**
	 * Lazily loaded map from old repository IDs to current ones. It is volatile so that the
	 * double-checked locking in getOldToNewIds publishes a fully built map to other threads. Null
	 * means not loaded yet.
	 */
	private volatile Map<Integer, Integer> oldToNewIds = null;

	/**
	 * Synchronizes on the singleton, the same monitor getOldToNewIds locks when called on it. The
	 * next lookup then reloads the map from the database.
	 */
	public static void resetOldToNewIds(){
		synchronized(instance){
			instance.oldToNewIds=null;
		}
	}

	public Map<Integer, Integer> getOldToNewIds() {
		if (oldToNewIds==null) {
			synchronized(this) {
				if (oldToNewIds==null) {
					// Each ReferenceDto row supplies the old ID in its typeId and the current ID
					// in its id. If an old ID repeats, the last row wins. An empty result is
					// cached as an empty map, so the query is not repeated until resetOldToNewIds.
					final List<ReferenceDto<?>> found = findList("findRepositoryReferenceIds");
					if (found!=null&&found.size()>0) {
						final Map<Integer, Integer> loaded = new HashMap<Integer, Integer>(found.size());
						for (ReferenceDto<?> i : found) {
							loaded.put(i.getTypeId(), i.getId());
						}
						oldToNewIds=Collections.unmodifiableMap(loaded);
					} else {
						oldToNewIds=Collections.emptyMap();
					}
				}
			}
		}
		return oldToNewIds;
	}

	public Integer getIdByOldId(final Integer oldId) {
		// Null in gives null out. An ID without a mapping also gives null, and callers then fall
		// back to the ID they were given.
		return oldId==null?null:getOldToNewIds().get(oldId);
	}

	/** {@inheritDoc} */
	@Override
	public ScmRepositoryDto findById(UserDto user, Integer repositoryId) {
		// The requested ID is translated first, so an old ID loads the repository stored under its
		// current ID. A loaded repository with a generic reference ID is also cached under that
		// ID. When an old ID finds nothing, found is null in that branch, so the old ID is cached
		// with a null value.
		final Integer newId = getIdByOldId(repositoryId);
		final ScmRepositoryDto found = super.findById(user, newId==null?repositoryId:newId);
		if (found==null) {
			if (newId!=null) {
				// repository is fork
				EntityCache.getInstance(user).<ScmRepositoryDto>getCachedReferences(EntityCache.REPOSITORY_TYPE, true).put(repositoryId, found);
			}
		} else {
			if (found.getGenericReferenceId()!=null) {
				// repository is no fork, but has fork
				EntityCache.getInstance(user).<ScmRepositoryDto>getCachedReferences(EntityCache.REPOSITORY_TYPE, true).put(found.getGenericReferenceId(), found);
			}
		}
		return found;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("null")
	@Override
	public List<ScmRepositoryDto> findById(UserDto user, Collection<?> repositoryIds) {
		// Old IDs are swapped for current ones before one bulk load. Example: requesting {5, 7}
		// with the mapping 5 to 12 gives newIds {12 to 5} and loads {7, 12}. If 12 loads, its
		// entry leaves newIds; any old IDs still left are cached as null. newIds is keyed by
		// current ID, so if two requested old IDs map to the same current ID only one is kept. A
		// null result from the base lookup is returned as is.
		List<ScmRepositoryDto> found = Collections.<ScmRepositoryDto>emptyList();
		final Set<Integer> repositoryIdSet = PersistenceUtils.grabIdSet(repositoryIds);
		if (repositoryIdSet!=null&&repositoryIdSet.size()>0) {
			final Map<Integer, Integer> newIds = new HashMap<>(repositoryIdSet.size());
			for (Integer oldId : repositoryIdSet) {
				final Integer newId = getIdByOldId(oldId);
				if (newId!=null) {
					newIds.put(newId, oldId);
				}
			}
			repositoryIdSet.removeAll(newIds.values());
			repositoryIdSet.addAll(newIds.keySet());

			// Every repository with a generic reference ID is also cached under that ID, matching
			// the single-ID findById.
			if ((found = super.findById(user, repositoryIdSet)) != null && found.size() > 0) {
				final Map<Integer, NamedDto> cached = EntityCache.getInstance( user ).<NamedDto>getCachedReferences( EntityCache.REPOSITORY_TYPE, true );

				for (ScmRepositoryDto repository : found) {
					if (repository!=null) {
						newIds.remove(repository.getId());
						if (repository.getGenericReferenceId()!=null) {
							// repository has fork
							cached.put(repository.getGenericReferenceId(), repository);
						}
					}
				}
			}

			if (newIds.size()>0) {
				// validate old ids
				final Map<Integer, NamedDto> cached = EntityCache.getInstance( user ).<NamedDto>getCachedReferences( EntityCache.REPOSITORY_TYPE, true );
				for (Integer oldId : newIds.values()) {
					cached.put(oldId, null);
				}
			}

		}

		return found;
	}

	@Override
	public List<ScmRepositoryDto> findAll(UserDto user) {
		List<ScmRepositoryDto> repositories = Collections.<ScmRepositoryDto> emptyList();
		// With a user, only repositories in projects where that user has scm_view are returned,
		// after findById's checks. Without a user ID, every non-deleted repository is queried
		// directly, and the list returned by the entity cache's put is used.
		if (user!=null&&user.getId()!=null) {
			final Set<Integer> projectIds = projectDao.findProjectsWhereUserHasPermissions( user.getId(), ProjectPermission.scm_view ).keySet(); // user projects
			repositories = findByProjects(user, projectIds);
		} else {
			Map<String, Object> parameters = new HashMap<String, Object>( 2 );
			parameters.put( "deleted", 0 );
			repositories = findList( "findRepositories", parameters );

			if (repositories != null && repositories.size() > 0) {
				repositories = EntityCache.getInstance(user).put( EntityCache.REPOSITORY_TYPE, repositories );
			}
		}
		return repositories;
	}

	@Override
	public List<ScmRepositoryDto> findAllWithScmType(UserDto user, String scmType) {
		List<ScmRepositoryDto> repositories = Collections.emptyList();

		// A name that valueOf does not resolve to a repository type gives an empty list without
		// querying.
		TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
		if (repositoryType != null && TrackerTypeDto.isRepositoryType( repositoryType )) {
			Map<String, Object> parameters = new HashMap<String, Object>( 2 );
			parameters.put( "typeId", repositoryType.getId() );
			parameters.put( "deleted", 0 );
			repositories = findList( "findRepositories", parameters );

			if (repositories != null && repositories.size() > 0) {
				repositories = EntityCache.getInstance(user).put( EntityCache.REPOSITORY_TYPE, repositories );
			}
		}
		return repositories;
	}

	@Override
	public int getManagedCount(String scmType, boolean onlyLocally) {
		// Counts non-deleted managed repositories, optionally only local ones. A blank scmType
		// counts every type. A non-blank name that is not a repository type returns 0 without
		// querying. A null count from the query becomes 0.
		final Map<String, Object> parameters = new HashMap<String, Object>( 4 );
		parameters.put( "deleted", 0 );
		parameters.put( "onlyManaged", Boolean.TRUE );
		parameters.put( "onlyLocally", onlyLocally );
		if (StringUtils.isNotBlank( scmType )) {
			final TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
			if (repositoryType != null && TrackerTypeDto.isRepositoryType(repositoryType)) {
				parameters.put( "typeId", repositoryType.getId() );
			} else {
				return 0;
			}
		}
		final Integer result = (Integer)findObject( "countRepositories", parameters );
		return result!=null?result.intValue():0;
	}

	@Override
	public List<ScmRepositoryDto> findAllManaged(UserDto user, String scmType, boolean onlyLocally) {
		// Same filtering as getManagedCount, but loads the repositories and passes them through
		// the user's entity cache. An invalid type gives an empty list.
		final Map<String, Object> parameters = new HashMap<String, Object>( 4 );
		parameters.put( "deleted", 0 );
		parameters.put( "onlyManaged", Boolean.TRUE );
		parameters.put( "onlyLocally", onlyLocally );
		if (StringUtils.isNotBlank( scmType )) {
			final TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
			if (repositoryType != null && TrackerTypeDto.isRepositoryType( repositoryType )) {
				parameters.put( "typeId", repositoryType.getId() );
			} else {
				return Collections.emptyList();
			}
		}
		List<ScmRepositoryDto> result = findList( "findRepositories", parameters );
		if (result != null && result.size() > 0) {
			result = EntityCache.getInstance( user ).put( EntityCache.REPOSITORY_TYPE, result );
		}
		return result;
	}

	@Override
	public List<ScmRepositoryDto> findByParent(UserDto user, Integer parentId) {
		List<ScmRepositoryDto> repositories = Collections.emptyList();

		// Retrieve all repositories of the parent repository, where the user has permission to view
		if (parentId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>( 2 );
			parameters.put( "parentId", parentId );
			parameters.put( "deleted", 0 );

			repositories = findById(user, findList( "findRepositoryIds", parameters ));
		}

		return repositories;
	}

	@Override
	public List<String> findRepositoryTypesInProject(Integer projectId) {
		List<String> availableTypes = Collections.emptyList();

		// Retrieve SCM type IDs of a project
		if (projectId != null) {
			// Each type ID found in the project is turned into a type name. IDs that do not
			// resolve to a repository type are skipped. A null project or no rows gives an empty
			// list.
			List<Integer> projectRepositoryTypeIds = findListById( "findRepositoryTypesInProject", projectId );
			if (projectRepositoryTypeIds != null && projectRepositoryTypeIds.size() > 0) {
				availableTypes = new ArrayList<String>( projectRepositoryTypeIds.size() );
				for (Integer typeId : projectRepositoryTypeIds) {
					TrackerTypeDto type = TrackerTypeDto.getInstance( typeId );
					if (type != null && TrackerTypeDto.isRepositoryType( type )) {
						availableTypes.add(  type.getName() );
					}
				}
			}
		}

		return availableTypes;
	}

	@Override
	public List<ScmRepositoryDto> findByProject(UserDto user, Integer projectId) {
		List<ScmRepositoryDto> repositories = Collections.emptyList();

		// Retrieve all the repositories of a project
		if (projectId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "projectId", projectId );
			parameters.put( "deleted", 0 );

			repositories = findById(user, findList( "findRepositoryIds", parameters ));
		}

		return repositories;
	}

	@Override
	public List<ScmRepositoryDto> findByProjectAndParent(UserDto user, Integer projectId, Integer parentId) {
		List<ScmRepositoryDto> repositories = Collections.emptyList();

		// Retrieve all repositories of a project and parent repository
		if (projectId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "projectId", projectId );
			parameters.put( "deleted", 0 );
			// A null parent asks for top-level repositories of the project only, not all
			// repositories of the project.
			if (parentId != null) {
				parameters.put( "parentId", parentId );
			} else {
				parameters.put( "onlyTopLevel", Boolean.TRUE );
			}

			repositories = findById(user, findList( "findRepositoryIds", parameters ));
		}

		return repositories;
	}


	@Override
	public List<ScmRepositoryDto> findByProjects(UserDto user, Collection<?> projects) {
		List<ScmRepositoryDto> result = Collections.emptyList();

		// Retrieve all repositories in multiple projects
		final List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		if (projectIds != null && projectIds.size() > 0) {
			final Map<String, Object> parameters = new HashMap<String, Object>( 2 );
			parameters.put( "projectIds", projectIds );
			parameters.put( "deleted", 0 );

			result = findById(user, findList( "findRepositoryIds", parameters ));
		}

		return result;
	}

	@Override
	public List<ScmRepositoryDto> findByProjectAndType(UserDto user, Integer projectId, String scmType) {
		List<ScmRepositoryDto> repositories = Collections.emptyList();

		// A null type gives an empty list, a blank type applies no type filter, and a non-blank
		// name that is not a repository type gives an empty list without querying.
		if (projectId != null && scmType != null) {
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "projectId", projectId );
			parameters.put( "deleted", 0 );
			if (StringUtils.isNotBlank( scmType )) {
				final TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
				if (repositoryType == null || !TrackerTypeDto.isRepositoryType( repositoryType )) {
					return Collections.emptyList();
				}
				parameters.put( "typeId", repositoryType.getId() );
			}

			repositories = findById(user, findList( "findRepositoryIds", parameters ));
		}

		return repositories;
	}

	@Override
	public List<ScmRepositoryDto> findManagedByProjectAndType(UserDto user, Integer projectId, String scmType, boolean onlyLocally) {
		List<ScmRepositoryDto> repositories = Collections.emptyList();

		// Same type handling as findByProjectAndType, restricted to managed and optionally local
		// repositories.
		if (projectId != null && scmType != null) {
			Map<String, Object> parameters = new HashMap<String, Object>( 8 );
			parameters.put( "projectId", projectId );
			parameters.put( "deleted", 0 );
			parameters.put( "onlyManaged", Boolean.TRUE );
			parameters.put( "onlyLocally", onlyLocally );
			if (StringUtils.isNotBlank( scmType )) {
				final TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
				if (repositoryType == null || !TrackerTypeDto.isRepositoryType( repositoryType )) {
					return Collections.emptyList();
				}
				parameters.put( "typeId", repositoryType.getId() );
			}

			repositories = findById(user, findList( "findRepositoryIds", parameters ));
		}

		return repositories;
	}

	@Override
	public Set<Integer> findRepositoryIdsWhereUserHasPermission(UserDto user, Integer projectId, Collection<Integer> typeIds, EnumSet<ScmRepositoryPermission> permission) {
		Set<Integer> foundIds = Collections.emptySet();

		// Returns empty for a missing user or user ID, an empty but non-null type list, or a null
		// or empty permission set. A null type list means all repository types. A given list is
		// narrowed in place to repository types, so the caller's collection is changed. The
		// permission set is encoded into one mask for the tracker access lookup.
		if (user==null||user.getId()==null||typeIds!=null&&typeIds.size()==0||permission==null||permission.size()==0) {
			return foundIds;
		}

		if (typeIds==null) {
			typeIds = REPOSITORY_TYPES.keySet();
		} else {
			// only include valid types in the list
			typeIds.retainAll(REPOSITORY_TYPES.keySet());
		}

		foundIds = trackerDao.findTrackerIdsWhereUserHasAccess( user, projectId, typeIds, Boolean.TRUE, null, (int)EnumSetHandler.encode( permission ) );

		return foundIds;
	}

	@Override
	public Set<Integer> findRepositoryIdsWhereUserHasPermission(UserDto user, Integer projectId, Collection<Integer> trackerTypeIds, ScmRepositoryPermission ... permission) {
		Set<Integer> foundIds = Collections.emptySet();

		// Null entries in the varargs are dropped. If every entry is null the set is empty, and
		// the EnumSet overload returns an empty result.
		if (user==null||user.getId()==null||permission==null||permission.length==0) {
			return foundIds;
		}

		// grab the permissions
		final EnumSet<ScmRepositoryPermission> scmPermissions = EnumSet.noneOf( ScmRepositoryPermission.class );
		for (ScmRepositoryPermission i : permission) {
			if (i!=null) {
				scmPermissions.add(i);
			}
		}
		// find the repositories with the specified access permissions
		foundIds = findRepositoryIdsWhereUserHasPermission(user, projectId, trackerTypeIds, scmPermissions);

		return foundIds;
	}

	@Override
	public List<ScmRepositoryDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern) {
		// Only filters whose type ID equals this DAO's entity type and that carry a reference ID
		// are used. A repository reference adds its ID directly. A project reference adds the
		// project's repositories selected by the filter name as a qualifier. The TreeSet drops
		// duplicate IDs, and findById then applies the user's visibility.
		List<ScmRepositoryDto> repositories = Collections.emptyList();
		// evaluate the reference filter settings
		if (filters!=null&&filters.size()>0) {
			// this is the final list of repositories to access
			final Set<Integer> repositoryIds = new TreeSet<Integer>();

			for (ReferenceFilterDto i : filters) {
				if (i!=null&&getEntityTypeId().equals(i.getTypeId())&&i.getReference()!=null&&i.getReference().getId()!=null ) {
					// filter module (project or repository) is set, iterate over the matching repository IDs for this module reference
					if (EntityCache.REPOSITORY_TYPE.equals(i.getReference().getTypeId())) {
						// simple repository filter
						repositoryIds.add(i.getReference().getId());
					} else if (EntityCache.PROJECT_TYPE.equals(i.getReference().getTypeId())) {
						// find the project repositories matching the qualifier of this entry
						final Collection<Integer> foundIds = findRepositoryIds(user, i.getReference().getId(), i.getName());
						if (foundIds!=null&&foundIds.size()>0) {
							repositoryIds.addAll(foundIds);
						}
					}
				}
			}

			repositories = findById(user, repositoryIds);

			// The name filter is a case-insensitive substring match, so the pattern ab keeps
			// repositories named Xab and ABC. A blank pattern keeps everything.
			if (pattern != null && StringUtils.isNotBlank( pattern.toString() ) && repositories.size() > 0) {
				// filter repositories by name
				final List<ScmRepositoryDto> result = new ArrayList<ScmRepositoryDto>( repositories.size() );
				for (ScmRepositoryDto repository : repositories) {
					if (repository != null && StringUtils.containsIgnoreCase( repository.getName(), pattern.toString() )) {
						result.add( repository );
					}
				}
				repositories = result;
			}
		}
		return repositories;
	}

	@Override
	public FilterPredicate<? super ScmRepositoryDto> getPredicate(Collection<? extends ReferenceFilterDto> filters) {
		// Builds a predicate instead of querying. With no usable filters the result matches
		// nothing. All direct repository IDs are merged into one predicate placed first. Each
		// project filter adds its own predicate. Several predicates are OR'ed, so two repository
		// filters and one project filter give OR(ids, project).
		FilterPredicate<ScmRepositoryDto> result = FilterPredicates.alwaysFalse();
		// evaluate the reference filter settings
		if (filters!=null&&filters.size()>0) {
			// this is the final list of predicates to access
			final List<FilterPredicate<ScmRepositoryDto>> predicates = new ArrayList<FilterPredicate<ScmRepositoryDto>>(filters.size());
			// this is the final list of repositories to filter
			final Set<Integer> repositoryIds = new TreeSet<Integer>();

			for (ReferenceFilterDto i : filters) {
				if (i!=null&&getEntityTypeId().equals(i.getTypeId())&&i.getReference()!=null&&i.getReference().getId()!=null ) {
					// filter module (project or repository) is set, iterate over the matching repository IDs for this module reference
					if (EntityCache.REPOSITORY_TYPE.equals(i.getReference().getTypeId())) {
						// simple repository filter
						repositoryIds.add(i.getReference().getId());
					} else if (EntityCache.PROJECT_TYPE.equals(i.getReference().getTypeId())) {
						// project predicate with the qualifier of this entry
						predicates.add(new ScmRepositoryPredicate(i.getReference().getId(), i.getName()));
					}
				}
			}
			if (repositoryIds.size()>0) {
				predicates.add(0, new ScmRepositoryPredicate(repositoryIds));
			}

			// combine predicates
			if (predicates.size()>1) {
				result = FilterPredicates.or(predicates);
			} else if (predicates.size()>0) {
				result = predicates.get(0);
			}
		}
		return result;
	}

	protected Collection<Integer> findRepositoryIds(UserDto user, Integer projectId, String qualifier) {
		// The qualifier is a comma-separated list. Each token is trimmed and lower-cased, then
		// tried as a permission name; if that fails, it is tried as a repository type name. Tokens
		// that match neither are ignored. For example, "scm_repository_push, abc" yields the push
		// permission, plus type abc only if valueOf resolves it to a repository type.
		Set<Integer> typeIds = null;
		final EnumSet<ScmRepositoryPermission> permissions = EnumSet.noneOf(ScmRepositoryPermission.class);
		if (StringUtils.isNotBlank(qualifier)) {
			// split by comma, parse permission and repository type entries
			final StringTokenizer parser = new StringTokenizer(qualifier, ",");
			while (parser.hasMoreTokens()) {
				// grab the next entry from the input
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token!=null) {
					token=token.toLowerCase();
					// test whether the entry is a permission, otherwise a repository type
					try {
						permissions.add(ScmRepositoryPermission.valueOf(token));
					} catch (Throwable t) {
						final TrackerTypeDto type =	TrackerTypeDto.valueOf(token);
						if (type!=null&&TrackerTypeDto.isRepositoryType(type)) {
							if (typeIds==null) {
								typeIds = new TreeSet<Integer>();
							}
							typeIds.add(type.getId());
						}
					}
				}
			}
		}

		Collection<Integer> foundIds = Collections.emptyList();

		// With permissions, only repositories where the user holds them are returned, and typeIds
		// left null means all repository types. With no permissions, every non-deleted repository
		// of the project is returned, filtered by type if any types were given.
		if (permissions.size() > 0) {
			// make sure the user has these permissions inside the project
			foundIds = findRepositoryIdsWhereUserHasPermission(user, projectId, typeIds, permissions);
		} else {
			// no permissions given, find all repositories of the project
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("projectId", projectId);
			parameters.put("deleted", 0);
			if (typeIds!=null&&typeIds.size()>0) {
				parameters.put("typeIds",new ArrayList<Integer>(typeIds));
			}
			foundIds = findList( "findRepositoryIds", parameters );
		}

		return foundIds;
	}


	@Override
	protected ScmRepositoryDto findObjectById(UserDto user, Integer objId) {
		// Loads one repository and binds the attributes kept in its extended description. If
		// loading throws, null is returned. If only the binding throws, the loaded repository is
		// returned without its bound attributes.
		ScmRepositoryDto repository = null;
		try {
			repository = (ScmRepositoryDto)findDtoById("findRepositoryById", objId);
			// the repository attributes are kept in its extended description
			artifactDao.bindAttributes(PersistenceUtils.createSingleItemList(repository));
		} catch (Throwable t) {
			// just return null if the repository cannot be loaded
		}
		return repository;
	}

	@Override
	protected List<ScmRepositoryDto> findListByIds(UserDto currentUser, Collection<Integer> ids) {
		// Bulk variant: all repositories are loaded in one query and their attributes bound in one
		// artifact DAO call.
		List<ScmRepositoryDto> repositories = findListByIds("findRepositoriesByIds", ids);
		artifactDao.bindAttributes(repositories);

		return repositories;
	}

	@Override
	public ScmRepositoryDto findByProjectAndName(UserDto user, Integer projectId, String name) {
		ScmRepositoryDto repository = null;

		// Both arguments must be non-null. Only the first ID the query returns is resolved,
		// through findById with the user.
		if (projectId != null && name != null) {
			// Find the repository with this name within the project
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "projectId", projectId );
			parameters.put( "name", name );

			List<Integer> repositories = findList( "findRepositoryIds", parameters );
			if (repositories != null && repositories.size() > 0) {
				repository = findById(user, repositories.get( 0 ) );
			}
		}

		return repository;
	}

	@Override
	public ScmRepositoryDto findByTypeAndName(UserDto user, String scmType, String name) {
		ScmRepositoryDto repository = null;

		// Used with a null user by prepare and needsNewRevision for the name uniqueness checks. A
		// type name that is not a repository type, or a null name, gives null.
		TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
		if (repositoryType != null && TrackerTypeDto.isRepositoryType( repositoryType ) && name != null) {
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "typeId", repositoryType.getId() );
			parameters.put( "name", name );

			List<Integer> repositories = findList( "findRepositoryIds", parameters );
			if (repositories != null && repositories.size() > 0) {
				repository = findById(user, repositories.get( 0 ));
			}
		}

		return repository;
	}

	@Override
	public List<ScmRepositoryDto> findByTypeAndNames(UserDto user, String scmType, Collection<String> names) {
		List<ScmRepositoryDto> repository = Collections.emptyList();

		TrackerTypeDto repositoryType = TrackerTypeDto.valueOf( scmType );
		// Resolves all IDs matching any of the names under one repository type. An invalid type or
		// no names gives an empty list.
		if (repositoryType != null && TrackerTypeDto.isRepositoryType( repositoryType ) && names != null && names.size() > 0) {
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "typeId", repositoryType.getId() );
			parameters.put( "names",  new ArrayList<String>( names ) );

			List<Integer> repositories = findList( "findRepositoryIds", parameters );
			if (repositories != null && repositories.size() > 0) {
				repository = findById(user, repositories);
			}
		}

		return repository;
	}

	@Override
	public ScmRepositoryDto findByName(UserDto user, String name) {
		ScmRepositoryDto repository = null;

		// Searches across all projects and types and resolves only the first matching ID.
		if (name != null) {
			// Find the first repository with this name
			Map<String, Object> parameters = new HashMap<String, Object>( 4 );
			parameters.put( "name", name );

			List<Integer> repositories = findList( "findRepositoryIds", parameters );
			if (repositories != null && repositories.size() > 0) {
				repository = findById(user, repositories.get( 0 ));
			}
		}

		return repository;
	}

	@Override
	public Set<RoleDto> getRolesWithSCMPermissions(ScmRepositoryDto repository, ScmRepositoryPermission... permissions) {
		Set<RoleDto> roles = Collections.emptySet();

		// Role IDs come from the ACL cache of a null-user entity cache. The roles are collected in
		// a TreeSet, so they come back ordered by RoleDto's natural order. Missing arguments give
		// an empty set.
		if (repository != null && repository.getId() != null && permissions != null && permissions.length > 0) {
			EntityCache cache = EntityCache.getInstance(null);
			Set<Integer> roleIds = cache.getAclCache().getRolesWithObjectPermission(repository, permissions);
			if (roleIds.size() > 0) {
				roles = new TreeSet<RoleDto>(cache.get(RoleDto.class, EntityCache.ROLE_TYPE, roleIds));
			}
		}

		return roles;
	}

	@Override
	public Set<RoleDto> getRolesWithSCMPermissionsOnBranch(ScmRepositoryDto repository, String branchName, ScmRepositoryPermission... permissions) {
		Set<RoleDto> roles = Collections.emptySet();

		Map<ScmRepositoryPermission, Set<Integer>> rolesByPermissions = new HashMap<>();

		BranchPermissions branchPermissions = null;
		try {
			// An IOException while loading is logged and treated as no branch rules, so the result
			// is then empty.
			branchPermissions = BranchPermissions.load(repository);
		} catch (IOException e) {
			log.error(String.format("Error occurred when tried to load branch permissions from repository, repository-id: %s, branch name: %s", repository.getId(), branchName), e);
		}

		if (branchPermissions != null) {
			Map<String, BranchPermissions.BranchPermission> permissionsByBranches = branchPermissions.getBranches();

			if (MapUtils.isNotEmpty(permissionsByBranches)) {
				// Rules are looked up by the exact branch name. A branch without an entry
				// contributes no roles.
				if (permissionsByBranches.containsKey(branchName)) {
					BranchPermissions.BranchPermission branchPermission = permissionsByBranches.get(branchName);
					if (branchPermission != null) {
						rolesByPermissions = branchPermission.getRolesWithPermission();
					}
				}
			}
		}

		Set<Integer> roleIds = new HashSet<>();
		if (MapUtils.isNotEmpty(rolesByPermissions)) {
			// The role IDs for all requested permissions are merged into one set, so a role
			// granted any of them is included once.
			for (ScmRepositoryPermission permission : permissions) {
				if (rolesByPermissions.containsKey(permission)) {
					roleIds.addAll(rolesByPermissions.get(permission));
				}
			}
		}

		if (CollectionUtils.isNotEmpty(roleIds)) {
			EntityCache cache = EntityCache.getInstance(null);
			roles = new TreeSet<RoleDto>(cache.get(RoleDto.class, EntityCache.ROLE_TYPE, roleIds));
		}

		return roles;
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ScmRepositoryDto> artifacts) {
		// The raw cast lets the tracker DAO's permission preparation take the repository
		// collection.
		trackerDao.preparePermissionCheck(cache, (Collection)artifacts);
	}

	@Override
	public ScmRepositoryDto checkPermissions(EntityCache cache, ScmRepositoryDto dto) {
		// Permission checks only run with a cache that has a user and a DTO with an ID; otherwise
		// the flags are left unchanged. Reading requires a known project, a visible parent
		// repository when one is set, project scm_view or scm_admin, and repository browse, view
		// changeset or admin. Writing additionally requires push and a project that is not
		// disabled, closed or deleted.
		if (cache!=null&&cache.getUser()!=null&&dto!=null&&dto.getId()!=null) {
			boolean readable = false;
			boolean writable = false;

			final ProjectDto project = cache.getProject(dto.getProject());
			if (project!=null &&
					(dto.getParent()==null
					|| dto.getParent().getId()==null
					// if repository has a parent repository, the user must have permissions for it as well
					|| cache.getArtifact(dto.getParent())!=null)) {
				readable = cache.hasPermission(project, ProjectPermission.scm_view, ProjectPermission.scm_admin)
						&& cache.hasPermission(dto, ScmRepositoryPermission.scm_repository_browse,ScmRepositoryPermission.scm_repository_view_changeset,ScmRepositoryPermission.scm_repository_admin);

				writable = !Boolean.TRUE.equals(project.isDisabled()) && !project.isClosed() && !project.isDeleted() && cache.hasPermission(dto, ScmRepositoryPermission.scm_repository_push);
			}


			// A publicly readable repository is readable whatever the permissions. It is only
			// writable if the push conditions above also hold.
			if (dto.isPublicRead()) {
				readable = true;
			}
			dto.setReadable(readable);
			// The writable flag is stored as readable and writable, so a repository the user
			// cannot read is never marked writable.
			dto.setWritable(readable&&writable);
			if (!readable) {
				// user doesn't have enough SCM permissions to see this entity
				return null;
			}
		}
		// Deleted repositories are hidden from a user unless the cache has the IgnoreDeletedFlag
		// option for the repository alias types. Without a cache or user, the DTO is returned even
		// when deleted.
		return dto!=null
				&&
				(cache==null||cache.getUser()==null||!dto.isDeleted()||cache.hasOption(REPOSITORY_TYPE_ALIAS, EntityCache.Option.IgnoreDeletedFlag))?dto:null;
	}

	@Override
	public ScmRepositoryDto createCacheEntry(EntityCache cache, ScmRepositoryDto parameter) {
		// The project, creator and lock owner are swapped for their cached instances, so cache
		// must not be null. The entity is then wrapped by the constructor registered for its exact
		// class, or by ReadOnlyScmRepositoryDto. If a registered constructor fails, the failure is
		// logged and the unwrapped, already updated entity is returned.
		if (parameter!=null) {
			final ProjectDto project = cache.getProject(parameter.getProject());
			if (project!=null) {
				parameter.setProject(project);
			}
			parameter.setCreatedBy(cache.getUser(parameter.getCreatedBy()));

			if (parameter.getAdditionalInfo()!=null) {
				parameter.getAdditionalInfo().setLockedBy(cache.getUser(parameter.getAdditionalInfo().getLockedBy()));
			}

			final Constructor<? extends ScmRepositoryDto> entryConstructor = cacheEntryConstructorPerType.get(parameter.getClass());
			if (entryConstructor!=null) {
				try {
					parameter = entryConstructor.newInstance(parameter);
				} catch (Throwable t) {
					log.error( "createCacheEntry("+parameter.getClass()+") via "+entryConstructor+" failed", t );
				}
			} else {
				parameter = new ReadOnlyScmRepositoryDto(parameter);
			}
		}
		return parameter;
	}

	/** {@inheritDoc} */
	@Override
	public void setSubscribers(final ScmRepositoryDto parameter, final Collection<? extends NamedDto> users) {
		// A repository without an ID is ignored. Otherwise this delegates to the map form with a
		// single entry.
		if (parameter!=null&&parameter.getId()!=null) {
			setSubscribers(Collections.singletonMap(parameter, users));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setSubscribers(final Map<ScmRepositoryDto, Collection<? extends NamedDto>> repositorySubscribers) {
		// Replaces subscriptions inside one transaction. Existing subscriptions of every
		// repository in the map are deleted first, so an empty or null subscriber collection
		// clears that repository's subscribers. Users are stored in the field ID column and roles
		// in the type ID column; other subscriber types are skipped.
		if (repositorySubscribers!=null&&repositorySubscribers.size()>0) {
			doInTransaction(new TransactionCallback<Void>(){
				@Override
				public Void doInTransaction(TransactionStatus status) throws Exception {
					// delete the previous references
					batch( status, 3, repositorySubscribers.size(), "deleteRepositorySubscriptions", PersistenceUtils.grabIds(repositorySubscribers.keySet()) );

					final Set<IdentifiableFieldValueDto> subscriptions = new HashSet<IdentifiableFieldValueDto>();

					for (Map.Entry<ScmRepositoryDto, Collection<? extends NamedDto>> i : repositorySubscribers.entrySet()) {
						final Collection<? extends NamedDto> subscribers = i.getValue();
						if (i.getKey()!=null&&i.getKey().getId()!=null&&subscribers!=null&&subscribers.size()>0) {
							// grab the subscribers for this repository and insert them as separate rows
							for (NamedDto j : subscribers) {
								if (j!=null&&j.getId()!=null) {
									if (j instanceof UserDto) {
										subscriptions.add(new IdentifiableFieldValueDto(i.getKey().getId(), j.getId(), null, null));
									} else if (j instanceof RoleDto) {
										subscriptions.add(new IdentifiableFieldValueDto(i.getKey().getId(), null, null, j.getId()));
									}
								}
							}
						}
					}

					// insert all subscribers as separate rows
					batch( status, 1, 100, "createRepositorySubscription", subscriptions );

					return null;
				}
			});
		}
	}

	@Override
	public List<NamedDto> getSubscribers(UserDto user, Integer repositoryId) {
		// The findById call limits this to repositories the user can see. The map lookup uses the
		// found repository as key, and no subscribers gives an empty list.
		List<NamedDto> subscribers = null;
		// execute intermediate findById to validate repositoryId (must be visible to user). Query doesn't check permissions.
		final ScmRepositoryDto repository = findById(user, repositoryId);
		if (repository != null) {
			subscribers = getSubscribers(user, Collections.singleton(repositoryId)).get(repository);
		}
		return subscribers!=null?subscribers:Collections.<NamedDto>emptyList();
	}

	@Override
	public Map<ScmRepositoryDto, List<NamedDto>> getSubscribers(UserDto user, Collection<?> repositoryIds) {
		Map<ScmRepositoryDto, List<NamedDto>> result = Collections.emptyMap();

		// execute intermediate findById to validate repositoryId (must be visible to user). Query doesn't check permissions.
		final Map<Integer, ScmRepositoryDto> repositories = PersistenceUtils.createLookupMap(findById(user, repositoryIds));

		if (repositories != null && repositories.size() > 0) {
			final List<IdentifiableFieldValueDto> subscriptions = findListByIds("findRepositorySubscriptions", repositories.keySet());
			if (subscriptions != null && subscriptions.size() > 0) {
				Set<Integer> roleIds = new HashSet<>();
				for (IdentifiableFieldValueDto i : subscriptions) {
					if (i.getTypeId()!=null) {
						roleIds.add( i.getTypeId() );
					}
				}

				final EntityCache cache = EntityCache.getInstance(user);
				cache.load(EntityCache.ROLE_TYPE, roleIds);

				result = new HashMap<ScmRepositoryDto, List<NamedDto>>(repositories.size());
				for (IdentifiableFieldValueDto i : subscriptions) {
					final ScmRepositoryDto repository = repositories.get(i.getId());
					if (repository!=null) {
						List<NamedDto> storage = result.get(repository);
						if (storage==null) {
							result.put(repository, storage = new ArrayList<NamedDto>());
						}
						// either a user (fieldId) or role (typeId)
						NamedDto subscriber = null;
						if (i.getFieldId() != null) {
							subscriber = cache.getUser(i.getFieldId());
						} else if (i.getTypeId() != null) {
							subscriber = cache.getRole(i.getTypeId());
						}
						if (subscriber!=null) {
							storage.add(subscriber);
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public ScmPullRequestStats getPullRequestStatsByRepository(UserDto user, Integer repositoryId) {
		// Returns null when the repository is not visible to the user. Otherwise the stats query
		// runs for that ID.
		ScmPullRequestStats scmPullRequestStats = null;
		// execute intermediate findById to validate repositoryId (must be visible to user). Query doesn't check permissions.
		final ScmRepositoryDto repository = findById(user, repositoryId);
		if (repository != null) {
			scmPullRequestStats = (ScmPullRequestStats) findObject("findPullRequestStatsByRepository", repositoryId);
		}
		return scmPullRequestStats;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	private String cbHome;
	/**
	 * Computed once from the injected paths. Trailing separators are stripped and backslashes
	 * become slashes, so C:\cb\ becomes C:/cb, the same form addAttributes matches URLs against.
	 */
	private String getCbHome() {
		if (cbHome==null) {
			// strip trailing separators from the installation directory and replace all backslashes with slashes
			this.cbHome = StringUtils.replace( StringUtils.stripEnd( cbPaths.getCbInstallDir(), File.separator ), "\\", "/" );
		}
		return cbHome;
	}

	private String repoDir;
	/**
	 * Same normalisation for the absolute path of the managed repository top directory, computed
	 * once on first use.
	 */
	private String getRepositoryDir() {
		if (repoDir==null) {
			// strip trailing separators from the repository directory and replace all backslashes with slashes
			this.repoDir = StringUtils.replace( StringUtils.stripEnd( cbPaths.getManagedScmRepositoryTopDir().getAbsolutePath(), File.separator ), "\\", "/" );
		}
		return repoDir;
	}
}
