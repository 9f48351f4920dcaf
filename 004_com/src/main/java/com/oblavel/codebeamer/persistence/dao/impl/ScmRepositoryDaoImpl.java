/*
 * Persists SCM repositories and everything attached to them: the repository row, its string config
 * attributes, its permission group, subscriptions, daily source-code statistics and the cascade of
 * dependent rows removed on delete. Most finders run the "findRepositoryIds" query with a
 * parameter map and pass the ids to the inherited findById, and the findListByIds override
 * attaches each repository's config. Config paths are stored with ${REPO_DIR} in place of the
 * managed repository directory and expanded again on load. The singleton needs permissionDao,
 * groupRolePermissionDao and cbPaths injected through its setters before use.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dto.DailySourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestStats;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiablePropertyValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class ScmRepositoryDaoImpl extends AbstractReferableDaoImpl<ScmRepositoryDto> implements
		ScmRepositoryDao {

	/**
	 * Group hierarchy whose primary index is the repository object id rather than the group id,
	 * with a lazily built second view indexed by group id over the same nodes.
	 */
	public static class RepositoryGroupHierarchy extends GroupHierarchy {

		public RepositoryGroupHierarchy (List<GroupDto> nodes) {
			// Sized to the node count and keyed through ObjectIdMapper, so the put calls below
			// index nodes by their repository object id.
			super(nodes.size(), new GroupHierarchy.ObjectIdMapper());

			for (GroupDto node : nodes) {
				// Forces the repository type onto every loaded group, so getNode(GroupDto) later
				// takes the object-id branch for these nodes.
				node.setTypeId(EntityCache.REPOSITORY_TYPE);
				put(node.getObjectId(), new GroupHierarchy.Node(node));
			}

			// Runs only after every node has been put, so setup sees the complete node set.
			setup();
		}

		/**
		 * @see com.oblavel.codebeamer.persistence.util.GroupHierarchy#getNode(com.oblavel.codebeamer.persistence.dto.GroupDto)
		 */
		@Override
		public GroupHierarchy.Node getNode(GroupDto group) {
			// A repository group with an object id is resolved by object id. Any other group falls
			// back to the group-id view. A null group, or one with neither id, yields null.
			if (group != null) {
				if ( EntityCache.REPOSITORY_TYPE.equals( group.getTypeId() ) && group.getObjectId() != null) {
					return getNode( group.getObjectId() );
				} else if (group.getId() != null) {
					return getGroupIdToNodeView().getNode( group.getId() );
				}
			}
			return null;
		}

		/**
		 * @return view of this built by group id (rather than object id)
		 */
		public GroupHierarchy getGroupIdToNodeView() {
			// Built on the first call and kept in groupIdToNodeView, so later calls share one view
			// object.
			if ( groupIdToNodeView == null ) {
				groupIdToNodeView = new GroupHierarchy(this, new GroupHierarchy.GroupIdMapper()) {
					@Override
					public Node getNode(GroupDto group) {
						// A repository group that has an object id but no group id yet cannot be
						// found by group id, so it is redirected to the outer object-id lookup.
						if (group.getId() == null && EntityCache.REPOSITORY_TYPE.equals( group.getTypeId() ) && group.getObjectId() != null)
							return RepositoryGroupHierarchy.this.getNode( group.getObjectId() );

						return super.getNode(group);
					}
				};
			}
			return groupIdToNodeView;
		}

		/**
		 * Cached group-id view; it stays null until getGroupIdToNodeView first runs.
		 */
		private GroupHierarchy groupIdToNodeView = null;
	}

	private static final Logger log = Logger.getLogger(ScmRepositoryDaoImpl.class);

	/**
	 * Eager singleton; the private constructor means getInstance is the only way to reach this
	 * DAO.
	 */
	private static final ScmRepositoryDao instance = new ScmRepositoryDaoImpl();

	/**
	 * Upper bound on ids per "findRepositoryConfig" query in loadConfig. For example, 1300
	 * repositories are read in chunks of 512, 512 and 276.
	 */
	private static final int CHUNK_SIZE = 512;

	/**
	 * Placeholder that loadConfig expands to getCbHome() in the "repository" attribute.
	 */
	private static final String CB_HOME_VAR = "${CB_HOME}";
	/**
	 * Placeholder that storeConfig writes in place of the managed repository directory and
	 * loadConfig expands again. findAllManaged also builds its match pattern from it.
	 */
	private static final String REPO_DIR_VAR = "${REPO_DIR}";

	public static ScmRepositoryDao getInstance() {
		return instance;
	}

	/**
	 * Maps a concrete DTO class to the public constructor of its read-only wrapper, which takes
	 * that class as its only argument. createCacheEntry looks up the object's exact runtime class,
	 * so an unregistered subclass gets the default ReadOnlyScmRepositoryDto wrapper.
	 */
	private final Map<Class<? extends ScmRepositoryDto>, Constructor<? extends ScmRepositoryDto>> cacheEntryConstructorPerType = new HashMap<Class<? extends ScmRepositoryDto>, Constructor<? extends ScmRepositoryDto>>(4);

	private PermissionDao permissionDao;

	private GroupRolePermissionDao groupRolePermissionDao;

	private CBPaths cbPaths;
	private String cbHome;
	private String repoDir;

	private ScmRepositoryDaoImpl() {
		super(EntityCache.REPOSITORY_TYPE, ScmRepositoryDto.class, "ScmRepository.repository_cache", ReadOnlyScmRepositoryDto.class);
	}

	public Integer getGroupType() {
		return EntityCache.REPOSITORY_TYPE;
	}

	/**
	 * The hierarchy lives in the iBATIS cache model under the key "repositoryGroupHierarchy". On a
	 * miss it is built from the "findRepositoryGroupHierarchy" query and stored, so later calls
	 * reuse the same instance until the cache drops it.
	 */
	public GroupHierarchy getRepositoryHierarchy() {
		final CacheModel cacheModel = getCacheModel();
		final CacheKey cacheKey = getCacheKey("repositoryGroupHierarchy", null);

		RepositoryGroupHierarchy result = (RepositoryGroupHierarchy) cacheModel.getObject(cacheKey);
		if (result == null) {
			List<GroupDto> nodes = findList("findRepositoryGroupHierarchy", null);
			cacheModel.putObject(cacheKey, result = new RepositoryGroupHierarchy(nodes));
		}

		return result;
	}

	public GroupHierarchy getGroupHierarchy() {
		// Returns the group-id view of the same cached hierarchy, not a separate tree.
		return ((RepositoryGroupHierarchy) getRepositoryHierarchy()).getGroupIdToNodeView();
	}

	/**
	 * getConstructor(type) needs a public constructor of roType taking exactly type, and throws
	 * NoSuchMethodException otherwise. A null argument registers nothing.
	 */
	public <T extends ScmRepositoryDto> void setReadOnlyType(Class<T> type, Class<? extends T> roType) throws SecurityException, NoSuchMethodException {
		if (type != null && roType != null) {
			cacheEntryConstructorPerType.put(type, roType.getConstructor(type));
		}
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	/**
	 * @param groupRolePermissionDao the groupRolePermissionDao to set
	 */
	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}

	/**
	 * Keys are DTO class names and values are read-only class names. asSubclass throws if a value
	 * class does not extend its key class. Each entry's failure is caught and logged, so one bad
	 * entry does not stop the others from registering.
	 */
	public void setReadOnlyTypes(Map<String, String> mapping) {
		if (mapping != null && mapping.size() > 0) {
			for (Iterator<Map.Entry<String, String>> iter = mapping.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry<String, String> entry = iter.next();

				try {
					Class<? extends ScmRepositoryDto> type = Class.forName(entry.getKey()).asSubclass(ScmRepositoryDto.class);
					Class<? extends ScmRepositoryDto> roType = Class.forName(entry.getValue()).asSubclass(type);

					cacheEntryConstructorPerType.put(type, roType.getConstructor(type));
				} catch (Throwable e) {
					log.error("Could not find constructor: " + entry.getValue() + "(" + entry.getKey() + ")", e);
				}
			}
		}
	}

	public void create( final ScmRepositoryDto repository) {
		if (repository != null) {
			// A caller-supplied creation date is kept; only a missing one defaults to now.
			if (repository.getCreatedAt() == null) {
				repository.setCreatedAt(new Date());
			}

			doInTransaction(new TransactionCallback<ScmRepositoryDto>() {
				@Override
				public ScmRepositoryDto doInTransaction(SqlMapClient sqlMap, TransactionStatus tx) throws Exception {
					// Config, the group and its permissions all use repository.getId(), so this
					// insert must have set the id on the DTO.
					sqlMap.insert("createRepository", repository);
					storeConfig(sqlMap, repository, false);

					// setup group
					GroupDto group = new GroupDto(null, getGroupType(), repository.getId(), repository.getProject().getId());
					sqlMap.insert("createGroup", group);

					// assign permissions only for top level repositories
					if (repository.getParentId() == null) {
						Collection<RoleDto> roles = Acl.getGroupRoles(group);
						groupRolePermissionDao.assignDefaultPermissions(group, roles, null);
					}

					return repository;
				}
			});
		}
	}

	public void update( final ScmRepositoryDto repository) {
		// Does nothing without an id. The update and the config rewrite share one transaction, and
		// the session cache is evicted only after that transaction returns.
		if (repository != null && repository.getId() != null) {
			int updated = doInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction(SqlMapClient sqlMap, TransactionStatus tx) throws Exception {
					int result = sqlMap.update("updateRepository", repository);

					// Config is rewritten only when the update touched a row, so an unknown id
					// leaves config rows alone.
					if (result > 0) {
						// delete=true removes the existing config rows first, so attributes
						// dropped from the DTO disappear instead of surviving next to the new
						// rows.
						storeConfig(sqlMap, repository, true);
					}

					return result;
				}
			}).intValue();

			// Evicts the cached session copy only when a row actually changed, so later reads see
			// the new state.
			if (updated > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(getEntityTypeId(), repository.getId());
				}
			}
		}
	}

	/**
	 * Writes config rows for one repository and optionally deletes the old ones first. Nothing
	 * happens without an id. Empty or null config writes no rows, which after a delete leaves the
	 * repository with no config.
	 */
	protected void storeConfig(SqlMapClient client, ScmRepositoryDto repository, boolean delete) throws SQLException {
		if (repository != null && repository.getId() != null) {
			if (delete) {
				client.delete("deleteRepositoryConfig", repository.getId());
			}

			// User and password are cleared on the DTO itself, before its config map is read, so
			// the caller's object also loses them.
			if (repository.isLocalManagedRepository()) {
				repository.setUser(null);
				repository.setPassword(null);
			}

			Map<String, String> attributes = repository.getConfig();
			if (attributes != null && attributes.size() > 0) {
				List<IdentifiablePropertyValueDto> params = new ArrayList<IdentifiablePropertyValueDto>(attributes.size());

				for (Iterator<Map.Entry<String, String>> iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, String> attribute = iter.next();
					// Names and values are trimmed. An entry whose name or value is blank becomes
					// null and is skipped, not stored.
					String name = StringUtils.trimToNull(attribute.getKey());
					String value = StringUtils.trimToNull(attribute.getValue());

					if (name != null && value != null) {
						if ("repository".equals(name)) {
							value = StringUtils.replace(value, "\\", "/");
							// replaceOnce swaps only the first occurrence, wherever it appears in
							// the value, not only at the start.
							value = StringUtils.replaceOnce(value, getRepositoryDir(), REPO_DIR_VAR);
						}

						IdentifiablePropertyValueDto param = new IdentifiablePropertyValueDto(repository.getId(), name, value);
						params.add(param);
					}
				}

				batch(client, 1, 200, "insertRepositoryConfig", params);
			}
		}
	}

	/**
	 * Sets config attributes on the given repositories in place. Ids are queried in CHUNK_SIZE
	 * slices. Rows whose id is not in the lookup map are ignored. An empty or null lookup map
	 * issues no query.
	 */
	protected void loadConfig(List<ScmRepositoryDto> result) {
		Map<Integer, ScmRepositoryDto> repositoryMap = PersistenceUtils.createLookupMap(result);
		if (repositoryMap != null && repositoryMap.size() > 0) {
			final List<Integer> ids = new ArrayList<Integer>(repositoryMap.keySet());

			for (int first = 0; first < ids.size(); first += CHUNK_SIZE) {
				List<IdentifiablePropertyValueDto> params = findListByIds("findRepositoryConfig", ids.subList(first, Math.min(first + CHUNK_SIZE, ids.size())));
				if (params != null && params.size() > 0) {
					for (Iterator<IdentifiablePropertyValueDto> iter = params.iterator(); iter.hasNext(); ) {
						IdentifiablePropertyValueDto param = iter.next();

						ScmRepositoryDto repository = repositoryMap.get(param.getId());
						if (repository != null) {
							String value = param.getValue();

							if ("repository".equals(param.getName())) {
								value = StringUtils.replaceOnce(value, CB_HOME_VAR, getCbHome());
								value = StringUtils.replaceOnce(value, REPO_DIR_VAR, getRepositoryDir());
							}

							repository.setAttribute(param.getName(), value);
						}
					}
				}
			}
		}
	}

	public void delete( Integer id) {
		if (id != null) {
			// A null id is ignored. A single id goes through the same cascade as a collection.
			delete(Collections.singletonList(id));
		}
	}

	public void delete( Collection<?> repositories) {
		// Accepts anything PersistenceUtils.grabIds can turn into ids. An empty result skips both
		// the transaction and the cache eviction.
		final List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
		if (repositoryIds != null && repositoryIds.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus tx) throws Exception {
					// Change-set and build ids are gathered first because their dependent rows are
					// keyed by those ids, not by repository id. Each group is deleted dependents
					// first and the parent row last.
					List<Integer> changesetIds = findListByIds("findChangeSetIdsByRepositoryIds", repositoryIds);

					if (changesetIds != null && changesetIds.size() > 0) {
						batch(sqlMap, 3, 1000, "deleteScmChangeSetTasks", changesetIds);
						batch(sqlMap, 3, 1000, "deleteScmChangeSetFiles", changesetIds);
						batch(sqlMap, 3, 1000, "deleteScmChangeSetActivities", changesetIds);
						batch(sqlMap, 3, 1000, "deleteScmChangeSet", changesetIds);
					}

					List<Integer> buildIds = findListByIds("findBuildIdsByRepositoryIds", repositoryIds);

					if (buildIds != null && buildIds.size() > 0) {
						batch(sqlMap, 3, buildIds.size(), "deleteBuildLogsActivities", buildIds);
						batch(sqlMap, 3, buildIds.size(), "deleteBuildLogs", buildIds);
						batch(sqlMap, 3, buildIds.size(), "deleteBuildActivities", buildIds);
						batch(sqlMap, 3, buildIds.size(), "deleteBuild", buildIds);
					}

					// Source index, navigation, association, reference, label, subscription, push
					// and config rows go before the group, so nothing still points at the
					// repository when its own row is removed.
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceCodeStats", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceXref", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceJtags", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceSymbols", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceComments", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceFiles", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceDirs", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryNavigationHistory", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryReferenceFilters", repositoryIds);
					// Associations and references are removed in both directions, pointing to the
					// repository and from it.
					batch(sqlMap, 3, repositoryIds.size(), "deleteAssociationsToRepository", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryAssociations", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteReferencesToRepository", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryReferences", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryLabels", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySubscriptions", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryPushs", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryConfig", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryGroup", repositoryIds);
					// The repository row itself is deleted last.
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepository", repositoryIds);

					return null;
				}
			});

			// Eviction happens after the transaction returns, for every requested id.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(getEntityTypeId(), repositoryIds);
			}
		}
	}

	@Override
	public List<ScmRepositoryDto> findAll( UserDto user) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (user != null && user.getId() != null) {
			Collection<GroupDto> projectGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, EntityCache.PROJECT_TYPE, null, permissionDao.findByNames("scm_view"), true);

			if (projectGroups != null && projectGroups.size() > 0) {
				result = findByProjects(user, new GroupHierarchy.ObjectIdCollector(projectGroups));
			}
		} else {
			Map<String, Object> params = new HashMap<String, Object>(2);

			// An empty parameter map asks "findRepositories" for all repositories without
			// filtering.
			result = findList("findRepositories", params);

			if (result != null && result.size() > 0) {
				loadConfig(result);
				// The list returned by the entity cache replaces the loaded one, so callers get
				// the cache's entries.
				result = EntityCache.getInstance(user).put(EntityCache.REPOSITORY_TYPE, result);
			}
		}

		return result;
	}

	/**
	 * Returns an empty list for a null type. The type is trimmed and lower-cased, so " Git " and
	 * "git" match alike.
	 */
	public List<ScmRepositoryDto> findAllWithScmType( UserDto user, String scmType) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (scmType != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);

			params.put("scmType", scmType.trim().toLowerCase());

			result = findList("findRepositories", params);

			if (result != null && result.size() > 0) {
				loadConfig(result);
				result = EntityCache.getInstance(user).put(EntityCache.REPOSITORY_TYPE, result);
			}
		}

		return result;
	}

	public List<ScmRepositoryDto> findAllManaged( UserDto user, boolean locally) {
		return findAllManaged(user, null, locally);
	}

	/**
	 * Lists managed repositories, with scmType optional: a blank value leaves out the type filter.
	 * Results have config loaded and go through the entity cache.
	 */
	public List<ScmRepositoryDto> findAllManaged( UserDto user, String scmType, boolean locally) {
		Map<String, Object> params = new HashMap<String, Object>(4);

		params.put("onlyManaged", Boolean.TRUE);
		// The pattern is built from the placeholder, so it matches the stored form written by
		// storeConfig, not the expanded path.
		params.put("repositoryPattern", "file://" + REPO_DIR_VAR + "/%");
		params.put("onlyLocally", locally);
		if (StringUtils.isNotBlank(scmType)) {
			params.put("scmType", scmType.trim().toLowerCase());
		}

		List<ScmRepositoryDto> result = findList("findRepositories", params);
		if (result != null && result.size() > 0) {
			loadConfig(result);
			result = EntityCache.getInstance(user).put(EntityCache.REPOSITORY_TYPE, result);
		}
		return result;
	}

	public List<ScmRepositoryDto> findByParent( UserDto user, Integer parentId) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (parentId != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);

			params.put("parentId", parentId);

			// Ids come from the query and the full DTOs from findById, which goes through the
			// config-loading findListByIds override.
			result = findById(user, findList("findRepositoryIds", params));
		}

		return result;
	}

	public List<String> findRepositoryTypesInProject( Integer projectId) {
		// Unlike the other finders, returns null rather than an empty list when projectId is null.
		List<String> result = null;

		if (projectId != null) {
			result = findListById("findRepositoryTypesInProject", projectId);
		}

		return result;
	}

	public List<ScmRepositoryDto> findByProject( UserDto user, Integer projectId) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);

			params.put("projectId", projectId);

			result = findById(user, findList("findRepositoryIds", params));
		}

		return result;
	}

	public List<ScmRepositoryDto> findByProjectAndParent(UserDto user, Integer projectId, Integer parentId) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("projectId", projectId);
			// A null parentId means top-level repositories only, not repositories under any
			// parent.
			if (parentId != null) {
				params.put("parentId", parentId);
			} else {
				params.put("onlyTopLevel", Boolean.TRUE);
			}

			result = findById(user, findList("findRepositoryIds", params));
		}

		return result;
	}

	public List<ScmRepositoryDto> findByProjects(UserDto user, Collection<?> projects) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		// An empty or null project collection returns an empty list without a query.
		final List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		if (projectIds != null && projectIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);

			params.put("projectIds", projectIds);

			result = findById(user, findList("findRepositoryIds", params));
		}

		return result;
	}

	public List<ScmRepositoryDto> findByProjectAndType( UserDto user, Integer projectId, String scmType) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (projectId != null && scmType != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("projectId", projectId);
			params.put("scmType", scmType.trim().toLowerCase());

			result = findById(user, findList("findRepositoryIds", params));
		}

		return result;
	}

	/**
	 * Returns an empty list unless both projectId and scmType are given.
	 */
	public List<ScmRepositoryDto> findManagedByProjectAndType( UserDto user, Integer projectId, String scmType, boolean locally) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (projectId != null && scmType != null) {
			Map<String, Object> params = new HashMap<String, Object>(8);

			params.put("projectId", projectId);
			params.put("scmType", scmType.trim().toLowerCase());
			params.put("onlyManaged", Boolean.TRUE);
			params.put("onlyLocally", locally);

			result = findById(user, findList("findRepositoryIds", params));
		}

		return result;
	}

	@Override
	public List<ScmRepositoryDto> evaluate( UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (filters != null && filters.size() > 0) {
			// The TreeSet removes duplicates across filters and keeps ids ascending, so findById
			// receives them in ascending order.
			Set<Integer> repositoryIds = new TreeSet<Integer>();					// keep sorted order!

			for (Iterator<? extends ReferenceFilterDto> iter = filters.iterator(); iter.hasNext(); ) {
				ReferenceFilterDto filter = iter.next();

				if (filter != null && getEntityTypeId().equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null) {
					if (EntityCache.REPOSITORY_TYPE.equals(filter.getReference().getTypeId())) {
						repositoryIds.add(filter.getReference().getId());
					} else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						Integer projectId = filter.getReference().getId();

						Set<PermissionDto> permissions = null;
						List<String> types = null;
						if (StringUtils.isNotBlank(filter.getName())) {
							permissions = new HashSet<PermissionDto>(4);

							// For example, "scm_view, git" yields the permission scm_view and the
							// type list ["git"]. Tokens are trimmed, and empty ones are skipped.
							StringTokenizer st = new StringTokenizer(filter.getName(), ",");
							while (st.hasMoreTokens()) {
								String value = StringUtils.trimToNull(st.nextToken());
								if (value != null) {
									PermissionDto permission = permissionDao.findByName(value);
									if (permission != null) {
										permissions.add(permission);
									} else {
										if (types == null) {
											types = new ArrayList<String>();
										}

										types.add(value.toLowerCase());
									}
								}
							}
						}

						Map<String, Object> params = new HashMap<String, Object>(4);

						params.put("projectId", projectId);
						// check permissions

						if (permissions != null && permissions.size() > 0) {
							// Restricts the query to repositories in the project where the user
							// holds the requested permissions.
							Collection<GroupDto> groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, EntityCache.REPOSITORY_TYPE, projectId, permissions, true);
							if (groups != null && groups.size() > 0) {
								params.put("repositoryIds", new GroupHierarchy.ObjectIdCollector(groups));
							} else {
								// no permission
								continue;
							}
						}

						// scm types
						if (types != null && types.size() > 0) {
							params.put("scmTypes", types);
						}

						// With no permission or type tokens, the query is limited only by
						// projectId.
						List<Integer> ids = findList("findRepositoryIds", params);
						if (ids != null && ids.size() > 0) {
							repositoryIds.addAll(ids);
						}
					}
				}
			}

			result = findById(user, repositoryIds);
		}

		return result;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#findListByIds(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
	 */
	@Override
	protected List<ScmRepositoryDto> findListByIds(UserDto user, Collection<Integer> ids) {
		List<ScmRepositoryDto> result = findListByIds("findRepositoriesByIds", ids);
		loadConfig(result);
		return result;
	}

	/**
	 * Returns null unless both arguments are given. If several repositories match, only the first
	 * id returned by the query is used.
	 */
	public ScmRepositoryDto findByProjectAndName( UserDto user, Integer projectId, String name) {
		ScmRepositoryDto result = null;

		if (projectId != null && name != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("projectId", projectId);
			params.put("name", name);

			List<Integer> id = findList("findRepositoryIds", params);

			if (id != null && id.size() > 0) {
				result = findById(user, id.get(0));
			}
		}

		return result;
	}

	/**
	 * The type is trimmed and lower-cased; the name is passed unchanged. When several match, only
	 * the first id is used.
	 */
	public ScmRepositoryDto findByTypeAndName( UserDto user, String scmType, String name) {
		ScmRepositoryDto result = null;

		if (scmType != null && name != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("scmType", scmType.trim().toLowerCase());
			params.put("name", name);

			List<Integer> id = findList("findRepositoryIds", params);

			if (id != null && id.size() > 0) {
				result = findById(user, id.get(0));
			}
		}

		return result;
	}

	/**
	 * Returns an empty list unless a type and at least one name are given. The names are copied
	 * into a list for the query.
	 */
	public List<ScmRepositoryDto> findByTypeAndNames( UserDto user, String scmType, Collection<String> names) {
		List<ScmRepositoryDto> result = Collections.<ScmRepositoryDto>emptyList();

		if (scmType != null && names != null && names.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			if (scmType != null) {
				params.put("scmType", scmType.trim().toLowerCase());
			}

			params.put("names", new ArrayList<String>(names));

			List<Integer> ids = findList("findRepositoryIds", params);

			if (ids != null && ids.size() > 0) {
				result = findById(user, ids);
			}
		}

		return result;
	}

	/**
	 * Searches by name alone. If names repeat, the first id returned by the query wins.
	 */
	public ScmRepositoryDto findByName( UserDto user, String name) {
		ScmRepositoryDto result = null;

		if (name != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("name", name);

			List<Integer> id = findList("findRepositoryIds", params);

			if (id != null && id.size() > 0) {
				result = findById(user, id.get(0));
			}
		}

		return result;
	}

	/**
	 * The flag is passed as "onlyNotIndexed", and findList also receives the range 0, 500. Config
	 * is not loaded, and results do not go through the entity cache.
	 */
	public List<ScmRepositoryDto> findNotIndexed(boolean indexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", indexed);
		return findList("findRepositories", params, 0, 500);
    }

	public void setIndexed(List<?> repositories, boolean indexed) {
		// The parameter is replaced by the extracted ids. A null or empty result returns without
		// issuing an update.
		repositories = PersistenceUtils.grabIds(repositories);
		if (repositories == null || repositories.isEmpty())
			return;

		// The IN clause comes from the database provider, so its syntax follows the configured
		// database.
		update(indexed ? "updateRepositoryAsIndexed" : "updateRepositoryNotIndexed",
		                 dataAccessSupport.getDatabaseProvider().getInClause("id", repositories));
	}

	public void setAllUnIndexed() {
		// A null parameter map gives the statement no id restriction.
		update("updateRepositoryNotIndexed", (Map<String, Object>)null);
	}

	@Override
	public void preparePermissionCheck( EntityCache cache,  Collection<ScmRepositoryDto> objects) {
		// load all the projects into cache
		cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(objects));

		// precache repository related permissions
		cache.getUserPermissions(EntityCache.REPOSITORY_TYPE, PersistenceUtils.grabIds(objects));
	}

	@Override
	public ScmRepositoryDto checkPermissions( EntityCache cache,  ScmRepositoryDto object) {
		if (cache == null || cache.getUser() == null) {
			// no user specified, global data
			return object;
		}

		if (object == null || object.getId() == null) {
			// invalid object
			return object;
		}

		if (!object.isPublicRead()) {
			if (!cache.getUserPermissions(EntityCache.REPOSITORY_TYPE, object.getId()).contains("scm_repository_browse")
			&& (object.getProject() == null || !cache.getUserPermissions(EntityCache.PROJECT_TYPE, object.getProject().getId()).contains("scm_admin"))) {
				return null;
			}
		}

		return object;
	}

	@Override
	public ScmRepositoryDto createCacheEntry(EntityCache cache, ScmRepositoryDto object) {
		if (object != null) {
			ProjectDto defaultProject = cache.getProject(object.getProject());
			if (defaultProject != null) {
				object.setProject(defaultProject);
			}
			object.setCreatedBy(cache.getUser(object.getCreatedBy()));

			Constructor<? extends ScmRepositoryDto> roCtor = cacheEntryConstructorPerType.get(object.getClass());
			if (roCtor != null) {
				try {
					object = roCtor.newInstance(object);
				} catch (Throwable t) {
					log.error("createCacheEntry(" + object.getClass() + ") via " + roCtor + " failed", t);
				}
			} else {
				object = new ReadOnlyScmRepositoryDto(object);
			}
		}

		return object;
	}

	public void projectMembersChanged( ProjectDto project,  Collection<UserDto> removedMembers) throws Exception {
		if (project != null && project.getId() != null) {
			// The repository subscription rows are deleted through
			// "deleteRepositorySubscriptionsOfRemovedProjectMembers", keyed by the project id. The
			// user-id clause is added only when at least one removed member has an id.
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("projectId", project.getId());
			List<Integer> ids = PersistenceUtils.grabIds(removedMembers);
			if (ids != null && ids.size() > 0) {
				params.put("userIdNotInClause", DatabaseProviderFactory.getProvider().getInClause("user_id NOT", ids));
			}

			delete("deleteRepositorySubscriptionsOfRemovedProjectMembers", params);
		}
	}

	public void setSubscribers(final ScmRepositoryDto repository, final Collection<? extends NamedDto> subscribers) {
		if (repository != null && repository.getId() != null) {
			// A null repository or one without an id is ignored; otherwise this goes through the
			// map variant.
			setSubscribers(Collections.singletonMap(repository, subscribers));
		}
	}

	/**
	 * Replaces subscriptions rather than adding to them. Every key's existing rows are deleted
	 * first, so a repository mapped to a null or empty collection ends with no subscribers.
	 */
	public void setSubscribers(final Map<ScmRepositoryDto, Collection<? extends NamedDto>> mapping) {
		if (mapping != null && mapping.size() > 0) {

			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus tx) throws Exception {
					batch(sqlMap, 3, mapping.size(), "deleteRepositorySubscriptions", PersistenceUtils.grabIds(mapping.keySet()));

					Set<IdentifiableFieldValueDto> subscriptions = new HashSet<IdentifiableFieldValueDto>();

					for (Iterator<Map.Entry<ScmRepositoryDto, Collection<? extends NamedDto>>> iter = mapping.entrySet().iterator(); iter.hasNext(); ) {
						Map.Entry<ScmRepositoryDto, Collection<? extends NamedDto>> entry = iter.next();
						Collection<? extends NamedDto> list = entry.getValue();

						if (entry.getKey() != null && entry.getKey().getId() != null && list != null && list.size() > 0) {
							for (Iterator<? extends NamedDto> subscribers = list.iterator(); subscribers.hasNext(); ) {
								NamedDto subscriber = subscribers.next();

								if (subscriber != null && subscriber.getId() != null) {
									// A user subscriber is stored in the field-id slot and a role
									// in the type-id slot. Subscribers of any other NamedDto type
									// are silently dropped.
									if (subscriber instanceof UserDto) {
										subscriptions.add(new IdentifiableFieldValueDto(entry.getKey().getId(), subscriber.getId(), null, null));
									} else if (subscriber instanceof RoleDto) {
										subscriptions.add(new IdentifiableFieldValueDto(entry.getKey().getId(), null, null, subscriber.getId()));
									}
								}
							}
						}
					}
					batch(sqlMap, 1, 100, "createRepositorySubscription", subscriptions);

					return null;
				}
			});
		}
	}

	/**
	 * findById runs first, so an id that yields no repository returns an empty list, never null.
	 */
	public List<NamedDto> getSubscribers( UserDto user, Integer id) {
		List<NamedDto> result = null;

		ScmRepositoryDto repository = findById(user, id);
		if (repository != null) {
			result = getSubscribers(user, Collections.singleton(id)).get(repository);
		}

		return (result != null ? result : Collections.<NamedDto>emptyList());
	}

	/**
	 * Keys are the repositories found by findById. Repositories without subscription rows are
	 * absent from the map. A repository whose subscribers all fail to resolve still maps to an
	 * empty list, because the list is created before the lookup.
	 */
	public Map<ScmRepositoryDto, List<NamedDto>> getSubscribers(final UserDto user, final Collection<?> repositories) {
		Map<ScmRepositoryDto, List<NamedDto>> result = Collections.<ScmRepositoryDto, List<NamedDto>>emptyMap();

		Map<Integer, ScmRepositoryDto> repositoryMap = PersistenceUtils.createLookupMap(findById(user, repositories));
		if (repositoryMap != null && repositoryMap.size() > 0) {
			List<IdentifiableFieldValueDto> subscriptions = findListByIds("findRepositorySubscriptions", repositoryMap.keySet());
			if (subscriptions != null && subscriptions.size() > 0) {
				Set<Integer> roleIds = new HashSet<Integer>();
				for (Iterator<IdentifiableFieldValueDto> iter = subscriptions.iterator(); iter.hasNext(); ) {
					IdentifiableFieldValueDto subscription = iter.next();

					if (subscription.getTypeId() != null) {
						roleIds.add(subscription.getTypeId());
					}
				}

				EntityCache cache = EntityCache.getInstance(user);
				// All referenced roles are loaded in one call, so the cache.getRole calls below
				// hit the cache.
				cache.load(EntityCache.ROLE_TYPE, roleIds);

				result = new HashMap<ScmRepositoryDto, List<NamedDto>>(repositoryMap.size());

				for (Iterator<IdentifiableFieldValueDto> iter = subscriptions.iterator(); iter.hasNext(); ) {
					IdentifiableFieldValueDto subscription = iter.next();

					ScmRepositoryDto repository = repositoryMap.get(subscription.getId());
					if (repository != null) {
						List<NamedDto> list = result.get(repository);
						if (list == null) {
							result.put(repository, list = new ArrayList<NamedDto>());
						}

						NamedDto subscriber = null;
						// A row with a field id is a user subscription and wins over a role id
						// when both are set.
						if (subscription.getFieldId() != null) {
							subscriber = cache.getUser(subscription.getFieldId());
						} else if (subscription.getTypeId() != null) {
							subscriber = cache.getRole(subscription.getTypeId());
						}
						if (subscriber != null) {
							list.add(subscriber);
						}
					}
				}
			}
		}

		return result;
	}

	public void createDailySourceCodeStats(final DailySourceCodeStatsDto dailySourceCodeStats) {
		// Keeps one row per repository and date: the existing row for that date is deleted and the
		// new one inserted in the same transaction. A missing date defaults to now and is written
		// back onto the DTO.
		if (dailySourceCodeStats != null && dailySourceCodeStats.getRepository() != null && dailySourceCodeStats.getRepository().getId() != null) {
			doInTransaction(new TransactionCallback<DailySourceCodeStatsDto>() {
				@Override
				public DailySourceCodeStatsDto doInTransaction(SqlMapClient sqlMap, TransactionStatus tx) throws Exception {
					Date date = dailySourceCodeStats.getDate();
					if (date == null) {
						dailySourceCodeStats.setDate(date = new Date());
					}

					// delete old stats
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("repositoryId", dailySourceCodeStats.getRepository().getId());
					params.put("date", date);
					sqlMap.delete("deleteDailySourceCodeStats", params);

					// insert new stats
					sqlMap.insert("createDailySourceCodeStats", dailySourceCodeStats);
					return dailySourceCodeStats;
				}
			});
		}
	}

	/**
	 * Without a date, only repositoryId is passed. A null repositoryId does nothing.
	 */
	public void deleteDailySourceCodeStats(Integer repositoryId, Date date) {
		if (repositoryId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("repositoryId", repositoryId);
			if (date != null) {
				params.put("date", date);
			}

			delete("deleteDailySourceCodeStats", params);
		}
	}

	/**
	 * Returns null for a null id or no row. The repository is attached via findById(repositoryId),
	 * without a user.
	 */
	public DailySourceCodeStatsDto getDailySourceCodeStats(Integer repositoryId, Date date) {
		DailySourceCodeStatsDto result = null;

		if (repositoryId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("repositoryId", repositoryId);
			if (date != null) {
				params.put("date", date);
			}

			result = (DailySourceCodeStatsDto) findObject("findDailySourceCodeStats", params);
			if (result != null) {
				result.setRepository(findById(repositoryId));
			}
		}

		return result;
	}

	public DailySourceCodeStatsDto getLastDailySourceCodeStatsDto(Integer repositoryId) {
        // Passes a null date, so which row comes back is decided by the statement's no-date case.
        return getDailySourceCodeStats(repositoryId, null);
    }

	@Override
	public ScmPullRequestStats getPullRequestStatsByRepository(UserDto user, Integer repositoryId) {
		ScmPullRequestStats result = null;

		ScmRepositoryDto repository = findById(user, repositoryId);
		if (repository != null) {
	        result = (ScmPullRequestStats) findObject("findPullRequestStatsByRepository", repositoryId);
        }

		return result;
    }

	@Override
	protected Logger getLogger() {
		return log;
	}

	/**
	 * Computed on first use and cached. The trailing separator is stripped and backslashes become
	 * slashes, so "C:\cb\" becomes "C:/cb". cbPaths must be set before the first call.
	 */
	private String getCbHome() {
		if (cbHome == null) {
			cbHome = StringUtils.replace(StringUtils.stripEnd(cbPaths.getCbInstallDir(), File.separator), "\\", "/");
		}
		return cbHome;
	}

	/**
	 * Normalized like getCbHome, with forward slashes and no trailing separator, so it matches
	 * config values that storeConfig has normalized the same way.
	 */
	private String getRepositoryDir() {
		if (repoDir == null) {
			repoDir = StringUtils.replace(StringUtils.stripEnd(cbPaths.getManagedScmRepositoryTopDir().getAbsolutePath(), File.separator), "\\", "/");
		}
		return repoDir;
	}
}
