/*
 * Persists trackers through iBATIS statements and answers questions about their template chains
 * and notification subscriptions. Writes run inside doInTransaction callbacks that share one
 * SqlMapClient, and afterwards evict the matching SessionCache entries. Queries pass their results
 * through EntityCache, which creates read-only copies and checks permissions. The template
 * hierarchy is built once from findTrackerTemplates and cached in the base class's cache model.
 * Notification rows are stored per tracker or per item, and are resolved against cached users,
 * roles and views when read. roleDao must be injected before create or reset is called, because
 * both dereference it.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * This class allows to fetch Trackers from the database.
 *
 *
 */
public class TrackerDaoImpl extends AbstractReferableDaoImpl<TrackerDto> implements TrackerDao, LicenseAware, ProjectMemberChangeListener {

	private static final Logger log = Logger.getLogger(TrackerDaoImpl.class);

	/**
	 * Created eagerly when the class loads and handed out by getInstance; the constructor is
	 * protected, so callers go through this shared instance.
	 */
	private static TrackerDao instance = new TrackerDaoImpl();

	/**
	 * Injected through setRoleDao. create (for trackers without a template) and reset use it to
	 * load the project's roles, and would throw NullPointerException while it is unset.
	 */
	private RoleDao roleDao;

	/**
	 * Built with this DAO as its argument. create and reset hand the tracker layout work to it
	 * inside their own transactions, passing the same sqlMap.
	 */
	private TrackerLayoutBuilder layoutBuilder = new TrackerLayoutBuilder(this);

	/**
	 * hasOutline treats a null licenseCode as having every feature enabled; otherwise it asks
	 * isEnabled for the document view feature.
	 */
	private LicenseCode licenseCode;

	/**
	 * Hierarchy of tracker templates.
	 */
	public static class TrackerTemplateHierarchy extends GroupHierarchy {

		/**
		 * Create nodes for tracker templates.
		 */
		public TrackerTemplateHierarchy(Collection<GroupDto> trackers) {
			// The base hierarchy is sized to the template count and keyed through ObjectIdMapper,
			// so getNode(Integer) on this hierarchy looks up tracker object ids rather than group
			// ids.
			super(trackers.size(), new ObjectIdMapper());

			for (GroupDto tracker : trackers) {
				// Stamping every template with the tracker type makes getNode(GroupDto) and the
				// group-id view route these groups to the object-id lookup.
				tracker.setTypeId(EntityCache.TRACKER_TYPE);
				put(tracker.getObjectId(), new Node(tracker));
			}
			// setup is called only after every node has been put, so it works on the complete set
			// of template nodes.
			setup();
		}

		/**
		 * Chooses the lookup key from the group. A tracker-typed group with an object id is found
		 * by object id. Any other group with a group id is found through the group-id view. A null
		 * group, or a group with neither id, yields null. For example, a GroupDto with type
		 * TRACKER_TYPE and objectId 12 resolves to the node put for tracker 12.
		 */
		@Override
		public Node getNode(final GroupDto group) {
			if (group != null) {
				if (EntityCache.TRACKER_TYPE.equals(group.getTypeId()) && group.getObjectId() != null) {
					return getNode(group.getObjectId());
				} else if (group.getId() != null) {
					return getGroupIdToNodeView().getNode(group.getId());
				}
			}
			return null;
		}

		/**
		 * Special handling of the "tracker" type hierarchy, to make the root tracker hierarchy mappable by both tracker object id and group id.
		 *
		 * @return the group hierarchy item map by groupId.
		 */
		public GroupHierarchy getGroupIdToNodeView() {
			// The view is created on the first call and kept in the field below, so later calls
			// return the same instance.
			if (groupIdToNodeView == null) {
				// The view wraps this hierarchy with GroupIdMapper. Its getNode override sends a
				// tracker-typed group that has no group id back to the outer object-id lookup.
				// Without it, such a group would not be found by group id.
				groupIdToNodeView = new GroupHierarchy(this, new GroupIdMapper()) {

					@Override
					public Node getNode(final GroupDto group) {
						if (group.getId() == null && EntityCache.TRACKER_TYPE.equals(group.getTypeId()) && group.getObjectId() != null) {
							return TrackerTemplateHierarchy.this.getNode(group.getObjectId());
						}
						return super.getNode(group);
					}
				};
			}
			return groupIdToNodeView;
		}

		/**
		 * Lazy loaded groupId to node view of the hierarchy.
		 */
		private GroupHierarchy groupIdToNodeView = null;
	}

	/**
	 * Singleton getter.
	 */
	public static TrackerDao getInstance() {
		return instance;
	}

	protected TrackerDaoImpl() {
		// Passes entity type id 3, the DTO class, a name and the read-only DTO class to the base
		// DAO. delete uses the same literal 3 as objectTypeId when it removes the tracker's group
		// row.
		super(Integer.valueOf(3), TrackerDto.class, "Tracker.project-tracker", ReadOnlyTrackerDto.class);
	}

	@Override
	public Integer getGroupType() {
		return getEntityTypeId();
	}

	/**
	 * Set the role dao.
	 */
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	/**
	 * Fills in defaults before inserting: the current time if no creation date is set, visible
	 * TRUE if visibility is unset, and the ISSUE default type if the type or its id is missing.
	 * Callers can therefore pass a tracker with only its name, project and creator set.
	 */
	@Override
	public void create(TrackerDto tracker) {
		if (tracker.getCreatedAt() == null) {
			tracker.setCreatedAt(new Date());
		}
		if (tracker.getVisible() == null) {
			tracker.setVisible(Boolean.TRUE);
		}
		if (tracker.getType() == null || tracker.getType().getId() == null) {
			tracker.setType(new TrackerTypeDto(TrackerTypeDto.DefaultTypes.ISSUE));
		}
		// The insert, the activity log entry and the layout setup run in one callback on the same
		// sqlMap. The log entry and the layout can then refer to the tracker's row, written just
		// before them.
		doInTransaction(new TransactionCallback<TrackerDto>() {

			@Override
			public TrackerDto doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {

				// update the database
				sqlMap.insert("createTracker", tracker);

				// log create activity
				log(sqlMap, tracker.getCreatedBy(), tracker.getCreatedAt(), ActivityLogEntryDto.Type.Create, tracker, null);

				// let the layout builder setup the tracker if it has no template
				if (tracker.getTemplateId() == null) {
					// Only trackers without a template get a layout built here, using the roles of
					// the tracker's project. tracker.getProject() must be non-null on this path.
					layoutBuilder.setup(sqlMap, tracker, roleDao.findByProjectId(tracker.getProject().getId()));
				}
				return tracker;
			}
		});
	}

	/**
	 * Does nothing for a null tracker or one without an id. The statement is chosen by comparing
	 * against the stored row, and the session cache is evicted only when at least one row was
	 * updated.
	 */
	@Override
	public void update(final TrackerDto tracker) {
		if (tracker != null && tracker.getId() != null) {
			Integer updated = doInTransaction(new TransactionCallback<Integer>() {

				@Override
				public Integer doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
					String sqlId = "updateTracker";
					// Reads the stored tracker first. If its project differs, or its template id
					// differs (for example template 5 changed to 7), the tracker is written with
					// updateTrackerHierarchy instead of updateTracker. If no stored tracker is
					// found, updateTracker is used.
					TrackerDto oldValue = findById(tracker.getId());
					if (oldValue != null && (!IdentifiableDto.equals(oldValue.getProject(), tracker.getProject())
							|| IdentifiableDto.compareInteger(oldValue.getTemplateId(), tracker.getTemplateId()) != 0)) {
						sqlId = "updateTrackerHierarchy";
					}
					return sqlMap.update(sqlId, tracker);
				}
			});
			// After a successful update, this tracker's session entry is removed and so are all
			// cached tracker items. Items may carry the old tracker state, so any of them could be
			// stale.
			if (updated > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.TRACKER_TYPE, tracker.getId());
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	public void reset(final TrackerDto tracker, final boolean resetLayout, final boolean resetStatus, final boolean resetChoices, final boolean resetWorkflow)
			throws IOException {
		// Requires an id, a type and, through roleDao.findByProjectId, a project. The four flags
		// pass unchanged to the layout builder, which decides which parts to rebuild.
		if (tracker != null && tracker.getId() != null && tracker.getType() != null) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
					layoutBuilder.reset(sqlMap, tracker, roleDao.findByProjectId(tracker.getProject().getId()), resetLayout, resetStatus, resetChoices, resetWorkflow);
					return null;
				}
			});
		}
	}

	@Override
	public void delete(final Integer trackerId) {
		if (trackerId != null) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
					// remove tracker item data
					sqlMap.delete("deleteTrackerItemsNavigationHistory", trackerId);
					// Item-level rows (navigation history, associations in both directions,
					// references in both directions, activities, ratings, labels) are removed
					// before the items themselves. Orphaned attachments are cleaned up after the
					// items.
					sqlMap.delete("deleteTrackerItemsAssociations", trackerId);
					sqlMap.delete("deleteAssociationsToTrackerItems", trackerId);
					sqlMap.delete("deleteTrackerItemsReferences", trackerId);
					sqlMap.delete("deleteReferencesToTrackerItems", trackerId);
					sqlMap.delete("deleteTrackerItemsActivities", trackerId);
					sqlMap.delete("deleteTrackerItemsRatings", trackerId);
					sqlMap.delete("deleteTrackerItemsLabels", trackerId);
					sqlMap.delete("deleteTrackerItemsByTracker", trackerId);
					sqlMap.delete("deleteOrphanedTrackerItemAttachments", trackerId);
					// remove tracker data
					sqlMap.delete("deleteTracker", trackerId);
					// Tracker-level rows follow. releaseTrackerInbox is an update, not a delete:
					// the inbox rows are kept and only released from this tracker.
					sqlMap.delete("deleteTrackerViews", trackerId);
					sqlMap.delete("deleteTrackerLabels", trackerId);
					sqlMap.update("releaseTrackerInbox", trackerId);
					sqlMap.delete("deleteTrackerReferences", trackerId);
					sqlMap.delete("deleteReferencesToTracker", trackerId);
					sqlMap.delete("deleteTrackerAssociations", trackerId);
					sqlMap.delete("deleteAssociationsToTracker", trackerId);
					sqlMap.delete("deleteTrackerReferenceFilters", trackerId);
					sqlMap.delete("deleteTrackerNavigationHistory", trackerId);
					sqlMap.delete("deleteTrackerStatsByTracker", trackerId);
					// remove group
					final Map<String, Object> parameters = new HashMap<String, Object>(4);
					parameters.put("objectTypeId", 3);
					// The group row is matched by a literal clause built from the Integer id, for
					// example "object_id = 42" for tracker 42, together with objectTypeId 3.
					parameters.put("objectIdInClause", "object_id = " + trackerId);
					sqlMap.delete("deleteGroup", parameters);
					return null;
				}
			});

			// Eviction happens after the transaction callback returns, so the session cache is
			// cleared only once the deletes have run.
			SessionCache sessionCache = SessionCache.getInstance();
			if (sessionCache != null) {
				sessionCache.remove(EntityCache.TRACKER_TYPE, trackerId);
				sessionCache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	@Override
	protected TrackerDto findObjectById(UserDto user, Integer trackerId) {
		return findDtoById("findTrackerById", trackerId);
	}

	@Override
	public List<TrackerDto> findById(Collection<?> trackerIds) {
		// Delegates with a null user, so the list is looked up without a user context.
		return findById(null, trackerIds);
	}

	@Override
	protected List<TrackerDto> findListByIds(UserDto user, Collection<Integer> trackerIds) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		// Restricts findTracker to the given ids through an IN clause on task_type.id, which the
		// database provider renders for its dialect.
		params.put("trackerIdInClause", DatabaseProviderFactory.getProvider().getInClause("task_type.id", trackerIds));
		return findList("findTracker", params);
	}

	@Override
	public List<TrackerDto> findByProjectId(final Integer projectId) {
		// Wraps the single id in a list and reaches the four-argument overload with cmdb null and
		// visible TRUE, so only visible trackers are returned.
		return findByProjects(null, PersistenceUtils.createSingleItemList(projectId), null);
	}

	@Override
	public List<TrackerDto> findByProjectIds(final Collection<?> projectIds) {
		return findByProjects(null, projectIds, null, Boolean.TRUE);
	}

	public List<TrackerDto> findByProjectIds(UserDto user, final Collection<?> projectIds) {
		return findByProjects(user, projectIds, null, Boolean.TRUE);
	}

	@Override
	public List<TrackerDto> findByProjects(UserDto user, final Collection<?> projects, final Boolean cmdb) {
		return findByProjects(user, projects, cmdb, Boolean.TRUE);
	}

	/**
	 * Returns an immutable empty list when no project ids can be taken from the input. Otherwise
	 * it filters by project, cmdb and visibility, and passes the rows through cacheTrackers. The
	 * caller receives what the cache returned, not the raw rows.
	 */
	public List<TrackerDto> findByProjects(UserDto user, final Collection<?> projects, final Boolean cmdb, final Boolean visible) {
		List<TrackerDto> result = Collections.emptyList();

		final List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		if (projectIds != null && projectIds.size() > 0) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("task_type.proj_id", projectIds));
			parameters.put("cmdb", cmdb);
			parameters.put("visible", visible);
			result = findList("findTracker", parameters);
			result = cacheTrackers(user, result);
		}
		return result;
	}

	public List<TrackerDto> findByProjectAndTypes(UserDto user, Integer projectId, Collection<?> types) {
		List<TrackerDto> result = Collections.emptyList();
		// A null project id returns the immutable empty list without querying.
		if (projectId != null) {
			result = findByProjectsAndTypes(user, Collections.singletonList(projectId), types);
		}
		return result;
	}

	public List<TrackerDto> findByProjectsAndTypes(UserDto user, Collection<?> projects, Collection<?> types) {
		List<TrackerDto> result = Collections.emptyList();

		final List<Integer> projectIds = new GroupHierarchy.ProjectIdCollector(projects);
		final List<Integer> typeIds = PersistenceUtils.grabIds(types);
		// typeIds is the deciding case. If grabIds yields null, there is no type filter and only
		// visible trackers are requested. If it yields an empty list, the query is skipped and the
		// empty list returned. If it yields ids, only trackers of those types are returned,
		// whatever their visibility.
		if (projectIds != null && projectIds.size() > 0 && (typeIds == null || typeIds.size() > 0)) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("projectIds", projectIds);
			// check if only trackers from selected types must be returned
			if (typeIds != null) {
				parameters.put("typeIds", typeIds);
			} else {
				parameters.put("visible", Boolean.TRUE);
			}
			result = findList("findTracker", parameters);
			result = cacheTrackers(user, result);
		}
		return result;
	}

	@Override
	public TrackerDto findByNameAndProjectId(final String name, final Integer projectId) {
		TrackerDto tracker = null;
		// A null project id or a blank name returns null without querying. The match is passed
		// through EntityCache.put, and the cache's instance is what the caller gets.
		if (projectId != null && StringUtils.isNotBlank(name)) {

			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("name", name);
			parameters.put("projectId", projectId);

			tracker = findObject("findTracker", parameters);
			tracker = EntityCache.getInstance(null).put(EntityCache.TRACKER_TYPE, tracker);
		}
		return tracker;
	}

	@Override
	public TrackerDto findByItemId(final Integer itemId) {
		return findByItemId(null, itemId);
	}

	@Override
	public TrackerDto findByItemId(final UserDto user, final Integer itemId) {
		TrackerDto tracker = null;
		if (itemId != null) {
			// Loads the trackers for the item through the cache and returns the first one, or null
			// if none is found or none survives caching.
			List<TrackerDto> result = findListById("findTrackerByItemId", itemId);
			result = cacheTrackers(user, result);
			if (!result.isEmpty()) {
				tracker = result.get(0);
			}
		}
		return tracker;
	}

	@Override
	public List<TrackerDto> findSubscribedTrackersByUserId(final UserDto user, final Integer userId, final Collection<?> projects) {
		// A null user id returns an empty list. When no projects are given, subscribed trackers
		// from all projects are returned.
		if (userId == null) {
			return Collections.emptyList();
		}
		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("subscribedByUserId", userId);

		// list selected projects
		final Collection<?> projectIds = PersistenceUtils.grabIds(projects);
		if (projectIds != null && !projectIds.isEmpty()) {
			parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("task_type.proj_id", projectIds));
		}
		List<TrackerDto> result = findList("findTracker", parameters);
		result = cacheTrackers(user, result);
		return result;
	}

	@Override
	public List<TrackerDto> findSubscribedTrackersByIds(final UserDto user, final Collection<?> trackerIds) {
		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		// user must be non-null, since its id is the subscriber. When grabIds yields null, no id
		// restriction is added and every tracker the user subscribes to is returned.
		parameters.put("subscribedByUserId", user.getId());

		// list selected trackers
		final Collection<?> list = PersistenceUtils.grabIds(trackerIds);
		if (list != null) {
			parameters.put("trackerIdInClause", DatabaseProviderFactory.getProvider().getInClause("task_type.id", list));
		}
		List<TrackerDto> result = findList("findTracker", parameters);
		result = cacheTrackers(user, result);
		return result;
	}

	@Override
	public boolean hasOutline(final TrackerDto tracker) {
		// True only for trackers whose type is REQUIREMENT, CHANGE, USECASE or TESTCASE, and only
		// when the license allows the document view or no license code is set. For example, a
		// REQUIREMENT tracker with a null licenseCode has an outline; an ISSUE tracker never does.
		return tracker != null && tracker.getType() != null && (this.licenseCode == null || licenseCode.isEnabled("trackerDocumentView"))
				&& (TrackerTypeDto.DefaultTypes.REQUIREMENT.isInstance(tracker.getType()) || TrackerTypeDto.DefaultTypes.CHANGE.isInstance(tracker.getType())
						|| TrackerTypeDto.DefaultTypes.USECASE.isInstance(tracker.getType()) || TrackerTypeDto.DefaultTypes.TESTCASE.isInstance(tracker.getType()));

	}

	@Override
	public GroupHierarchy getTrackerTemplateHierarchy() {
		// The hierarchy is cached in the base class's cache model under the key
		// trackerTemplateHierarchy. On a miss it is rebuilt from findTrackerTemplates and stored,
		// so later calls share one instance until the cache model drops it.
		final CacheModel cacheModel = getCacheModel();
		final CacheKey cacheKey = getCacheKey("trackerTemplateHierarchy", null);
		TrackerTemplateHierarchy result = (TrackerTemplateHierarchy) cacheModel.getObject(cacheKey);
		if (result == null) {
			List<GroupDto> found = findList("findTrackerTemplates", null);
			cacheModel.putObject(cacheKey, (result = new TrackerTemplateHierarchy(found)));
		}
		return result;
	}

	@Override
	public GroupHierarchy getGroupHierarchy() {
		// Returns the group-id view of the same cached template hierarchy, so lookups by group id
		// and by tracker object id see the same nodes.
		return ((TrackerTemplateHierarchy) getTrackerTemplateHierarchy()).getGroupIdToNodeView();
	}

	@Override
	public GroupHierarchy.Node getTrackerInHierarchy(final Integer trackerId) {
		// A null id returns null; otherwise the node is looked up by tracker object id in the
		// cached hierarchy.
		return trackerId != null ? getTrackerTemplateHierarchy().getNode(trackerId) : null;
	}

	@Override
	public Integer getNextTemplateId(final Integer trackerId) {
		// The parent of the tracker's node is its direct template. A tracker missing from the
		// hierarchy yields null.
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		return tracker != null ? tracker.getParentId() : null;
	}

	@Override
	public List<Integer> getTemplateTrackerIds(final Integer trackerId) {
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		// Collects the object ids of the nodes on the node's path. A tracker not in the hierarchy
		// yields a list holding only its own id, so callers always get at least the tracker
		// itself.
		return tracker != null ? new GroupHierarchy.ObjectIdCollector(tracker.getPath()) : PersistenceUtils.createSingleItemList(trackerId);
	}

	@Override
	public Collection<Integer> getTemplateProjectIds(final Integer trackerId) {
		Collection<Integer> projectIds = Collections.emptySet();
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		if (tracker != null) {
			// A ProjectIdCollector is passed as the visitor and filled while walking up from the
			// tracker's node. A tracker not in the hierarchy yields an empty immutable set.
			projectIds = new GroupHierarchy.ProjectIdCollector();
			tracker.traverseUp((GroupHierarchy.Visitor) projectIds);
		}
		return projectIds;
	}

	@Override
	public Integer getRootTemplateId(final Integer trackerId) {
		final GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		// Returns the object id of the root of the tracker's chain. A tracker outside the
		// hierarchy counts as its own root.
		return tracker != null ? tracker.getRoot().getObjectId() : trackerId;
	}

	@Override
	public boolean isTemplateOfTracker(final Integer templateId, final Integer trackerId) {
		if (trackerId != null && templateId != null) {
			// A tracker counts as its own template, so equal ids return true before any lookup.
			// Otherwise the template id must match an object id on the tracker's path. Null ids,
			// or a tracker not in the hierarchy, give false.
			if (templateId.equals(trackerId)) { // self the template of itself
				return true;
			}
			GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
			if (tracker != null) {
				for (GroupHierarchy.Node template : tracker.getPath()) {
					if (templateId.equals(template.getObjectId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public List<Integer> getTrackersUsingTemplate(final Integer templateId) {
		List<Integer> trackerIds = Collections.emptyList();
		GroupHierarchy.Node template = getTrackerInHierarchy(templateId);
		// Returns the object ids of the template node's children. If the template is not in the
		// hierarchy or has no children, the immutable empty list is returned.
		if (template != null && template.hasChildren()) {
			trackerIds = new GroupHierarchy.ObjectIdCollector(template.getChildren());
		}
		return trackerIds;
	}

	@Override
	public Collection<RoleDto> mapRolesToTemplateRoles(final Integer trackerId, final Collection<RoleDto> roles) {
		if (trackerId != null && roles != null && !roles.isEmpty()) {
			final GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
			if (tracker != null) {
				final GroupHierarchy.Node template = tracker.getRoot();
				// Only when the tracker's root template lives in a different project are the roles
				// looked up by name in the template's project, through the RoleDaoImpl singleton.
				// In every other case, including a null or empty role list or a tracker outside
				// the hierarchy, the input collection is returned unchanged.
				if (IdentifiableDto.compareInteger(tracker.getProjectId(), template.getProjectId()) != 0) {
					return RoleDaoImpl.getInstance().findByProjectIdAndNames(template.getProjectId(), roles);
				}
			}
		}
		return roles;
	}

	@Override
	public void addNotification(final TrackerNotificationDto notification) {
		// The notification is stored only if its item has a tracker with an id.
		if (notification != null && notification.getTrackerItem() != null && notification.getTrackerItem().getTracker() != null
				&& notification.getTrackerItem().getTracker().getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// Works as an upsert: an existing row is updated, and when the update touches
					// zero rows a new row is inserted.
					if (sqlMap.update("updateTrackerNotification", notification) == 0) {
						sqlMap.insert("createTrackerNotification", notification);
					}
					return null;
				}
			});
		}
	}

	@Override
	public void setTrackerNotificationConfig(final TrackerDto tracker, final UserDto user, final Collection<TrackerNotificationDto> notifications) {
		if (tracker != null && tracker.getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// remove old notification settings
					final Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("trackerId", tracker.getId());
					params.put("userId", user != null ? user.getId() : null);
					sqlMap.delete("deleteNotificationsOnTrackerLevel", params);

					// set new notification settings
					if (notifications != null && notifications.size() > 0) {
						// A fresh item that carries only the tracker is attached to each clone.
						// The stored rows therefore refer to the tracker but to no item, which is
						// how tracker-level rows are told apart in findTrackerNotifications.
						TrackerItemDto trackerItem = new TrackerItemDto();
						trackerItem.setTracker(tracker);
						List<TrackerNotificationDto> checked = new ArrayList<TrackerNotificationDto>(notifications.size());
						for (TrackerNotificationDto notification : notifications) {
							if (notification != null) {
								// Each non-null entry is cloned before the item is set, so the
								// caller's objects keep their own item. Null entries are skipped.
								notification = notification.clone();
								notification.setTrackerItem(trackerItem);
								checked.add(notification);
							}
						}
						batch(sqlMap, 1, 100, "createTrackerNotification", checked);
					}
					return null;
				}
			});
		}
	}

	@Override
	public List<TrackerNotificationDto> findNotificationConfig(final Integer trackerId) {
		final Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("trackerId", trackerId);
		// Reads every notification row of the tracker, with no user or role filter, and resolves
		// them without a user context.
		return prepareNotifications(null, findList("findTrackerNotification", parameters));
	}

	@Override
	public List<TrackerNotificationDto> findNotificationConfig(UserDto user, Integer trackerId) {
		List<TrackerNotificationDto> result = Collections.emptyList();

		// An empty list is returned when findById gives no tracker for this user. user must be
		// non-null, since its id is put into the query.
		TrackerDto tracker = findById(user, trackerId);
		if (tracker != null) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("trackerId", trackerId);
			parameters.put("userId", user.getId());

			// project roles
			List<RoleDto> roles = Acl.getUserGroupRoles(user, new GroupDto(null, 2, tracker.getProject().getId()));
			if (roles != null && !roles.isEmpty()) {
				parameters.put("roleIds", PersistenceUtils.grabIds(roles));
			}

			result = findList("findTrackerNotification", parameters);
			result = prepareNotifications(user, result);
		}
		return result;
	}

	@Override
	public void setItemNotificationConfig(final TrackerItemDto item, final UserDto user, final Collection<TrackerNotificationDto> notifications) {
		if (item != null && item.getId() != null && item.getTracker() != null && item.getTracker().getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// remove old item subscriptions
					final Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("taskId", item.getId());
					params.put("userId", user != null ? user.getId() : null);
					sqlMap.delete("deleteTrackerItemNotifications", params);

					// insert new item subscriptions
					if (notifications != null && notifications.size() > 0) {
						List<TrackerNotificationDto> checked = new ArrayList<TrackerNotificationDto>(notifications.size());
						for (TrackerNotificationDto notification : notifications) {
							if (notification != null) {
								notification = notification.clone();
								notification.setTrackerItem(item);
								checked.add(notification);
							}
						}
						batch(sqlMap, 1, 100, "createTrackerNotification", checked);
					}

					return null;
				}
			});
		}
	}

	@Override
	public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto item, Integer event) {
		// Includes the tracker-level rows by default.
		return findItemNotificationConfig(item, event, true);
	}

	@Override
	public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto item, Integer event, boolean includeTracker) {
		List<TrackerNotificationDto> result = Collections.emptyList();
		if (item != null && item.getId() != null) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("itemId", item.getId());
			parameters.put("eventMask", event);
			// With includeTracker, the tracker id is added to the query. If the item does not
			// carry a tracker, it is looked up by item id, and an empty list is returned when none
			// is found.
			if (includeTracker) {
				TrackerDto tracker = item.getTracker();
				if (tracker == null || tracker.getId() == null) {
					tracker = findByItemId(item.getId());
				}
				if (tracker == null) {
					return Collections.emptyList();
				}
				parameters.put("trackerId", tracker.getId());
			}
			result = findList("findTrackerNotification", parameters);
			result = prepareNotifications(null, result);
		}
		return result;
	}

	@Override
	public TrackerNotificationDto findItemNotificationConfig(final UserDto user, final Integer itemId) {
		// The item must belong to a tracker and user must be non-null, since both are dereferenced
		// without checks. Only the first matching row is returned, or null when there is none.
		TrackerDto tracker = findByItemId(itemId);
		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("trackerId", tracker.getId());
		parameters.put("itemId", itemId);
		parameters.put("userId", user.getId());
		List<TrackerNotificationDto> data = prepareNotifications(user, findList("findTrackerNotification", parameters));
		return (data.isEmpty() ? null : data.get(0));
	}

	@Override
	public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(final Collection<?> trackers, final Collection<?> users, final Collection<?> roles) {
		// The type string becomes the parameter name ("trackers" or "items") that the shared query
		// reads the ids from.
		return findTrackerNotifications("trackers", trackers, users, roles);
	}

	@Override
	public Map<Integer, List<TrackerNotificationDto>> findTrackerItemNotifications(final Collection<?> items, final Collection<?> users, final Collection<?> roles) {
		return findTrackerNotifications("items", items, users, roles);
	}

	/**
	 * Returns an immutable empty map when no ids are given or nothing matches. Users and roles are
	 * added as filters only when non-empty.
	 */
	public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(final String type, final Collection<?> ids, final Collection<?> users,
			final Collection<?> roles) {
		Map<Integer, List<TrackerNotificationDto>> result = Collections.emptyMap();
		final Collection<?> itemIds = PersistenceUtils.grabIds(ids);
		if (itemIds != null && !itemIds.isEmpty()) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put(type, itemIds);
			Collection<?> userIds = PersistenceUtils.grabIds(users);
			if (userIds != null && !userIds.isEmpty()) {
				parameters.put("users", userIds);
			}
			Collection<?> roleIds = PersistenceUtils.grabIds(roles);
			if (roleIds != null && !roleIds.isEmpty()) {
				parameters.put("roles", roleIds);
			}

			List<TrackerNotificationDto> found = prepareNotifications(null, findList("findTrackerNotifications", parameters));

			if (!found.isEmpty()) {
				result = new HashMap<Integer, List<TrackerNotificationDto>>(itemIds.size());
				for (TrackerNotificationDto notification : found) {
					TrackerItemDto item = notification.getTrackerItem();
					TrackerDto tracker = item.getTracker();

					// Rows are grouped by item id when they have one, and by tracker id otherwise.
					// For example, a row for item 42 is filed under 42, while a tracker-level row
					// with no item id for tracker 7 is filed under 7. Rows with neither id are
					// dropped.
					final Integer id = item.getId() != null ? item.getId() : (tracker != null ? tracker.getId() : null);
					if (id != null) {
						List<TrackerNotificationDto> trackerNotifications = result.get(id);
						if (trackerNotifications == null) {
							result.put(id, trackerNotifications = new ArrayList<TrackerNotificationDto>(4));
						}
						trackerNotifications.add(notification);
					}
				}
			}
		}

		return result;
	}

	@Override
	public List<TrackerNotificationDto> findTrackerItemNotifications(final TrackerDto tracker, Collection<?> users, final Collection<?> roles) {
		List<TrackerNotificationDto> notifications = Collections.emptyList();
		if (tracker != null && tracker.getId() != null) {
			// For users and roles, null means no filter. A collection that yields no ids returns
			// the empty list at once instead of querying without a filter.
			users = PersistenceUtils.grabIds(users);
			if (users != null && users.isEmpty()) {
				return notifications;
			}

			final Collection<Integer> roleIds = PersistenceUtils.grabIds(roles);
			if (roleIds != null && roleIds.isEmpty()) {
				return notifications;
			}

			Map params = new HashMap<String, Object>(4);
			params.put("trackerId", tracker.getId());
			if (users != null) {
				params.put("userIds", users);
			}
			if (roleIds != null) {
				params.put("roleIds", roleIds);
			}
			notifications = prepareNotifications(null, findList("findTrackerItemNotifications", params));
			if (notifications != null && !notifications.isEmpty()) {
				for (TrackerNotificationDto notification : notifications) {
					// Every returned row is marked notified and given the caller's tracker
					// instance in place of the one read from the database.
					notification.setNotified(Boolean.TRUE); // batched flag!
					notification.getTrackerItem().setTracker(tracker);
				}
			}
		}
		return notifications;
	}

	@Override
	public void setNotificationConfig(final Collection<TrackerNotificationDto> notificationList) {
		if (notificationList != null && notificationList.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// delete old settings
					batch(sqlMap, 3, 100, "deleteTrackerNotification", notificationList);
					// set the new ones
					for (Iterator<TrackerNotificationDto> it = notificationList.iterator(); it.hasNext();) {
						TrackerNotificationDto notification = (TrackerNotificationDto) it.next();
						// Entries whose notified flag is FALSE are removed from the caller's
						// collection itself, which must therefore be modifiable. Entries with a
						// null flag are kept and inserted.
						if (Boolean.FALSE.equals(notification.getNotified())) {
							it.remove();
						}
					}
					batch(sqlMap, 1, 100, "createTrackerNotification", notificationList);
					return null;
				}
			});
		}
	}

	@Override
	public int deleteNotificationConfig(final Collection<TrackerNotificationDto> notificationList) {
		// Deletes the given rows in one batch call and returns the count that batch reports.
		return batch(3, "deleteTrackerNotification", notificationList);
	}

	/**
	 * Search for tracker-stats on the last 7 days
	 */
	public List<Map<String,Object>> findTrackerStatsLastDays(Collection<?> trackers) {

		// Returns null, not an empty list, when no tracker ids are given.
		Collection<?> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds == null || trackerIds.isEmpty()) {
			return null;
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("trackerIdInClause", DatabaseProviderFactory.getProvider().getInClause("TREND.type_id", trackerIds));
		// The cutoff is the value getToday(-7) returns, so only stats rows from the last seven
		// days are read.
		params.put("last7Days", PersistenceUtils.getToday(-7));

		return super.findList("findTrackerStatsLastDays", params);
	}

	@Override
	public void createType(final TrackerTypeDto type) {
		// Tracker types are stored through the base class's generic create, update and delete with
		// their own statements.
		create("createTrackerType", type);
	}

	@Override
	public int updateType(final TrackerTypeDto type) {
		return update("updateTrackerType", type);
	}

	@Override
	public int deleteType(final TrackerTypeDto type) {
		return delete("deleteTrackerType", type);
	}

	@Override
	public List<TrackerTypeDto> findAllTypes() {
		return findList("findAvailableTrackerTypes");
	}

	@Override
	public TrackerTypeDto findTypeById(final Integer id) {
		// A null id returns null without querying.
		return (id != null ? (TrackerTypeDto) findDtoById("findTrackerTypeById", id) : null);
	}

	@Override
	public void projectMembersChanged(ProjectDto project, Collection<UserDto> members) throws Exception {
		// Whenever a project's member list changes, that project's notification settings for users
		// who are no longer members are removed.
		deleteNotificationConfigByProjectIdAndUsersNotIn(project.getId(), members);
	}

	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds) {
		userIds = PersistenceUtils.grabIds(userIds);
		// Deletes the project's notification rows of users whose ids are not in the list. A null
		// project, or a list that yields no ids, deletes nothing, so an empty member list does not
		// clear every setting.
		if (projectId == null || userIds == null || userIds.isEmpty()) {
			return;
		}

		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("projectId", projectId);
		parameters.put("userIdNotInClause", DatabaseProviderFactory.getProvider().getInClause("user_id NOT", userIds));
		delete("deleteTrackerNotificationsByProjectIdOfUsersNotIn", parameters);
	}

	@Override
	public void deleteNotificationsByProjectId(Integer projectId) {
		// Unlike the tracker-id variant below, the project id is not checked for null here.
		delete("deleteTrackerNotificationsByProjectId", projectId);
	}

	@Override
	public void deleteNotificationsByTrackerId(Integer trackerId) {
		if (trackerId != null) {
			delete("deleteTrackerNotificationsByTrackerId", trackerId);
		}
	}

	protected List<TrackerDto> cacheTrackers(UserDto user, List<TrackerDto> trackers) {
		// Null or empty lists are returned unchanged. Otherwise the list EntityCache.put returns
		// replaces the input, which can differ from the rows that were loaded.
		if (trackers != null && !trackers.isEmpty()) {
			trackers = EntityCache.getInstance(user).put(EntityCache.TRACKER_TYPE, trackers);
		}
		return trackers;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerDto> trackers) {
		// Loads the trackers' projects and the user's tracker permissions into the cache in bulk,
		// so checkPermissions can then answer each tracker from the cache.
		cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(trackers));
		cache.getUserPermissions(EntityCache.TRACKER_TYPE, PersistenceUtils.grabIds(trackers));
	}

	@Override
	public TrackerDto checkPermissions(EntityCache cache, TrackerDto tracker) {
		// Without a cache user or a tracker id, the tracker is returned unchanged. Otherwise it is
		// readable with issue_view_not_own or issue_view on the tracker, or tracker_admin on its
		// project. It is writable only if it is also readable and has issue_add. An unreadable
		// tracker yields null.
		if (cache != null && cache.getUser() != null && tracker != null && tracker.getId() != null) {
			final Set<String> permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
			tracker.setReadable(permissions.contains("issue_view_not_own") || permissions.contains("issue_view")
				|| (tracker.getProject() != null && cache.getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId()).contains("tracker_admin")));
			tracker.setWritable(tracker.isReadable() && permissions.contains("issue_add"));
			if (!tracker.isReadable()) {
				return null;
			}
		}
		return tracker;
	}

	@Override
	public TrackerDto createCacheEntry(EntityCache cache, TrackerDto tracker) {
		// The project and the creator are replaced with their cached instances, and the tracker is
		// wrapped in a ReadOnlyTrackerDto, which is what the cache holds. The project is replaced
		// only when the cache finds it.
		if (tracker != null) {
			final ProjectDto project = cache.getProject(tracker.getProject());
			if (project != null) {
				tracker.setProject(project);
			}
			tracker.setCreatedBy(cache.getUser(tracker.getCreatedBy()));
			tracker = new ReadOnlyTrackerDto(tracker);
		}
		return tracker;
	}

	protected List<TrackerNotificationDto> prepareNotifications(UserDto user, List<TrackerNotificationDto> notifications) {
		if (notifications != null && !notifications.isEmpty()) {
			// Users, roles and views are resolved through the cache of the given user, or of no
			// user when it is null.
			EntityCache cache = EntityCache.getInstance(user);
			for (TrackerNotificationDto notification : notifications) {
				notification.setUser(cache.getUser(notification.getUser()));
				notification.setRole(cache.getRole(notification.getRole()));
				if (notification.getFilter() != null) {
					TrackerViewDto itemFilter = cache.get(TrackerViewDaoImpl.VIEW_TYPE, notification.getFilter().getId());
					// An item filter is kept only if it is a tracker view; otherwise a warning is
					// logged and the filter is cleared. A filter id that the cache cannot resolve
					// also becomes null.
					if (itemFilter != null && !TrackerViewDto.TRACKER_VIEW_TYPE.equals(itemFilter.getTypeId())) {
						log.warn("Tracker view " + itemFilter + " is not a valid filter for tracker notifications " + notification);
						itemFilter = null;
					}
					notification.setFilter(itemFilter);
				}
				if (notification.getChangeFilter() != null) {
					TrackerViewDto changeFilter = cache.get(TrackerViewDaoImpl.VIEW_TYPE, notification.getChangeFilter().getId());
					// Likewise, a change filter must be an issue-changes view, or it is logged and
					// cleared.
					if (changeFilter != null && !TrackerViewDto.ISSUE_CHANGES_FILTER.equals(changeFilter.getTypeId())) {
						log.warn("Tracker view " + changeFilter + " is not a valid change filter for issue update notifications " + notification);
						changeFilter = null;
					}
					notification.setChangeFilter(changeFilter);
				}
			}
		}
		return notifications;
	}
}
