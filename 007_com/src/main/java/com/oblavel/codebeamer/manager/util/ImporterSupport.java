/*
 * Keeps the state of one import run: a string-keyed map holding the request, acting user and date,
 * plus lazily created caches of users, groups, projects, trackers (per project name), tracker
 * views (per project and tracker name), tracker items (by id) and unresolved references. Each
 * get*Reference method checks its cache, then falls back to EntityCache, the DAOs or UserManager,
 * and caches what it finds. When a project, tracker, view or item is not found, a proxy
 * placeholder is cached under its name or id. A later add* call with the same key replaces it and
 * sets the proxy's target, so earlier holders of the proxy see the real id. Pseudo ids count down
 * from Integer.MAX_VALUE to tag entities not yet stored.
 */
package com.oblavel.codebeamer.manager.util;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to support importers to remember the already imported entities
 * and resolve existing ones.
 */
@SuppressWarnings("serial")
public class ImporterSupport extends HashMap<String, Object> {

	/**
	 * Next pseudo artifact id to hand out; it only decreases, so every id above it has already
	 * been issued. After two calls it holds MAX_VALUE - 2, and ids MAX_VALUE and MAX_VALUE - 1 are
	 * taken.
	 */
	private int lastArtifactId = Integer.MAX_VALUE;

	private int lastTrackerItemId = Integer.MAX_VALUE;

	/**
	 * Keyed both by user name (String) and by id (Integer), plus any aliases, so one user appears
	 * under several keys of mixed types.
	 */
	private Map<Object, UserDto> users;

	private Map<Object, UserGroup> groups;

	/**
	 * Keyed by project name and, for projects loaded from storage, also by id; may hold
	 * ProjectProxy placeholders under a name.
	 */
	private Map<Object, ProjectDto> projects;

	/**
	 * Outer key is the project name; each inner map is keyed by tracker id and tracker name.
	 */
	private Map<String, Map<Object, TrackerDto>> projectTrackers;

	/**
	 * Project name, then tracker name, then a map keyed by view id and view name.
	 */
	private Map<String, Map<String, Map<Object, TrackerViewDto>>> projectTrackerViews;

	/**
	 * Keyed by the id the caller supplies, which may be a pseudo id rather than the item's own id.
	 */
	private Map<Integer, TrackerItemDto> trackerItems;

	private Set<VersionReferenceDto<?>> unresolvedReferences;

	
	/**
	 * Stored as an entry of this map under "request"; null removes the entry, so getRequest then
	 * returns null.
	 */
	public void setRequest(HttpServletRequest request) {
		if (request != null) {
			put("request", request);
		} else {
			remove("request");
		}
	}

	public HttpServletRequest getRequest() {
		Object request = get("request");
		// The type check also yields null when the key is absent or holds some other type put
		// there directly.
		return (request instanceof HttpServletRequest) ? (HttpServletRequest)request : null;
	}


	public void setUser(UserDto user) {
		if (user != null) {
			put("user", user);
		} else {
			remove("user");
		}
	}

	public UserDto getUser() {
		Object user = get("user");
		return (user instanceof UserDto) ? (UserDto)user : null;
	}



	public void setDate(Date date) {
		if (date != null) {
			put("date", date);
		} else {
			remove("date");
		}
	}

	public Date getDate() {
		Object date = get("date");
		return (date instanceof Date) ? (Date)date : null;
	}

	/**
	 * Post-decrement: the first call returns Integer.MAX_VALUE, the next MAX_VALUE - 1, and so on.
	 */
	public Integer pseudoArtifactId() {
		return new Integer(lastArtifactId--);
	}

	public Predicate<ArtifactDto> pseudoArtifactIdPredicate() {
		return new Predicate<ArtifactDto>() {

			// Reads lastArtifactId when applied, not when created, so ids issued after the
			// predicate was built also match.
			public boolean apply(ArtifactDto artifact) {
				return artifact != null && artifact.getId() != null &&
					artifact.getId().intValue() > lastArtifactId;
			}
		};
	}

	public Integer pseudoTrackerItemId() {
		return new Integer(lastTrackerItemId--);
	}

	public Predicate<TrackerItemDto> pseudoTrackerItemIdPredicate() {
		return new Predicate<TrackerItemDto>() {

			// Same live comparison as the artifact predicate, against the tracker item counter.
			public boolean apply(TrackerItemDto item) {
				return item != null && item.getId() != null &&
					item.getId().intValue() > lastTrackerItemId;
			}
		};
	}

	/**
	 * Not cached here; each call goes to the role DAO.
	 */
	public RoleDto getRoleReference(Integer id, String name) {
		return RoleDaoImpl.getInstance().getRole(id, name);
	}

	public boolean hasUserReference(Object key) {
		// False when no user has been cached yet or the key is null.
		return users != null && key != null ? users.containsKey(key) : false;
	}

	public UserDto getUserReference(Integer id, String name) {
		UserDto user = null;

		// Looks up by id first; if there is no id, no hit, or the cached user's name differs from
		// the given name, the name lookup wins. If id 5 is cached as "bob" but name is "alice",
		// the entry for "alice" is used.
		if (users != null && (id == null || (user = users.get(id)) == null ||
			(name != null && !StringUtils.equals(user.getName(), name))))
			user = users.get(name);

		if (user == null) {
			// Same id-then-name order against EntityCache and then the user DAO by name.
			if (id == null || (user = EntityCache.getInstance(null).getUser(id)) == null ||
				(name != null && !StringUtils.equals(user.getName(), name)))
				user = UserDaoImpl.getInstance().findByName(name);

			// Caches under name and id; a null result is not cached, so a miss is looked up again
			// on the next call.
			addUserReference(user);
		}

		return user;
	}

	public void addUserReference(UserDto user) {
		if (user != null && user.getName() != null) {
			if (users == null)
				users = new HashMap<Object, UserDto>();

			UserDto proxy = users.put(user.getName(), user);

			if (user.getId() != null)
				users.put(user.getId(), user);
		}
	}

	/**
	 * Has no effect until the users map exists, and overwrites whatever is stored under the alias,
	 * including a real user name.
	 */
	public void addUserAlias(String alias, UserDto user) {
		if (alias != null && user != null && users != null)
			users.put(alias, user);
	}



	/**
	 * Same id-then-name order as getUserReference, with both fallbacks going to UserManager.
	 */
	public UserGroup getGroupReference(Integer id, String name) {
		UserGroup group = null;

		if (groups != null && (id == null || (group = groups.get(id)) == null ||
			(name != null && !StringUtils.equals(group.getName(), name))))
			group = groups.get(name);

		if (group == null) {
			if (id == null || (group = UserManager.getInstance().getUserGroup(id)) == null ||
				(name != null && !StringUtils.equals(group.getName(), name)))
				group = UserManager.getInstance().getUserGroup(name);

			addGroupReference(group);
		}

		return group;
	}

	public void addGroupReference(UserGroup group) {
		if (group != null && group.getName() != null) {
			if (groups == null)
				groups = new HashMap<Object, UserGroup>();

			UserGroup proxy = groups.put(group.getName(), group);

			if (group.getId() != null)
				groups.put(group.getId(), group);
		}
	}

	public void addGroupAlias(String alias, UserGroup group) {
		// An existing key is never overwritten, so an alias cannot shadow a real group name or an
		// earlier alias.
		if (alias != null && group != null && groups != null && !groups.containsKey(alias))
			groups.put(alias, group);
	}


	/**
	 * Placeholder for a project named in the import but not found; only the id and object id
	 * delegate to the target once it is set.
	 */
	public static class ProjectProxy extends ProjectDto {

		private ProjectDto target;


		public ProjectProxy(String name) {
			super(null, name);
		}

		@Override
		public Integer getId() {
			return target != null ? target.getId() : super.getId();
		}

		@Override
		public Integer getObjectId() {
			return target != null ? target.getObjectId() : super.getObjectId();
		}

		public ProjectDto getTarget() {
			return target;
		}

		public void setTarget(ProjectDto target) {
			this.target = target;
		}
	}

	/**
	 * Replaces the name entry only, not any id entry; if a proxy held that name, it is pointed at
	 * the new project.
	 */
	public void addProjectReference(ProjectDto project) {
		if (project != null && project.getName() != null) {
			if (projects == null)
				projects = new HashMap<Object, ProjectDto>();

			ProjectDto proxy = projects.put(project.getName(), project);
			if (proxy instanceof ProjectProxy)
				((ProjectProxy)proxy).setTarget(project);
		}
	}

	/**
	 * The name takes precedence over the id. With a name the result is never null, because a miss
	 * creates a ProjectProxy; an id-only miss returns null.
	 */
	public ProjectDto getProjectReference(Integer id, String name) {
		ProjectDto project = null;

		if (id != null || name != null) {
			if (projects == null)
				projects = new HashMap<Object, ProjectDto>();

			if (name != null) {
				if ((project = projects.get(name)) == null) {
					if ((project = ProjectDaoImpl.getInstance().findByName(name)) != null) {
						projects.put(project.getId(), project);
						projects.put(project.getName(), project);
					} else {
						// The proxy is cached under its name only; its id reads as null until
						// addProjectReference sets its target.
						projects.put(name, project = new ProjectProxy(name));
					}
				}
			} else {
				if ((project = projects.get(id)) == null &&
					(project = EntityCache.getInstance(null).getProject(id)) != null) {
					projects.put(project.getId(), project);
					projects.put(project.getName(), project);
				}
			}

		}

		return project;
	}


	/**
	 * Placeholder for a tracker not found in its project; the id and project delegate to the
	 * target once it is set.
	 */
	public static class TrackerProxy extends TrackerDto {

		private TrackerDto target;


		public TrackerProxy(ProjectDto project, String name) {
			super(null, name);
			setProject(project);
		}

		@Override
		public Integer getId() {
			return target != null ? target.getId() : super.getId();
		}

		@Override
		public ProjectDto getProject() {
			return target != null ? target.getProject() : super.getProject();
		}


		public TrackerDto getTarget() {
			return target;
		}

		public void setTarget(TrackerDto target) {
			this.target = target;
		}
	}

	/**
	 * Requires a named tracker in a named project; the first touch of a project's tracker map also
	 * preloads that project's stored trackers.
	 */
	public void addTrackerReference(TrackerDto tracker) {
		if (tracker != null && tracker.getProject() != null &&
			tracker.getProject().getName() != null && tracker.getName() != null) {
			Map<Object, TrackerDto> trackers = null;

			if (projectTrackers == null)
				projectTrackers = new HashMap<String, Map<Object, TrackerDto>>();
			else
				trackers = projectTrackers.get(tracker.getProject().getName());

			if (trackers == null) {
				projectTrackers.put(tracker.getProject().getName(), trackers =
					new HashMap<Object, TrackerDto>());

				// Preloading is skipped when the project has no object id, so the map then holds
				// only trackers added during the import.
				if (tracker.getProject().getObjectId() != null) {
					for (TrackerDto found : TrackerDaoImpl.getInstance().
						findByProjectId(tracker.getProject().getId())) {
						trackers.put(found.getId(), found);
						trackers.put(found.getName(), found);
					}
				}
			}

			// Replaces any entry under this name, including a preloaded tracker; the id key is
			// left as it was.
			TrackerDto proxy = trackers.put(tracker.getName(), tracker);
			if (proxy instanceof TrackerProxy)
				((TrackerProxy)proxy).setTarget(tracker);
		}
	}

	/**
	 * Builds and preloads the per-project tracker map just as addTrackerReference does, so either
	 * may be called first.
	 */
	public TrackerDto getTrackerReference(ProjectDto project, Integer id, String name) {
		TrackerDto tracker = null;

		if (project != null && project.getName() != null && (id != null || name != null)) {
			Map<Object, TrackerDto> trackers = null;

			if (projectTrackers == null)
				projectTrackers = new HashMap<String, Map<Object, TrackerDto>>();
			else
				trackers = projectTrackers.get(project.getName());

			if (trackers == null) {
				projectTrackers.put(project.getName(), trackers =
					new HashMap<Object, TrackerDto>());

				if (	project.getObjectId() != null) {
					for (TrackerDto found : TrackerDaoImpl.getInstance().
						findByProjectId(project.getId())) {
						trackers.put(found.getId(), found);
						trackers.put(found.getName(), found);
					}
				}

			}

			// The name wins over the id; a name miss caches a TrackerProxy, while an id is found
			// only among preloaded trackers and may give null.
			if (name != null) {
				if ((tracker = trackers.get(name)) == null)
					trackers.put(name, tracker = new TrackerProxy(project, name));
			} else if (id != null)
				tracker = trackers.get(id);
		}

		return tracker;
	}


	/**
	 * Placeholder for a tracker view; only getId delegates to the target, other properties stay
	 * those of the placeholder.
	 */
	public static class TrackerViewProxy extends TrackerViewDto {

		private TrackerViewDto target;


		public TrackerViewProxy(TrackerDto tracker, String name) {
			setParent(tracker);
			setName(name);
		}

		@Override
		public Integer getId() {
			return target != null ? target.getId() : super.getId();
		}

		public TrackerViewDto getTarget() {
			return target;
		}

		public void setTarget(TrackerViewDto target) {
			this.target = target;
		}
	}

	/**
	 * Requires project, tracker and view names; views are grouped by project name, then by tracker
	 * name.
	 */
	public void addTrackerViewReference(TrackerDto tracker, TrackerViewDto view) {
		if (tracker != null && tracker.getProject() != null &&
			tracker.getProject().getName() != null && tracker.getName() != null &&
			view != null && view.getName() != null) {
			ProjectDto project = tracker.getProject();
			Map<String, Map<Object, TrackerViewDto>> trackerViews = null;
			Map<Object, TrackerViewDto> views = null;

			if (projectTrackerViews == null)
				projectTrackerViews = new HashMap<String, Map<String, Map<Object, TrackerViewDto>>>();
			else
				trackerViews = projectTrackerViews.get(project.getName());

			if (trackerViews == null)
				projectTrackerViews.put(project.getName(), trackerViews =
					new HashMap<String, Map<Object, TrackerViewDto>>());
			else
				views = trackerViews.get(tracker.getName());

			if (views == null) {
				trackerViews.put(tracker.getName(), views = new HashMap<Object, TrackerViewDto>());

				// Views are preloaded only for a stored tracker whose version is its head
				// revision; otherwise the map starts empty.
				if (	project.getObjectId() != null && tracker.getId() != null &&
					tracker.getVersion().equals(tracker.getHeadRevision())) {
					for (TrackerViewDto found : TrackerViewDaoImpl.getInstance().
						findAll(null, tracker.getId(), null)) {
						views.put(found.getId(), found);
						views.put(found.getName(), found);
					}
				}
			}

			// As with trackers, a placeholder under this name is pointed at the added view.
			TrackerViewDto proxy = views.put(view.getName(), view);
			if (proxy instanceof TrackerViewProxy)
				((TrackerViewProxy)proxy).setTarget(view);
		}
	}

	/**
	 * Mirrors addTrackerViewReference for map creation and preloading, then resolves like
	 * getTrackerReference.
	 */
	public TrackerViewDto getTrackerViewReference(TrackerDto tracker, Integer id, String name) {
		TrackerViewDto view = null;
		ProjectDto project;

		if (tracker != null && (project = tracker.getProject()) != null &&
			project.getName() != null && tracker.getName() != null &&
			(id != null || name != null)) {
			Map<String, Map<Object, TrackerViewDto>> trackerViews = null;
			Map<Object, TrackerViewDto> views = null;

			if (projectTrackerViews == null)
				projectTrackerViews = new HashMap<String, Map<String, Map<Object, TrackerViewDto>>>();
			else
				trackerViews = projectTrackerViews.get(project.getName());

			if (trackerViews == null)
				projectTrackerViews.put(project.getName(), trackerViews =
					new HashMap<String, Map<Object, TrackerViewDto>>());
			else
				views = trackerViews.get(tracker.getName());

			if (views == null) {
				trackerViews.put(tracker.getName(), views = new HashMap<Object, TrackerViewDto>());

				if (	project.getObjectId() != null && tracker.getId() != null &&
					tracker.getVersion().equals(tracker.getHeadRevision())) {
					for (TrackerViewDto found : TrackerViewDaoImpl.getInstance().
						findAll(null, tracker.getId(), null)) {
						views.put(found.getId(), found);
						views.put(found.getName(), found);
					}
				}
			}

			// A name miss creates a TrackerViewProxy; an id-only lookup may return null.
			if (name != null) {
				if ((view = views.get(name)) == null)
					views.put(name, view = new TrackerViewProxy(tracker, name));
			} else if (id != null)
				view = views.get(id);
		}

		return view;
	}


	/**
	 * Placeholder for a tracker item referenced before it is imported. Id, name, tracker and
	 * parent delegate to the target, but children stay on the proxy itself, which is why
	 * addTrackerItemReference moves them.
	 */
	public static class TrackerItemProxy extends TrackerItemDto {

		private TrackerItemDto target;


		public TrackerItemProxy(TrackerDto tracker, String name) {
			setTracker(tracker);
			setName(name);
		}

		@Override
		public Integer getId() {
			return target != null ? target.getId() : super.getId();
		}

		@Override
		public String getName() {
			return target != null ? target.getName() : super.getName();
		}

		@Override
		public TrackerDto getTracker() {
			return target != null ? target.getTracker() : super.getTracker();
		}

		@Override
		public IdentifiableDto getParent() {
			return target != null ? target.getParent() : super.getParent();
		}


		public TrackerItemDto getTarget() {
			return target;
		}

		public void setTarget(TrackerItemDto target) {
			this.target = target;
		}
	}

	public void addTrackerItemReference(TrackerItemDto item) {
		if (item != null) {
			addTrackerItemReference(item.getId(), item);
		}
	}

	/**
	 * The item must have a tracker and its own id, yet it is cached under the given id, which may
	 * differ from item.getId().
	 */
	public void addTrackerItemReference(Integer id, TrackerItemDto item) {
		if (id != null && item != null && item.getTracker() != null && item.getId() != null) {
			if (trackerItems == null)
				trackerItems = new HashMap<Integer, TrackerItemDto>();

			TrackerItemDto proxy = trackerItems.put(id, item);
			if (proxy instanceof TrackerItemProxy) {
				((TrackerItemProxy)proxy).setTarget(item);

				// Children gathered on the placeholder move to the real item, with the item's own
				// children appended to the proxy's list. Proxy children [A] and item children [B]
				// give the item [A, B].
				List<TrackerItemDto> children = proxy.getChildren();
				if (children != null && children.size() > 0) {
					if (item.getChildren() != null && item.getChildren().size() > 0)
						children.addAll(item.getChildren());
					item.setChildren(children);
				}
			}
 		}
	}

	/**
	 * Read-only lookup: never creates a proxy, and returns null before any item is cached.
	 */
	public TrackerItemDto getTrackerItemReference(Integer id) {
		return id != null && trackerItems != null ? trackerItems.get(id) : null;
	}

	/**
	 * A null id returns null. On a miss a TrackerItemProxy is cached under the id, and tracker and
	 * name are used only to build it.
	 */
	public TrackerItemDto getTrackerItemReference(TrackerDto tracker, Integer id, String name) {
		TrackerItemDto item = null;

		if (id != null) {
			if (trackerItems == null)
				trackerItems = new HashMap<Integer, TrackerItemDto>();

			if ((item = trackerItems.get(id)) == null)
				trackerItems.put(id, item = new TrackerItemProxy(tracker, name));
		}

		return item;
	}


	/**
	 * Dispatches on the reference's type id; any other type yields null. A non-null result that is
	 * a ReferableDto is also set on the reference.
	 */
	public NamedDto resolveReference(ReferenceDto reference, ProjectDto project,
		TrackerDto tracker) {
		NamedDto result = null;

		if (reference != null && reference.getTypeId() != null &&
			(reference.getId() != null || reference.getName() != null)) {
			if (EntityCache.PROJECT_TYPE.equals(reference.getTypeId()))
				result = getProjectReference(reference.getId(), reference.getName());
			else if (EntityCache.TRACKER_TYPE.equals(reference.getTypeId()))
				result = getTrackerReference(project, reference.getId(), reference.getName());
			else if (EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId()))
				result = getTrackerItemReference(tracker, reference.getId(), reference.getName());
			else if (EntityCache.USER_TYPE.equals(reference.getTypeId()))
				result = getUserReference(reference.getId(), reference.getName());
			else if (EntityCache.ROLE_TYPE.equals(reference.getTypeId()))
				result = getRoleReference(reference.getId(), reference.getName());

			if (result instanceof ReferableDto)
				reference.setDto((ReferableDto)result);
		}

		return result;
	}


	/**
	 * Ignored unless the reference has a type id and an id; the HashSet drops references equal to
	 * one already held.
	 */
	public void addUnresolvedReference(VersionReferenceDto<?> reference) {
		if (reference != null && reference.getTypeId() != null && reference.getId() != null) {
			if (unresolvedReferences == null)
				unresolvedReferences = new HashSet<VersionReferenceDto<?>>();

			unresolvedReferences.add(reference);
		}
	}

	/**
	 * Returns the live set, or null if nothing has been added since construction or clear().
	 */
	public Set<VersionReferenceDto<?>> getUnresolvedReferences() {
		return unresolvedReferences;
	}


	/**
	 * Each cache is emptied and set to null so the next call recreates it; super.clear() also
	 * drops the request, user and date. The pseudo id counters are not reset.
	 */
	public void clear() {
		if (users != null) {
			users.clear();
			users = null;
		}

		if (groups != null) {
			groups.clear();
			groups = null;
		}

		if (projects != null) {
			projects.clear();
			projects = null;
		}

		if (projectTrackers != null) {
			projectTrackers.clear();
			projectTrackers = null;
		}

		if (projectTrackerViews != null) {
			projectTrackerViews.clear();
			projectTrackerViews = null;
		}

		if (trackerItems != null) {
			trackerItems.clear();
			trackerItems = null;
		}

		if (unresolvedReferences != null) {
			unresolvedReferences.clear();
			unresolvedReferences = null;
		}

		super.clear();
	}

	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}

}
