/*
 * Serves permission definitions from an in-memory map that is filled lazily from the
 * "findAllPermission" query and emptied after every create, update or delete, so the next lookup
 * refills it. Each permission is stored twice in that map, under its id and under its name, and
 * most finders go through getCachedItem, which runs loadCache when the map is empty. On top of the
 * cache, getDependencies builds fixed per-group-type rules that link sets of permissions.
 * applyChanges edits a caller's permission set from a text list of names. A single shared instance
 * is exposed through getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.CachedDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * DAO with cache ready for {@link PermissionDto}
 *
 */
public class PermissionDaoImpl extends AbstractDao implements PermissionDao, CachedDao<PermissionDto> {

	private static final Logger logger = Logger.getLogger(PermissionDaoImpl.class);

	/** This is a read-only cache of all the permission items; mappings: permission.id -> permission, permission.name -> permission. */
	private Map<Object, PermissionDto> allItems = new HashMap<Object, PermissionDto>();

	/** This is a cache of main permission inter-dependencies; e.g.: tracker_view -> tracker_admin. */
	private Map<Integer, Map<Set<PermissionDto>, Set<PermissionDto>>> dependencies = new HashMap<Integer, Map<Set<PermissionDto>, Set<PermissionDto>>>(4);

	/**
	 * Built when the class is initialised; getInstance always hands out this same object, so every
	 * caller shares one cache.
	 */
	private static PermissionDao instance = new PermissionDaoImpl();

	public static PermissionDao getInstance() {
		return instance;
	}

	/**
	 * Synchronized so the empty check and loadCache happen as one step. The returned list is a new
	 * ArrayList, so callers such as findByGroupTypeId may remove from it without touching the
	 * cache. Its capacity is half the map size because each permission occupies two keys.
	 */
	@Override
	public synchronized List<PermissionDto> findAll() {
		if (isCacheEmpty()) {
			loadCache();
		}

		//	Return only the items cached with Permission.id as keys, ignore Permission.name
		List<PermissionDto> result = new ArrayList<PermissionDto>(allItems.size() / 2);
		for (Map.Entry<Object, PermissionDto> entry : allItems.entrySet()) {
			//	As each permission is cached with two keys: id and name, we have to filter some
			if (entry.getKey() instanceof Integer) {
				result.add(entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Not supported here; any call throws UnsupportedOperationException.
	 */
	@Override
	public List<PermissionDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A null inUse flag is turned into TRUE, so only an explicit FALSE is stored as not in use.
	 * The cache is then cleared so the new row appears on the next read.
	 */
	@Override
	public void create(final PermissionDto permission) {
		if (!Boolean.FALSE.equals(permission.getInUse())) {
			permission.setInUse(Boolean.TRUE);
		}

		super.create("createPermission", permission);
		clearCache();
	}

	/**
	 * Same inUse rule as create: null or TRUE is saved as TRUE, and FALSE stays FALSE. The cache
	 * is cleared afterwards so stale copies are not served.
	 */
	@Override
	public void update(final PermissionDto permission) {
		if (!Boolean.FALSE.equals(permission.getInUse())) {
			permission.setInUse(Boolean.TRUE);
		}

		super.update("updatePermission", permission);
		clearCache();
	}

	/**
	 * Runs the "deletePermission" statement through the update path, then clears the cache so the
	 * next lookup reloads from the database.
	 */
	@Override
	public void delete(Integer permissionId) {
		super.update("deletePermission", permissionId);
		clearCache();
	}

	/**
	 * Looks up the Integer key in the shared map, loading the cache first if it is empty; a null
	 * or unknown id gives null.
	 */
	@Override
	public PermissionDto findById(Integer id) {
		return getCachedItem(id);
	}

	/**
	 * Resolves by the name key; String keys match exactly, so the lookup is case-sensitive.
	 */
	@Override
	public PermissionDto findByName(String name) {
		return getCachedItem(name);
	}

	/**
	 * Returns the immutable empty set when names is null, empty or matches nothing, so callers
	 * must copy the result before adding to it. The TreeSet is created only on the first hit and
	 * orders results by PermissionDto's natural ordering. Unknown names are skipped and repeated
	 * names collapse into one entry: ("tracker_admin", "nope", "tracker_admin") yields a
	 * one-element set if only tracker_admin exists.
	 */
	@Override
	public Set<PermissionDto> findByNames(String... names) {
		Set<PermissionDto> result = Collections.<PermissionDto> emptySet();

		if (names != null && names.length > 0) {
			for (String name : names) {
				PermissionDto permission = getCachedItem(name);
				if (permission != null) {
					if (result.isEmpty()) {
						result = new TreeSet<PermissionDto>();
					}
					result.add(permission);
				}
			}
		}

		return result;
	}

	/**
	 * Ids may be Integers, names or IdentifiableDto objects, since each goes through
	 * getCachedItem. The order of first appearance is kept, and duplicates are dropped with a
	 * linear contains check, so ids [7, 7, 9] give at most two items. Null or empty input returns
	 * an immutable empty list.
	 */
	@Override
	public List<PermissionDto> findById(Collection<?> permissionIds) {
		List<PermissionDto> found = Collections.<PermissionDto> emptyList();
		if (permissionIds != null && !permissionIds.isEmpty()) {
			found = new ArrayList<PermissionDto>(permissionIds.size());
			for (Object id : permissionIds) {
				PermissionDto perm = getCachedItem(id);
				if (perm != null && !found.contains(perm)) {
					found.add(perm);
				}
			}
		}

		return found;
	}

	/**
	 * Filters a fresh copy from findAll and keeps only permissions whose groupTypeId equals the
	 * argument; permissions with a null group type never match. A null argument yields an
	 * immutable empty list.
	 */
	@Override
	public List<PermissionDto> findByGroupTypeId(Integer groupTypeId) {
		List<PermissionDto> result = Collections.<PermissionDto> emptyList();

		if (groupTypeId != null) {
			result = findAll();
			for (Iterator<PermissionDto> it = result.iterator(); it.hasNext();) {
				PermissionDto perm = it.next();
				if (!groupTypeId.equals(perm.getGroupTypeId())) {
					it.remove();
				}
			}
		}

		return result;
	}

	/**
	 * Chooses by group type. For 2 and 4, every permission of that type is returned in a mutable
	 * HashSet. For 3, 5 and 18, only the listed names that exist are returned, through
	 * findByNames. Any other value, or null, gives an immutable empty set.
	 */
	@Override
	public Set<PermissionDto> getProjectAdminPermission(Integer groupTypeId) {
		Set<PermissionDto> result = Collections.<PermissionDto> emptySet();
		if (groupTypeId == null) {
			return result;
		}

		switch (groupTypeId) {
		case 2:
			result = new HashSet<PermissionDto>(findByGroupTypeId(groupTypeId));
			break;

		case 3:
			result = findByNames("issue_view", "issue_view_not_own", "issue_attachment_view", "issue_escalation_view", "issue_history_view", "tracker_subscribe", "tracker_subscribe_others",
					"tracker_subscribers_view", "issue_subscribe", "issue_subscribe_others");
			break;

		case 4:
			result = new HashSet<PermissionDto>(findByGroupTypeId(groupTypeId));
			break;

		case 5:
			result = findByNames("document_open");
			break;

		case 18:
			result = findByNames("scm_repository_admin", "scm_repository_browse");
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Builds all rule tables once, on the first call, and keeps them in the dependencies field.
	 * clearCache does not empty that field, so the stored PermissionDto objects are the ones found
	 * when the tables were built. Each entry maps a key set of permissions to the set linked to
	 * it, following the rule comments below. A group type with no table gets an empty map.
	 */
	@Override
	public Map<Set<PermissionDto>, Set<PermissionDto>> getDependencies(Integer groupTypeId) {
		Map<Set<PermissionDto>, Set<PermissionDto>> result = null;

		if (dependencies.isEmpty()) {
			// LinkedHashMap keeps the rules in insertion order, so callers that iterate see them
			// in the numbered order below. Keys are Sets, so a lookup must pass an equal set, not
			// a single permission.
			Map<Set<PermissionDto>, Set<PermissionDto>> projectPermissionDependencies = new LinkedHashMap<Set<PermissionDto>, Set<PermissionDto>>(16);

			//	Project permission -> permission
			//	1.1 members_view -> members_admin
			Set<PermissionDto> memberView = Collections.singleton(findByName("members_view"));
			// If a name is not in the cache, Collections.singleton holds null rather than failing,
			// so the rule is still added with a null member.
			Set<PermissionDto> memberAdmin = Collections.singleton(findByName("members_admin"));
			projectPermissionDependencies.put(memberView, memberAdmin);

			//	1.2 member_role_view -> member_role_admin
			Set<PermissionDto> roleView = Collections.singleton(findByName("member_role_view"));
			Set<PermissionDto> roleAdmin = Collections.singleton(findByName("member_role_admin"));
			projectPermissionDependencies.put(roleView, roleAdmin);

			//	1.3 cmdb_view -> cmdb_admin
			Set<PermissionDto> CMDBView = Collections.singleton(findByName("cmdb_view"));
			Set<PermissionDto> CMDBAdmin = Collections.singleton(findByName("cmdb_admin"));
			projectPermissionDependencies.put(CMDBView, CMDBAdmin);

			//	1.4 tracker_view -> tracker_admin tracker_report
			Set<PermissionDto> trackerView = Collections.singleton(findByName("tracker_view"));
			// findByNames may return the immutable empty set, so its result is copied into a
			// HashSet before being wrapped read-only.
			Set<PermissionDto> trackerAdmin = new HashSet<PermissionDto>(findByNames("tracker_admin", "tracker_report"));
			projectPermissionDependencies.put(trackerView, Collections.unmodifiableSet(trackerAdmin));

			//	1.5 forum_view -> forum_admin
			Set<PermissionDto> forumView = Collections.singleton(findByName("forum_view"));
			Set<PermissionDto> forumAdmin = Collections.singleton(findByName("forum_admin"));
			projectPermissionDependencies.put(forumView, forumAdmin);

			//	1.6 document_view->document_add
			Set<PermissionDto> documentView = Collections.singleton(findByName("document_view"));
			Set<PermissionDto> documentAdd = Collections.singleton(findByName("document_add"));
			projectPermissionDependencies.put(documentView, documentAdd);
			//	1.7 document_add->document_unpack
			Set<PermissionDto> documentUnpack = Collections.singleton(findByName("document_unpack"));
			// The same documentAdd set object is the value of rule 1.6 and the key of rule 1.7, so
			// the two rules share it.
			projectPermissionDependencies.put(documentAdd, documentUnpack);

			//	1.8 document_view wiki_space_view -> document_view_history, document_subscribe document_subscribe_others, document_subscribers_view
			Set<PermissionDto> artifactView = new HashSet<PermissionDto>(findByNames("document_view", "wiki_space_view"));
			Set<PermissionDto> artifactPerms = new HashSet<PermissionDto>(findByNames("document_view_history", "document_subscribe", "document_subscribe_others", "document_subscribers_view"));
			projectPermissionDependencies.put(Collections.unmodifiableSet(artifactView), Collections.unmodifiableSet(artifactPerms));

			//	1.9 document_subscribe -> document_subscribe_others
			Set<PermissionDto> subscribeOwn = Collections.singleton(findByName("document_subscribe"));
			Set<PermissionDto> subscribeOther = Collections.singleton(findByName("document_subscribe_others"));
			projectPermissionDependencies.put(subscribeOwn, subscribeOther);

			//	1.10 scm_view -> scm_admin scm_repository_push scm_repository_update_changeset scm_repository_browse
			Set<PermissionDto> scmView = Collections.singleton(findByName("scm_view"));
			Set<PermissionDto> scmPerms = new HashSet<PermissionDto>(findByNames("scm_admin", "scm_repository_push", "scm_repository_update_changeset", "scm_repository_browse"));
			projectPermissionDependencies.put(scmView, Collections.unmodifiableSet(scmPerms));

			dependencies.put(EntityCache.PROJECT_TYPE, Collections.unmodifiableMap(projectPermissionDependencies));

			//	Tracker permission -> permission
			Map<Set<PermissionDto>, Set<PermissionDto>> issuePermissionDependencies = new LinkedHashMap<Set<PermissionDto>, Set<PermissionDto>>(8);
			//	2.1 issue_view issue_view_not_own -> all the other tracker permissions
			Set<PermissionDto> issueView = new HashSet<PermissionDto>(findByNames("issue_view", "issue_view_not_own"));

			// Takes every permission of the tracker group type; the following removeAll drops the
			// two view permissions, so the rule links the view pair to all the remaining tracker
			// permissions.
			Set<PermissionDto> issuePerms = new HashSet<PermissionDto>(findByGroupTypeId(EntityCache.TRACKER_TYPE));
			issuePerms.removeAll(issueView); //	Remove issue_view & issue_view_not_own

			issuePermissionDependencies.put(Collections.unmodifiableSet(issueView), Collections.unmodifiableSet(issuePerms));

			//	2.2 only if issue_edit_not_own exists
			PermissionDto issueEdit = findByName("issue_edit_not_own");
			// The 2.2 rules are added only when issue_edit_not_own is in the cache; otherwise the
			// tracker table has no edit-related entries.
			if (issueEdit != null) {
				//	issue_view_not_own -> issue_edit_not_own
				Set<PermissionDto> viewAny = Collections.singleton(findByName("issue_view_not_own"));
				Set<PermissionDto> editAny = Collections.singleton(issueEdit);
				issuePermissionDependencies.put(viewAny, editAny);

				//	issue_edit issue_edit_not_own -> issue_mass_edit, issue_close, issue_delete
				Set<PermissionDto> edit = new HashSet<PermissionDto>(findByNames("issue_edit", "issue_edit_not_own"));
				Set<PermissionDto> close = new HashSet<PermissionDto>(findByNames("issue_mass_edit", "issue_close", "issue_delete"));
				issuePermissionDependencies.put(Collections.unmodifiableSet(edit), Collections.unmodifiableSet(close));
			}

			//	2.3 issue_subscribe -> issue_subscribe_others
			subscribeOwn = Collections.singleton(findByName("issue_subscribe"));
			// subscribeOwn and subscribeOther are reused from the project rules. Each put stores
			// new singleton objects, so the earlier entries are unaffected.
			subscribeOther = Collections.singleton(findByName("issue_subscribe_others"));
			issuePermissionDependencies.put(subscribeOwn, subscribeOther);

			//	2.4 tracker_subscribe -> tracker_subscribe_others
			subscribeOwn = Collections.singleton(findByName("tracker_subscribe"));
			subscribeOther = Collections.singleton(findByName("tracker_subscribe_others"));
			issuePermissionDependencies.put(subscribeOwn, subscribeOther);

			//	2.5 issue_attachment_view -> issue_comment_add, issue_attachment_add, issue_attachment_edit, issue_attachment_edit_own
			Set<PermissionDto> attachmentView = Collections.singleton(findByName("issue_attachment_view"));
			Set<PermissionDto> attachmentPerms = new HashSet<PermissionDto>(findByNames("issue_comment_add", "issue_attachment_add", "issue_attachment_edit", "issue_attachment_edit_own"));
			issuePermissionDependencies.put(attachmentView, Collections.unmodifiableSet(attachmentPerms));

			dependencies.put(EntityCache.TRACKER_TYPE, Collections.unmodifiableMap(issuePermissionDependencies));

			//	Forum permission -> permission
			Map<Set<PermissionDto>, Set<PermissionDto>> forumPermissionDependencies = new LinkedHashMap<Set<PermissionDto>, Set<PermissionDto>>(8);

			//	3.1 message_view message_view_not_own -> all the other forum permissions
			Set<PermissionDto> messageView = new HashSet<PermissionDto>(findByNames("message_view", "message_view_not_own"));

			// Same pattern as rule 2.1: all forum-type permissions minus the two message view
			// permissions.
			Set<PermissionDto> messagePerms = new HashSet<PermissionDto>(findByGroupTypeId(EntityCache.FORUM_TYPE));
			messagePerms.removeAll(messageView); //	Remove message_view & message_view_not_own

			forumPermissionDependencies.put(Collections.unmodifiableSet(messageView), Collections.unmodifiableSet(messagePerms));

			//	message_view_not_own -> message_edit_not_own
			Set<PermissionDto> viewAnyMessage = Collections.singleton(findByName("message_view_not_own"));
			Set<PermissionDto> editAnyMessage = Collections.singleton(findByName("message_edit_not_own"));
			forumPermissionDependencies.put(viewAnyMessage, editAnyMessage);

			//	message_edit message_edit_not_own -> message_delete
			Set<PermissionDto> messageEdit = new HashSet<PermissionDto>(findByNames("message_edit", "message_edit_not_own"));
			Set<PermissionDto> messageDelete = Collections.singleton(findByName("message_delete"));

			// messageDelete is already an immutable singleton, so only the key set needs wrapping.
			forumPermissionDependencies.put(Collections.unmodifiableSet(messageEdit), messageDelete);

			//	3.2 forum_subscribe -> forum_subscribe_others
			subscribeOwn = Collections.singleton(findByName("forum_subscribe"));
			subscribeOther = Collections.singleton(findByName("forum_subscribe_others"));
			forumPermissionDependencies.put(subscribeOwn, subscribeOther);

			dependencies.put(EntityCache.FORUM_TYPE, Collections.unmodifiableMap(forumPermissionDependencies));

			//	Repository permission -> permission
			Map<Set<PermissionDto>, Set<PermissionDto>> repositoryPermissionDependencies = new LinkedHashMap<Set<PermissionDto>, Set<PermissionDto>>(4);

			//	4.1 scm_repository_browse -> scm_repository_clone scm_repository_fork scm_repository_push scm_repository_create_remote_branch
			Set<PermissionDto> browseRepository = Collections.singleton(findByName("scm_repository_browse"));
			Set<PermissionDto> repositoryPerms = new HashSet<PermissionDto>(findByNames("scm_repository_clone", "scm_repository_fork", "scm_repository_push", "scm_repository_create_remote_branch"));
			repositoryPermissionDependencies.put(browseRepository, Collections.unmodifiableSet(repositoryPerms));

			//	4.2 scm_repository_admin scm_repository_push -> scm_repository_update_changeset
			Set<PermissionDto> adminRepository = new HashSet<PermissionDto>(findByNames("scm_repository_admin", "scm_repository_push"));
			Set<PermissionDto> updateCommits = Collections.singleton(findByName("scm_repository_update_changeset"));
			repositoryPermissionDependencies.put(Collections.unmodifiableSet(adminRepository), updateCommits);

			dependencies.put(EntityCache.REPOSITORY_TYPE, Collections.unmodifiableMap(repositoryPermissionDependencies));
		}

		// The lookup runs whether or not the tables were just built. A group type with no table,
		// including null, returns null from the HashMap and becomes the immutable empty map.
		result = dependencies.get(groupTypeId);

		return (result != null) ? result : Collections.<Set<PermissionDto>, Set<PermissionDto>> emptyMap();
	}

	/**
	 * Mutates and returns the given set. If the group type or set is null, or changes is blank,
	 * the set is returned untouched. Tokens are split on commas, spaces and tabs and applied left
	 * to right: a leading + or no sign grants, and - or ! revokes. For example, "-*, issue_view
	 * !issue_delete" first empties the set, then adds issue_view, then removes issue_delete. The
	 * set must be mutable, since an immutable empty set throws on add or clear.
	 */
	@Override
	public Set<PermissionDto> applyChanges(Integer groupTypeId, Set<PermissionDto> permissions, String changes) {
		if (groupTypeId != null && permissions != null && StringUtils.isNotBlank(changes)) {
			StringTokenizer parser = new StringTokenizer(changes, ", \t");
			while (parser.hasMoreTokens()) {
				String permName = StringUtils.trimToNull(parser.nextToken());
				if (permName != null) {
					boolean grant = true;
					if (permName.startsWith("+")) {
						permName = permName.substring(1);
					} else if (permName.startsWith("-") || permName.startsWith("!")) {
						grant = false;
						permName = permName.substring(1);
					}

					// A granted "*" adds every permission of the group type whose inUse is TRUE.
					// "-*" or "!*" clears the whole set, including permissions of other group
					// types.
					if ("*".equals(permName)) {
						if (grant) {
							for (PermissionDto permission : findByGroupTypeId(groupTypeId)) {
								if (Boolean.TRUE.equals(permission.getInUse())) {
									permissions.add(permission);
								}
							}
						} else {
							permissions.clear();
						}
					} else {
						// Unknown names and permissions from another group type are ignored
						// silently. Unlike "*", a named grant does not check inUse.
						PermissionDto permission = getCachedItem(permName);
						if (permission != null && groupTypeId.equals(permission.getGroupTypeId())) {
							if (grant) {
								permissions.add(permission);
							} else {
								permissions.remove(permission);
							}
						}
					}
				}
			}
		}

		return permissions;
	}

	/**
	 * Skips a permission that lacks an id or a name, so every cached entry is reachable by both
	 * keys. A later permission with the same id or name replaces the earlier mapping.
	 */
	@Override
	public synchronized void cacheItem(PermissionDto permission) {
		if (permission == null || permission.getId() == null || permission.getName() == null) {
			return;
		}

		allItems.put(permission.getId(), permission);
		allItems.put(permission.getName(), permission);
	}

	@Override
	public synchronized PermissionDto getCachedItem(Object key) {
		// Passing a DTO looks it up by its id, so any object with the same id resolves to the
		// cached instance.
		if (key instanceof IdentifiableDto) {
			key = ((IdentifiableDto)key).getId();
		}

		if (key != null) {
			// The cache is reloaded lazily on first access. The method holds the instance lock,
			// so no reader sees the cache while another thread clears or refills it.
			if (isCacheEmpty()) {
				//	double checked locking
				synchronized (this) {
					// The inner synchronized block re-enters the lock the method already holds, so
					// it adds no further exclusion.
					if (isCacheEmpty()) {
						loadCache();
					}
				}
			}

			return allItems.get(key);
		}

		// A null key, or a DTO with a null id, returns null without loading the cache.
		return null;
	}

	/**
	 * Clears before refilling, so rows removed from the database disappear from the cache. The
	 * pseudo permission "any" with PermissionDto.ANY_ID is always added. This keeps the map
	 * non-empty even after a load that returns no rows, so isCacheEmpty does not trigger a reload
	 * on every call.
	 */
	protected synchronized void loadCache() {
		List<PermissionDto> items = findList("findAllPermission");
		getLogger().info("Loaded " + items.size() + " permissions");

		allItems.clear();
		for (PermissionDto permission : items) {
			cacheItem(permission);
		}

		PermissionDto anyPermission = new PermissionDto();
		anyPermission.setId(PermissionDto.ANY_ID);
		anyPermission.setName("any");
		cacheItem(anyPermission);
	}

	@Override
	public synchronized void clearCache() {
		allItems.clear();
	}

	/**
	 * Emptiness is the only trigger for reloading. There is no expiry, so the map stays as loaded
	 * until clearCache runs.
	 */
	@Override
	public synchronized boolean isCacheEmpty() {
		return allItems.isEmpty();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

}
