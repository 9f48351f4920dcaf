package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.GroupHierarchyRolePermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemsGroupedByProjectDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerManager extends AbstractEntityManagerImpl implements LicenseAware {

	/**
	 * WI with the "Resolved" status:
	 * N.B. PLEASE ADD A COMMENT FOR EACH STATUS VALUE !!!
	 */
	private static final int STATUS_RESOLVED = 0x4;

	/**
	 * WI with the "Closed" status:
	 * N.B. PLEASE ADD A COMMENT FOR EACH STATUS VALUE !!!
	 */
	private static final int STATUS_CLOSED = 0x6;

	private static final Logger log = Logger.getLogger(TrackerManager.class);
	private static TrackerManager instance = new TrackerManager();

	private DataAccessSupport dataAccessSupport;
	private TrackerDao trackerDao;
	private TrackerLayoutDao trackerLayoutDao;
	private TrackerItemDao trackerItemDao;
	private TrackerItemEscalationDao trackerItemEscalationDao;
	private TrackerItemManager trackerItemManager;
	private Indexer indexer;
	private EventMulticaster eventMulticaster;
	private LicenseCode licenseCode;
	private WorkflowTransitionDao workflowTransitionDao;
	private ProjectManager projectManager;
	private GroupDao groupDao;
	private GroupRolePermissionDao groupRolePermissionDao;
	private AssociationDao associationDao;
	private List<PermissionDto> addItemPermission;
	private List<PermissionDto> viewItemPermissions;
	private boolean linkedTrackerPermissions;

	protected TrackerManager() {
	}

	public static TrackerManager getInstance() {
		return instance;
	}

	/**
	 * Verifies whether the user can create a new tracker in the given project.
	 *
	 * @param user the user requesting the authorization
	 * @param project the target project
	 * @param cmdb {@code true} if the user needs to create category instead of tracker;
	 *             {@code false} to verify the permission to create a tracker
	 * @return whether the user can create a new tracker in the project
	 */
	public boolean canCreateNewTracker(UserDto user, ProjectDto project, boolean cmdb) {
		// A null user skips the permission check, and only the project and license limits apply.
		if ((project == null) || (project.getId() == null)
			|| ((user != null) && !EntityCache.getInstance(user).
				getUserPermissions(EntityCache.PROJECT_TYPE, project.getId()).
				contains(cmdb ? "cmdb_admin" : "tracker_admin"))
			|| ((licenseCode != null) && !licenseCode.isEnabled(cmdb ? "CMDB" : "trackers"))) {

			return false;
		}

		Number maxNoOfTrackers = (licenseCode != null) ? licenseCode.getNumber(cmdb ? "maxNumberOfCategories" : "maxNumberOfTrackers") : null;
		if (maxNoOfTrackers != null) {
			List<TrackerDto> existingTrackers = filterTrackersForCategory(trackerDao.findByProjectId(project.getId()), cmdb);

			// For example, with a limit of 5 and 5 existing trackers of the same kind, creation is
			// refused.
			if (existingTrackers.size() >= maxNoOfTrackers.intValue()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates a tracker for the given user and tracker data.
	 *
	 * @param user the user who will be setup as creator of the submitted tracker
	 * @param tracker the submitted tracker
	 * @param actionData request to extract the client address. If null, then a null address will be set when firing the pre and post create events.
	 * @throws IllegalArgumentException if the licensed number of trackers/categories in the project is reached
	 * @throws AccessRightsException if the module is not enabled or the user is not a tracker administrator in the project
	 * @throws ChangeVetoedException if the creation was vetoed by a listener
	 */
	public void create(UserDto user, TrackerDto tracker, ActionData actionData) throws IllegalArgumentException,AccessRightsException, ChangeVetoedException {
		create(user, tracker, actionData, null);
	}

	/**
	 * Creates a tracker for the given user and tracker data.
	 *
	 * If a template tracker is specified, then the new tracker
	 * is configured from the settings of the template tracker.
	 *
	 * @param user the user who will be setup as creator of the submitted tracker
	 * @param tracker the submitted tracker
	 * @param actionData request to extract the client address. If null, then a null address will be set when firing the pre and post create events.
	 * @param templateTrackerId id of the template tracker for the new tracker or {@code null} if not needed
	 * @throws IllegalArgumentException if the licensed number of trackers/categories in the project is reached
	 * @throws AccessRightsException if the module is not enabled or the user is not a tracker administrator in the project
	 * @throws ChangeVetoedException if the creation was vetoed by a listener
	 */
	public void create(UserDto user, TrackerDto tracker, ActionData actionData, Integer templateTrackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

		String remoteAddr = (actionData != null) && (actionData.getRequest() != null)
			? actionData.getRequest().getRemoteAddr() : null;

		if (tracker == null) {
			return;
		}
		// The id is always cleared, so the DAO assigns a fresh one even when the caller passes an
		// existing tracker.
		tracker.setId(null);

		String module = tracker.isCategory() ? "CMDB" : "trackers";
		if ((licenseCode != null) && !licenseCode.isEnabled(module)) {
			throw new AccessRightsException("Module '" + module + "' is not enabled in " + licenseCode.getType());
		}

		Number maxNoOfTrackers = (licenseCode != null)
				? licenseCode.getNumber(tracker.isCategory() ?
						"maxNumberOfCategories" : "maxNumberOfTrackers") : null;
		if (maxNoOfTrackers != null) {
			List<TrackerDto> existingTrackers = filterTrackersForCategory(trackerDao.findByProjectId(tracker.getProject().getId()), tracker.isCategory());

			// This is the same limit as in canCreateNewTracker, counting only trackers or only
			// categories.
			if (existingTrackers.size() >= maxNoOfTrackers.intValue()) {
				String type = tracker.isCategory() ? " categories" : " trackers";
				throw new IllegalArgumentException(licenseCode.getType()
						+ " allows only up to " + maxNoOfTrackers.intValue() + type + " per projects.");
			}
		}

		// This throws if the user is not an admin of the tracker's project.
		isUserAdministrator(user, tracker);

		TrackerDto templateTracker = null;

		// Template ids of zero or below are treated the same as no template.
		if ((templateTrackerId != null) && (templateTrackerId.intValue() > 0)) {
			templateTracker = trackerDao.findById(templateTrackerId);
			if (templateTracker == null) {
				log.error("Template tracker (id: " + templateTrackerId + ") not found");

				// A missing template ends the call with an exception, and no tracker is created.
				throw new IllegalArgumentException("Invalid template Tracker/Category: " + templateTrackerId);
			}

			if (StringUtils.isBlank(tracker.getName())) {
				tracker.setName(templateTracker.getName());
			}

			if (StringUtils.isBlank(tracker.getKeyName())) {
				tracker.setKeyName(templateTracker.getKeyName());
			}

			if (StringUtils.isBlank(tracker.getDescription())) {
				tracker.setDescription(templateTracker.getDescription());
				tracker.setDescriptionFormat(templateTracker.getDescriptionFormat());
			}

			if (tracker.getVisible() == null) {
				tracker.setVisible(templateTracker.getVisible());
			}

			if (tracker.getProcessDefinitionId() == null) {
				tracker.setUsingWorkflow(templateTracker.isUsingWorkflow());
			}

			// The template's type is also taken when it is of the other kind (tracker versus
			// category). This keeps the type consistent with the template.
			if ((tracker.getType() == null) || (tracker.isCategory() != templateTracker.isCategory())) {
				tracker.setType(templateTracker.getType());
			}

			// This only replaces an existing template id with the template tracker's id. If the
			// caller set no template id, it stays null, and the layout is then copied in full.
			if (tracker.getTemplateId() != null) {
				tracker.setTemplateId(templateTracker.getId());
			}
		}

		tracker.setCreatedBy(user);

		// Without the workflow module, workflow is forced off whatever the request or the template
		// says.
		if ((licenseCode != null) && !licenseCode.isEnabled("workflow")) {
			tracker.setUsingWorkflow(false);
		}

		// Listeners may veto the creation before anything is written. A non-null message aborts
		// with ChangeVetoedException.
		String message = eventMulticaster.firePreIdentifiableCreated(user, remoteAddr, tracker);
		if (message != null) {
			log.warn("Create of tracker [" + tracker + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

        final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			// Create the tracker:
			trackerDao.create(tracker);

			// Create a new AclGroup for the new tracker:
			GroupDto trackerGroup = Acl.createGroup(tracker.getProject().getId(), 3, tracker.getId(), tracker.isCategory() ? "CMDB" : null);

			// Configure tracker like the template
			GroupDto templateTrackerGroup = null;

			if (templateTracker != null) {
				templateTrackerGroup = Acl.findGroup(templateTrackerId.intValue(), 3);

				if (templateTrackerGroup == null) {
					log.error("Couldn't find group for tracker (id: " + templateTrackerId + ")");
				}
			}

			if (templateTrackerGroup != null) {
				// A tracker without a template id gets its own copy of the layout. With a template
				// id it inherits the layout from the template instead.
				boolean copyLayout = tracker.getTemplateId() == null;

				// Permissions are copied unless the new tracker inherits a layout and permissions
				// are linked through the group hierarchy. Workflow is copied only when the layout
				// is copied and the tracker uses workflow. Notifications are always copied.
				copy(templateTrackerGroup, trackerGroup, copyLayout || !linkedTrackerPermissions, copyLayout && tracker.isUsingWorkflow(), copyLayout, true);

				// copy association types referred by template tracker
				List<AssociationTypeDto> refTypes = associationDao.findTypes(templateTrackerGroup);
				if ((refTypes != null) && !refTypes.isEmpty()) {
					for (AssociationTypeDto assocType : refTypes) {
						Integer oldAssocTypeId = assocType.getId();

						// The type is cloned so that the template's own association type is never
						// modified. Its id is cleared so that createType inserts a new row.
						assocType = (AssociationTypeDto) assocType.clone();
						assocType.setScope(trackerGroup);
						assocType.setId(null);

						if (assocType.getFilters() != null) {
							for (ObjectFilterDto filter : assocType.getFilters()) {
								// Only filters that point at the template's own group are moved to
								// the new tracker. Filters on other domains are kept as they are.
								if (templateTrackerGroup.equals(filter.getDomain())) {
									filter.setDomain(trackerGroup);
								}
							}
						}

						associationDao.createType(assocType);

						// Layout fields that referred to the template's association type are
						// rewritten to the id of the new copy.
						trackerLayoutDao.updateTrackerAssocType("trackerId", tracker.getId(), oldAssocTypeId, assocType.getId(), !copyLayout);
					}
				}
			} else {
				// Without a usable template group, default transition and field permissions are
				// built from the roles of the new tracker group.
				Collection<RoleDto> roles = Acl.getGroupRoles(trackerGroup);
				if (tracker.isUsingWorkflow()) {
					// Without a template, set the default transition permissions for all roles.
					workflowTransitionDao.setDefaultTrackerTransitionPermissions(tracker.getId(), roles);
				}

				// Prime the tracker fields permissions:
				initializeLayoutPermissions(tracker, roles, true);
			}

			// Make sure that the tracker is properly initialized:
			EntityCache cache = EntityCache.getInstance(user);

			// The cache put returns null when the creator cannot see the new tracker under the
			// current permissions. That is why the put is tried again after the project admin role
			// permissions are copied to the creator's custom role.
			if (cache.put(EntityCache.TRACKER_TYPE, tracker) == null) {

				// The creator cannot see the new tracker yet:
				// grant the default project admin permissions to the user.
				groupRolePermissionDao.copyDefaultRolePermissionsToCustomUserRole(
						user, trackerGroup, "Project Admin");

				// Still null after the grant: the tracker exists and is committed anyway, and only
				// an error is logged.
				if (cache.put(EntityCache.TRACKER_TYPE, tracker) == null) {

					// Still not visible for the creator:
					log.error("Invalid permissions for " + tracker + ": User " + user + " will not be able to see it !");
				}
			}

			sqlMap.commitTransaction();
			// The post-create event fires only after a successful commit.
			eventMulticaster.firePostIdentifiableCreated(user, remoteAddr, tracker);

		} catch (Throwable ex) {
			log.error("Exception", ex);
			// Any failure, including a listener or cache error, rolls back the tracker row and its
			// group together.
			sqlMap.rollbackTransaction();
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Updates an existing tracker definition.
	 *
	 * @param user user who submitted the request allowed to update the tracker
	 * @param tracker the tracker with updated data
	 * @param actionData request to extract the client address. If null, then a null address will be set when firing the pre and post update events.
	 * @throws IllegalArgumentException In case of missing tracker id, or cycle in tracker template hierarchy, or invalid template
	 * @throws AccessRightsException If current user has not permission to update tracker
	 */
	public void update(UserDto user, TrackerDto tracker, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

		String remoteAddr = (actionData != null) && (actionData.getRequest() != null)
			? actionData.getRequest().getRemoteAddr() : null;

		Integer trackerId = tracker.getId();

		if (trackerId == null) {
			throw new IllegalArgumentException("Tracker Id is missing");
		}

		TrackerDto oldValues = isUserAdministrator(user, tracker);

		// compareInteger treats null on either side as a value, so adding, removing or changing a
		// template all count as a change.
		if ((IdentifiableDto.compareInteger(tracker.getTemplateId(), oldValues.getTemplateId()) != 0) 
				&& (null != licenseCode) && !licenseCode.isEnabled("customTrackers")) {
			throw new AccessRightsException(
				licenseCode.getType() + " does not allow to customize tracker template!");
		}

		String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddr, tracker, null);
		if (message != null) {
			log.warn("Update of tracker [" + tracker + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// The cycle check runs before any write. Making a tracker use one of its own descendants
		// as template is refused.
		if (trackerDao.isTemplateOfTracker(trackerId, tracker.getTemplateId()))
			throw new IllegalArgumentException("Cycle in tracker template hierarchy");

		// Switching between tracker and category is never allowed on update.
		if (tracker.isCategory() != oldValues.isCategory()) {
			throw new IllegalArgumentException("The Tracker/Category type cannot be changed");
		}

		GroupDto trackerGrp = null;
		TrackerLayoutDto oldLayout = null;
		Collection<GroupRolePermissionDto> oldTrackerPerms = null;
		Collection<TrackerLayoutLabelDto> oldFieldPerms = null;
		List<WorkflowTransitionDto> oldTransitions = null;
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices = null;
		Map<String, List<TrackerItemEscalationRuleDto>> oldRules = null;

		// The inherited settings are read before the update, because the update changes what the
		// DAO resolves through the template chain.
		if (tracker.getTemplateId() != null) {

			if (!tracker.getTemplateId().equals(oldValues.getTemplateId())) {
				TrackerDto template = trackerDao.findById(tracker.getTemplateId());

				if (template == null) {
					throw new IllegalArgumentException("Invalid template Tracker/Category: " + tracker.getTemplateId());
				}

				if (tracker.isCategory() != template.isCategory()) {
					throw new IllegalArgumentException("The type of the template Tracker/Category is incompatible with the Tracker/Category type");
				}

				trackerGrp = Acl.findGroup(tracker.getId(), 3);
				oldLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
				oldChoices = trackerLayoutDao.getTrackerChoiceOptions(oldValues);
				oldRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());
			}
		} else if (oldValues.getTemplateId() != null) {
			trackerGrp = Acl.findGroup(tracker.getId(), 3);
			oldLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
			oldChoices = trackerLayoutDao.getTrackerChoiceOptions(oldValues);
			oldFieldPerms = trackerLayoutDao.findPermissionsByTracker(tracker.getId());
			oldTransitions = workflowTransitionDao.findByTrackerId(tracker.getId(), true);
			oldRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());

			// Tracker permissions are part of the snapshot only when permissions follow the group
			// hierarchy.
			if (linkedTrackerPermissions) {
				oldTrackerPerms = groupRolePermissionDao.findGroupRolePermissions(trackerGrp, null);
			}
		}

		if (licenseCode != null && !licenseCode.isEnabled("workflow")) {
			tracker.setUsingWorkflow(false);
		}

        final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();

		// When Common.isProxyTransaction() is true, nothing in this block runs and the tracker is
		// not written here.
		if (!Common.isProxyTransaction()) {
			try {
				sqlMap.startTransaction();

				trackerDao.update(tracker);

				if (tracker.getTemplateId() == null) {

					if (oldValues.getTemplateId() != null) {

						if (linkedTrackerPermissions) {
							groupRolePermissionDao.update(trackerGrp.getId(), oldTrackerPerms);
						}
						trackerLayoutDao.copyLayoutData(
								tracker.getId(), oldValues.getId(),
								oldLayout, oldChoices, oldFieldPerms);

						workflowTransitionDao.insupd(tracker.getId(), oldTransitions);
						trackerItemEscalationDao.setEscalationRules(tracker.getId(), oldRules);
					}
				} else {

					if (!tracker.getTemplateId().equals(oldValues.getTemplateId())) {

						// When a tracker first gets a template, its own layout, transitions,
						// escalation rules and (if linked) permissions are deleted so that the
						// inherited ones take effect.
						if (oldValues.getTemplateId() == null) {
							trackerLayoutDao.delete(trackerId);
							workflowTransitionDao.deleteByTrackerId(trackerId);
							trackerItemEscalationDao.deleteEscalationRules(tracker.getId());

							if (linkedTrackerPermissions) {
								groupRolePermissionDao.deleteByGroupId(trackerGrp.getId());
							}
						} else {
							// When a tracker moves from one template to another, only the layout
							// cache is cleared, because there are no own settings to drop.
							trackerLayoutDao.clearCache();
						}

						// Items are updated against the layout and choices from before the change,
						// so values can be compared with the new inherited definitions.
						trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, oldLayout, oldChoices);
						trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
					}
				}

				// Default workflow is created only when workflow is switched on and the tracker
				// has no transitions yet.
				if (oldValues.isUsingWorkflow() != tracker.isUsingWorkflow()) {
					if (tracker.isUsingWorkflow()) {
						List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());

						if ((transitions == null) || transitions.isEmpty()) {
							try {
								// A failure while setting up the default workflow is logged but
								// does not roll back the tracker update.
								reset(tracker, true, false, false, false, false);
							} catch (Throwable ex) {
								log.error("Setup default workflow for tracker " + tracker + " failed", ex);
							}
						}
					}
				}

				sqlMap.commitTransaction();
				eventMulticaster.firePostIdentifiableUpdated(user, remoteAddr, tracker, oldValues);
			} catch (Throwable ex) {
				log.error("Exception", ex);
				sqlMap.rollbackTransaction();
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	/**
	 * Deletes the given tracker. Trackers using it as template get its template instead.
	 *
	 * @param user user who submitted the delete request
	 * @param trackerId the id of the tracker to be deleted
	 * @param actionData request to extract the client address. If null, then a null address will be set when firing the pre and post delete events.
	 */
	public void delete(UserDto user, Integer trackerId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

		String remoteAddr = (actionData != null) && (actionData.getRequest() != null)
			? actionData.getRequest().getRemoteAddr() : null;

		TrackerDto tracker = isUserAdministrator(user, new TrackerDto(trackerId, null));

		String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddr, tracker);
		if (message != null) {
			log.warn("Delete of tracker [" + tracker + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			List<TrackerLayoutDto> affectedLayouts = Collections.emptyList();

			// Trackers that use this tracker as template are re-pointed to its own template, or
			// get materialized settings when it has none, before it is deleted.
			GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
			if ((node != null) && node.hasChildren()) {
				affectedLayouts = resetTrackerTemplate(sqlMap,
					new GroupHierarchy.ObjectIdCollector(node.getChildren()), tracker.getTemplateId());
			}

			// The delete comes after the children are re-pointed, so that their inherited settings
			// can still be read.
			trackerDao.delete(trackerId);

			sqlMap.commitTransaction();
			eventMulticaster.firePostIdentifiableDeleted(user, remoteAddr, tracker);
			// The index entry is removed only after the commit.
			indexer.delete(tracker);

			if (!affectedLayouts.isEmpty()) {
				// Update the items of the affected trackers after the commit:
				updateTrackerItemsAfterTrackerLayoutChange(user, affectedLayouts);
				sqlMap.commitTransaction();
			}
		} catch (Throwable ex) {
			log.error("Exception", ex);
			sqlMap.rollbackTransaction();
			throw new PersistenceException(ex);

		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Deletes all trackers in a given project.
	 *
	 * @param sqlMap iBATIS sql map client wrapper
	 * @param projectId project to be wiped out
	 * @return layouts of the trackers outside the project whose template changed due to the deletion
	 */
	protected List<TrackerLayoutDto> deleteByProject(final SqlMapClientWrapper sqlMap, Integer projectId) throws SQLException {
		List<TrackerLayoutDto> affectedLayouts = new ArrayList<TrackerLayoutDto>();

		List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
		if ((trackers != null) && !trackers.isEmpty()) {
			List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);

			for (TrackerDto tracker : trackers) {
				GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
				if ((node != null) && node.hasChildren()) {
					List<Integer> childIds = new GroupHierarchy.ObjectIdCollector(node.getChildren());

					// exclude trackers deleted along with the project
					childIds.removeAll(trackerIds);

					if (!childIds.isEmpty()) {
						Integer templateId = null;

						// The replacement template is the first tracker on this node's path that
						// lies outside the deleted project. If every tracker on the path is
						// deleted, the children get null and their settings are materialized.
						List<Integer> templateIds = new GroupHierarchy.ObjectIdCollector(node.getPath());
						templateIds.removeAll(trackerIds);
						if (!templateIds.isEmpty()) {
							templateId = templateIds.get(0);
						}

						// This runs before each tracker is deleted, so the layouts being read
						// still exist.
						affectedLayouts.addAll(resetTrackerTemplate(sqlMap, childIds, templateId));
					}
				}

				trackerDao.delete(tracker.getId());
			}
		}

		return affectedLayouts;
	}

	/**
	 * Get the configuration of the given tracker
	 *
	 * @param user the user requesting the configuration
	 * @param trackerId the tracked configuration is needed
	 * @return the configuration of the given tracker
	 * @throws AccessRightsException if the users is not a tracker admin
	 */
	public TrackerConfigurationDto getConfiguration(UserDto user, Integer trackerId) throws AccessRightsException {

		TrackerDto tracker = isUserAdministrator(user, new TrackerDto(trackerId, null));

		TrackerConfigurationDto result = new TrackerConfigurationDto(getBasicLayout(tracker.getId()));
		result.setTracker(tracker);
		result.setChoiceFieldValues(getTrackerChoiceOptions(tracker));
		result.setFieldPermissions(trackerLayoutDao.findPermissionsByTracker(tracker.getId()));
		result.setTransitions(workflowTransitionDao.findByTrackerId(tracker.getId(), true));
		result.setEscalationRules(trackerItemEscalationDao.getEscalationRules(tracker.getId()));

		if (linkedTrackerPermissions) {
			result.setGroup(Acl.findGroup(tracker.getId(), 3));
			result.setTrackerPermissions(groupRolePermissionDao.findGroupRolePermissions(result.getGroup(), null));
		}

		return result;
	}

	/**
	 * @see ProjectManager#getWorkTimeCalender(UserDto, Integer)
	 */
	public WorkTimeCalendar getWorkTimeCalender(UserDto user, Integer trackerId) {
		TrackerDto tracker = findById(user, trackerId);
		// Returns null when the tracker is not visible to the user.
		return tracker != null ? projectManager.getWorkTimeCalender(user, tracker.getProject().getId()) : null;
	}

	/**
	 * Updates the TrackerItems of the trackers of the given TrackerLayouts.
	 *
	 * Invokes {@link TrackerItemManager#updateTrackerItemsAfterTrackerLayoutChange} for each TrackerLayouts.
	 *
	 * @param user the operation is executed in the context of this user
	 * @param layouts list of TrackerLayoutDto to process
	 * @throws SQLException exceptions from underlying persistence layer
	 * @throws RejectedExecutionException if the item update is rejected
	 * @throws TimeoutException if the item update times out
	 */
	protected void updateTrackerItemsAfterTrackerLayoutChange(UserDto user,List<TrackerLayoutDto> layouts)
			throws SQLException, RejectedExecutionException, TimeoutException {

		if ((layouts != null) && !layouts.isEmpty()) {

			for(TrackerLayoutDto layout : layouts) {
				trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, layout.getTracker(),layout, null);
			}
		}
	}

	/**
	 * Resets the tracker template references in the given trackers to the given template.
	 *
	 * <p/>If new template is {@code null}, then settings from the current ones will be materialized.
	 * Otherwise the template reference is replaced with the new one.
	 *
	 * @param sqlMap iBATIS sql map client wrapper
	 * @param trackerIds ids of the trackers to be initialized
	 * @param templateId id of the template tracker or {@code null} to drop references
	 * @return layouts (before the change) of the trackers whose template was replaced
	 */
	protected List<TrackerLayoutDto> resetTrackerTemplate(final SqlMapClientWrapper sqlMap,
			Collection<Integer> trackerIds, Integer templateId) throws SQLException {

		List<TrackerLayoutDto> result = Collections.emptyList();
		List<TrackerDto> trackers = trackerDao.findById(trackerIds);

		if ((trackers != null) && !trackers.isEmpty()) {
			result = new ArrayList<TrackerLayoutDto>(trackers.size());

			for (TrackerDto tracker : trackers) {
				// Trackers already pointing at the requested template are left untouched and
				// produce no layout.
				if (IdentifiableDto.compareInteger(tracker.getTemplateId(), templateId) != 0) {
					// Working on a clone keeps the tracker list returned by the DAO unchanged.
					tracker = (TrackerDto) tracker.clone();

					// With a null template nothing is added to the result, because materialization
					// keeps the effective settings unchanged.
					if (templateId == null) {
						materializeTrackerSettings(sqlMap, tracker);
					} else {
						// The layout is captured before the template switch, because callers use
						// it to update items afterwards.
						result.add(getBasicLayout(tracker.getId()));

						tracker.setTemplateId(templateId);
						sqlMap.update("updateTrackerHierarchy", tracker);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reset tracker parent to {@code null}, but keep its settings by copying them explicitly.
	 * 
	 * @param sqlMap iBATIS sql map wrapper
	 * @param tracker tracker to materialize the settings from its parent
	 */
	protected void materializeTrackerSettings(final SqlMapClientWrapper sqlMap, TrackerDto tracker) throws SQLException {
		GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());

		// A tracker without a parent has nothing inherited, so it is left as is.
		if ((node != null) && (node.getParentId() != null)) {
			TrackerLayoutDto layout = getBasicLayout(tracker.getId());
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
			Collection<TrackerLayoutLabelDto> fldPerms = trackerLayoutDao.findPermissionsByTracker(tracker.getId());
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId(), true);
			Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());

			Collection<GroupRolePermissionDto> nodePerms = null;

			if (linkedTrackerPermissions) {
				nodePerms = groupRolePermissionDao.findGroupRolePermissions(node, null);
			}

			// All inherited data is read above before the template link is cut. After this update
			// the DAO would no longer resolve the parent's settings.
			tracker.setTemplateId(null);
			sqlMap.update("updateTrackerHierarchy", tracker);

			// The same id is passed as target and source, so the snapshot taken above becomes the
			// tracker's own data.
			trackerLayoutDao.copyLayoutData(
					tracker.getId(), tracker.getId(), layout, choices, fldPerms);

			workflowTransitionDao.insupd(tracker.getId(), transitions);
			trackerItemEscalationDao.setEscalationRules(tracker.getId(), escalationRules);

			if (linkedTrackerPermissions) {
				groupRolePermissionDao.update(node.getId(), nodePerms);
			}
		}
	}

	/**
	 * Reset a given tracker definitions by:
	 * <ol><li>Settings default workflow for the tracker.</li>
	 * <li>Removing the current layout and resetting all permissions.</li>
	 * </ol>
	 *
	 * @param user the user requesting the reset
	 * @param tracker the tracker to be reset
	 * @param resetWorkflow if only the workflow needs to be rebuilt
	 * @param resetPermissions if only the permissions needs to be rebuilt
	 * @param resetLayout if only the layout needs to be rebuilt
	 * @param resetStatus if the status also needs to be set as default
	 * @param resetChoices if the choice options also needs to be set as default
	 * @throws IllegalArgumentException if the project of the tracker is not provided
	 * @throws AccessRightsException if the user is not an administrator of the tracker
	 */
	public void reset(UserDto user, TrackerDto tracker, boolean resetWorkflow, boolean resetPermissions,
			boolean resetLayout, boolean resetStatus, boolean resetChoices)
		throws IllegalArgumentException, AccessRightsException {

		// This throws before any transaction is started if the user is not an admin, or if no
		// project is known.
		isUserAdministrator(user, tracker);

		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			reset(tracker, resetWorkflow, resetPermissions, resetLayout, resetStatus, resetChoices);

			sqlMap.commitTransaction();

		} catch (Throwable ex) {
			// Any failure is rethrown as PersistenceException, and endTransaction still runs in
			// finally.
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * See {@link #reset(UserDto,TrackerDto,boolean,boolean,boolean,boolean,boolean)}.
	 */
	protected void reset(TrackerDto tracker, boolean resetWorkflow, boolean resetPermissions,
			boolean resetLayout, boolean resetStatus, boolean resetChoices) throws Exception {

		// Permissions alone do not touch the tracker definition in the DAO.
		if (resetWorkflow || resetLayout || resetStatus || resetChoices) {
			trackerDao.reset(tracker, resetLayout, resetStatus, resetChoices, resetWorkflow);
		}

		if (resetWorkflow || resetPermissions) {

			// Roles come from the project group, not the tracker group, so all project roles get
			// the defaults.
			GroupDto project = Acl.findGroup(tracker.getProject().getId(), 2);
			Collection<RoleDto> roles = Acl.getGroupRoles(project);

			if (resetWorkflow) {
				workflowTransitionDao.setDefaultTrackerTransitionPermissions(tracker.getId(), roles);

				// For trackers, resetting the workflow also resets the field permissions.
				// Categories keep their field permissions unless they are asked for explicitly.
				if (!tracker.isCategory()) {
					// set field visible/editable transition permissions too
					resetPermissions = true;
				}
			}

			if (resetPermissions) {
				initializeLayoutPermissions(tracker, roles, false);
			}
		}
	}

	/**
	 * Copies the permissions and/or layout from the source group to the target.
	 *
	 * @param source the group to copy from
	 * @param target the group to copy to
	 * @param copyPermissions Whether permissions should be copied
	 * @param copyWorkflow Whether workflow should be copied
	 * @param copyLayout Whether field permissions should be copied
	 * @param copyNotifications Whether notification settings should be copied
	 */
	protected void copy(GroupDto source, GroupDto target, boolean copyPermissions, boolean copyWorkflow,
			boolean copyLayout, boolean copyNotifications) {

		// Copying a group onto itself, or with a missing side, does nothing.
		if ((source == null) || (target == null) || source.equals(target)) {
			return;
		}

		// Roles are mapped into the target project. The source project is preloaded only when it
		// differs, so roles are matched across projects.
		RoleMapper roleMapper = new RoleMapper(target.getProjectId());
		if (IdentifiableDto.compareInteger(source.getProjectId(), target.getProjectId()) != 0) {
			roleMapper.preload(PersistenceUtils.createSingleItemList(source.getProjectId()));
		}

		if (copyPermissions) {
			Collection<GroupRolePermissionDto> sourcePerms = groupRolePermissionDao.findGroupRolePermissions(source, null);
			List<GroupRolePermissionDto> targetPerms = new ArrayList<GroupRolePermissionDto>(sourcePerms.size());
			for (GroupRolePermissionDto perm : sourcePerms) {
				RoleDto role = roleMapper.getRole(perm.getRole());
				// Only granted permissions are copied, and only for roles that exist in the target
				// project. Unmapped roles are dropped silently.
				if (perm.isGranted() && (role != null)) {
					targetPerms.add(new GroupRolePermissionDto(target, role, perm.getPermission(), true));
				}
			}
			// update replaces the whole permission set of the target group, so existing target
			// permissions not in the source are removed.
			groupRolePermissionDao.update(target.getId(), targetPerms);
		}

		if (copyNotifications) {
			TrackerDto tracker = new TrackerDto(target.getObjectId(), null);
			Collection<UserDto> projectMembers = Acl.getGroupUsers(target);

			List<TrackerNotificationDto> templateNotifications = trackerDao.findNotificationConfig(source.getObjectId());
			List<TrackerNotificationDto> notifications = new ArrayList<TrackerNotificationDto>(templateNotifications.size());
			for (TrackerNotificationDto notification : templateNotifications) {
				// Role notifications need a mapped role. User notifications are copied only for
				// users who belong to the target group.
				if (notification.getRole() != null) {
					RoleDto role = roleMapper.getRole(notification.getRole());
					if (role != null) {
						// A copy is made so that the source tracker's notification config is not
						// changed. The item reference points at the target tracker.
						notification = new TrackerNotificationDto(notification);

						notification.setTrackerItem(new TrackerItemDto());
						notification.getTrackerItem().setTracker(tracker);
						notification.setRole(role);

						notifications.add(notification);
					}
				} else if ((notification.getUser() != null) && projectMembers.contains(notification.getUser())) {
					notification = new TrackerNotificationDto(notification);

					notification.setTrackerItem(new TrackerItemDto());
					notification.getTrackerItem().setTracker(tracker);

					notifications.add(notification);
				}
			}
			trackerDao.setNotificationConfig(notifications);
		}

		if (copyLayout) {
			Collection<TrackerLayoutLabelDto> sourcePerms = trackerLayoutDao.findPermissionsByTracker(source.getObjectId());
			List<TrackerLayoutLabelDto> targetPerms = new ArrayList<TrackerLayoutLabelDto>(sourcePerms.size());
			// Field permissions of roles missing from the target project are dropped. The others
			// are cloned with the target role id.
			for (TrackerLayoutLabelDto fldPerm : sourcePerms) {
				RoleDto role = roleMapper.getRole(fldPerm.getRoleId());
				if (role != null) {
					fldPerm = (TrackerLayoutLabelDto) fldPerm.clone();

					fldPerm.setRoleId(role.getId());
					targetPerms.add(fldPerm);
				}
			}
			trackerLayoutDao.copyLayoutData(target.getObjectId(), source.getObjectId(), null, null, targetPerms);
		}

		if (copyWorkflow) {
			// Transition role references are translated by the same role mapper.
			workflowTransitionDao.copyTransitions(source.getObjectId(), target.getObjectId(), roleMapper);
		}
	}

	/**
	 * Updates the Tracker layout to the given properties
	 *
	 * @param user the user requesting the update
	 * @param layout the provided layout to be updated
	 * @throws AccessRightsException if the user is not tracker Admin or the customization is not allowed
	 */
	public void updateTrackerLayout(UserDto user, TrackerLayoutDto layout) throws AccessRightsException {
		// Layouts with no tracker id are ignored without any permission check.
		if ((layout == null) || (layout.getTracker() == null) || (layout.getTracker().getId() == null)) {
			return;
		}

		TrackerDto tracker = isUserAdministrator(user, layout.getTracker());
		if ((null != licenseCode) && !licenseCode.isEnabled("customTrackers")) {

			throw new AccessRightsException(licenseCode.getType() +
					" does not allow to customize tracker layout!");
		}

		// The old layout is read before the update, so items can be reconciled with the change
		// afterwards.
		TrackerLayoutDto oldLayout =  getBasicLayout(tracker.getId());

		// The fields are normalised in place before they are stored.
		for (TrackerLayoutLabelDto field : layout.getFields()) {

			verifyTrackerLayoutDto(field);
		}

		trackerLayoutDao.update(layout);

		// Permissions are written only if at least one field has both a label id and a role id.
		// Otherwise the existing permissions stay.
		if ((layout.getFields() != null) && !layout.getFields().isEmpty()) {
			boolean containsPermissions = false;

			for (TrackerLayoutLabelDto fld : layout.getFields()) {
				if ((fld != null) && (fld.getId() != null) && (fld.getRoleId() != null)) {
					containsPermissions = true;
					break;
				}
			}

			if (containsPermissions) {
				trackerLayoutDao.setPermissions(tracker.getId(), layout.getFields());
			}
		}

		// Failures while updating items are logged only, because the layout is already saved.
		try {
			trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, oldLayout, null);
		} catch (Throwable ex) {
			log.error("Updating items of " + tracker + " after layout update failed", ex);
		}
	}

	/**
	 * Fix invalid Tracker Layout properties
	 *
	 * @param field tacker layout field to verify
	 */
	private void verifyTrackerLayoutDto(TrackerLayoutLabelDto field) {
		// Read-only fields are stored exactly as given.
		if (field instanceof ReadOnlyLayoutLabelDto) {
			return;
		}

		// A blank label falls back to the property name.
		if (StringUtils.isBlank(field.getLabel())) {
			field.setLabel(field.getProperty());
		}

		// Values above 255 are set to 256. For example 300 becomes 256, while 255 stays unchanged.
		if ((field.getCols() != null) && (field.getCols().intValue() > 0xFF)) {
			field.setCols(0x100);
		}

		if ((field.getRows() != null) && (field.getRows().intValue() > 0xFF)) {
			field.setRows(0x100);
		}

		// Only negative colspans are reset to 1. A colspan of zero is kept.
		if ((field.getColspan() != null) && (field.getColspan().intValue() < 0)) {
			field.setColspan(1);
		}

		// These label ids are always forced listable or not listable, whatever the caller sent.
		if (field.getId() != null) {
			switch(field.getId()) {
			case 0:
			case 3:
			case 72:
			case 73:
				field.setListable(Boolean.TRUE);
				break;

			case 77:
			case 79:
			case 80:
				field.setListable(Boolean.FALSE);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Replaces the escalation rules of the given tracker with the ones specified
	 * after tracker admin permission verification.
	 *
	 * @param user the user who initiates the change
	 * @param tracker the tracker whose escalation rules are affected
	 * @param rules new rules to be set for the tracker
	 * @throws AccessRightsException if the given user is not tracker admin on the given tracker
	 */
	public void setTrackerEscalationRules(UserDto user, TrackerDto tracker,
			Collection<? extends TrackerItemEscalationRuleDto> rules) throws AccessRightsException {

		if ((tracker != null) && (tracker.getId() != null)) {

			tracker = isUserAdministrator(user, tracker);
			if ((licenseCode != null) && (!licenseCode.isEnabled("customTrackers") || !licenseCode.isEnabled("trackerEscalation"))) {

				throw new AccessRightsException(licenseCode.getType()
					+ " does not allow to customize tracker escalation rules!");
			}

			// The old rules are read before they are replaced, so item escalation schedules can be
			// recomputed against them.
			Map<String, List<TrackerItemEscalationRuleDto>> oldRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());

			trackerItemEscalationDao.setEscalationRules(tracker.getId(), rules);

			// Schedule recomputation failures are logged only, because the new rules are already
			// stored.
			try {
				trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
			} catch (Throwable ex) {
				log.error("Updating item escalation schedules of " + tracker + " after rule update failed", ex);
			}
		}
	}

	/**
	 * Finds all trackers, for which the {@code user} has view tracker item permission.
	 *
	 * @param user the user requesting the list
	 * @return list of trackers
	 */
	public List<TrackerDto> findAll(UserDto user) {
		return findByUser(user, false);
	}

	/**
	 * Finds a tracker by its id if the user is authorized to view it.
	 *
	 * @see TrackerDao#findById(UserDto, Integer)
	 */
	public TrackerDto findById(UserDto user, Integer trackerId) {
		return trackerDao.findById(user, trackerId);
	}

	/**
	 * Finds trackers by their id for which the user has view permission.
	 *
	 * @param user the user requesting the list
	 * @param trackerIds id of the requested tracker items
	 * @return list of trackers
	 */
	public List<TrackerDto> findById(UserDto user, Collection trackerIds) {
		return trackerDao.findById(user, trackerIds);
	}

	/**
	 * Finds the tracker containing the tracker item with the given id.
	 *
	 * @param user the user requesting the tracker
	 * @param trackerItemId id of the tracker item in the tracker
	 * @return the tracker containing the item
	 */
	public TrackerDto findByTrackerItem(UserDto user, Integer trackerItemId) {
		return trackerDao.findByItemId(user, trackerItemId);
	}

	public List<TrackerDto> findByProject(UserDto user, ProjectDto project) {
		List<Integer> trackerIds = findTrackerIdsByUserAndProject(user, project);

		if ((trackerIds != null) && !trackerIds.isEmpty()) {
			return trackerDao.findById(trackerIds);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Finds all trackers/categories in the given project visible for the given user.
	 *
	 * @param user the user whose view permissions are checked
	 * @param project project scope
	 * @param cmdb whether trackers or categories are to be found
	 * @return list of trackers/categories in the given project visible for the given user
	 * @see #findByProject(UserDto,ProjectDto)
	 */
	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, boolean cmdb) {
		List<TrackerDto> trackers = findByProject(user, project);

		if ((trackers != null) && !trackers.isEmpty()) {
			trackers = filterTrackersForCategory(trackers, cmdb);
		}

		return trackers;
	}

	/**
	 * Finds all trackers under the given projects.
	 *
	 * @param user the user requesting the list
	 * @param projects the projects in which the trackers will be searched
	 * @return all trackers in the given projects which are visible for <code>user</code>.
	 *         If no project is specified then all trackers will be included.
	 */
	public List<TrackerDto> findByProjects(UserDto user, Collection<ProjectDto> projects) {
		if (projects == null) {
			// A null project collection means all projects.
			return findByProject(user, null);
		} else {
			return trackerDao.findByProjectIds(user, projects);
		}
	}

	/**
	 * Finds all trackers/categories under the given projects visible for the given user
	 *
	 * @param user the user whose view permissions are checked
	 * @param projects the projects in which the trackers/categories will be searched
	 * @param cmdb whether trackers or categories are to be found
	 * @return all trackers in the given projects which are visible for <code>user</code>.
	 *         If no project is specified then all trackers will be included.
	 */
	public List<TrackerDto> findByProjects(UserDto user, Collection<ProjectDto> projects, boolean cmdb) {
		List<TrackerDto> trackers = findByProjects(user, projects);

		if ((trackers != null) && !trackers.isEmpty()) {
			trackers = filterTrackersForCategory(trackers, cmdb);
		}

		return trackers;
	}

	/**
	 * Filters the given trackers/categories for the category property.
	 *
	 * @param trackers list of trackers to filter
	 * @param cmdb whether trackers or categories are to be found
	 * @return only trackers/categories in the given list
	 */
	public List<TrackerDto> filterTrackersForCategory(Collection<TrackerDto> trackers, boolean cmdb) {
		// CollectionUtils.select builds a new list. The input collection is left as is.
		return (List<TrackerDto>) CollectionUtils.select(trackers, new FilterTrackersForCategory(cmdb));
	}

	public static class FilterTrackersForCategory implements Predicate {
		private boolean categoryTracker;

		public FilterTrackersForCategory(boolean categoryTracker) {
			this.categoryTracker = categoryTracker;
		}

		public boolean evaluate(Object object) {
			TrackerDto tracker = (TrackerDto) object;

			// TrackerTypeDto.isA decides by type whether a tracker counts as a category or a
			// tracker.
			return TrackerTypeDto.isA(tracker.getType(), categoryTracker);
		}
	}

	/**
	 * Finds the trackers where the given user has view permission.
	 *
	 * @param user the user requesting the list
	 * @param onlySubscribed if set to true, only subscriptions with notification enabled is considered
	 * @return trackers accessible for the user
	 */
	public List<TrackerDto> findByUser(UserDto user, boolean onlySubscribed) {
		List<Integer> trackerIds = findTrackerIdsByUserAndProject(user, null);

		if (onlySubscribed) {
			// load trackers where the user has a tracker notification:
			return trackerDao.findSubscribedTrackersByIds(user, trackerIds);
		} else {
			return trackerDao.findById(user, trackerIds);
		}
	}

	/**
	 * Finds the trackers which the user is subscribed in the given forUserId context
	 *
	 * It checks trackers which is visible for <code>user</code>,
	 * and also trackers which is subscried for for concrete <code>forUserId</code> user.
	 *
	 * @param user the user requesting the list
	 * @param forUserId the context user for which subscribed objects need to find.
	 *                  If <code>forUserId</code> is null, then it finds objects
	 *                  of the user in the context
	 *                  of user <code>user</code>.
	 * @param onlySubscribed true, if it returns with the user subscribed objects
	 *                       false, if it returns with the user all the visible objects
	 * @return List of found TrackerDtos
	 */
	public List<TrackerDto> findByUser(UserDto user, Integer forUserId, boolean onlySubscribed) {
		UserDto aboutUser = null;
		// A null forUserId means the requesting user is also the subject.
		if (forUserId == null) {

			aboutUser = user;
		} else {

			aboutUser = new UserDto();
			aboutUser.setId(forUserId);
		}

		List<TrackerDto> result = null;
		if (onlySubscribed) {

			// load trackers where the user has a tracker/item notification:
			List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);
			// Subscriptions are looked up only within the requesting user's working set projects.
			result = trackerDao.findSubscribedTrackersByUserId(user, aboutUser.getId(), projectIds);
		} else {

			List<Integer> trackerIds = findTrackerIdsByUserAndProject(aboutUser, null);
			result = trackerDao.findById(user, trackerIds);
		}
		return result;
	}

	/**
	 * Finds the ids of the trackers where the given user can view items.
	 *
	 * @param user the user whose permissions are checked
	 * @param project project scope or {@code null} for all projects
	 * @return ids of the trackers where the user has view item permission
	 */
	public List<Integer> findTrackerIdsByUserAndProject(UserDto user, ProjectDto project) {
		List<Integer> trackerIds = Collections.emptyList();

		validateUser(user);

		// The permission list is looked up once and kept on the singleton for later calls.
		if (viewItemPermissions == null) {
			viewItemPermissions = new ArrayList<PermissionDto>(2);
			viewItemPermissions.add(Acl.findPermission("issue_view"));
			viewItemPermissions.add(Acl.findPermission("issue_view_not_own"));
		}

		// A null project means the search covers all projects.
		trackerIds = findTrackerIdsWhereUserHasPermissions(user, (project != null) ? project.getId() : null,
				viewItemPermissions);

		return trackerIds;
	}

	/**
	 * Finds the groups of the trackers where the given user has any of the given permissions.
	 *
	 * @param user the user whose permissions are checked
	 * @param projectId project scope or {@code null} for all projects
	 * @param permissions permissions to look for
	 * @return groups of the matching trackers
	 */
	public Collection<GroupDto> findTrackerGroupsWhereUserHasPermissions(UserDto user, Integer projectId,
			Collection<PermissionDto> permissions) {

		Collection<GroupDto> groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user,
				EntityCache.TRACKER_TYPE, projectId, permissions, true);

		return groups;
	}

	/**
	 * Finds the ids of the trackers where the given user has any of the given permissions.
	 *
	 * @param user the user whose permissions are checked
	 * @param projectId project scope or {@code null} for all projects
	 * @param permissions permissions to look for
	 * @return ids of the matching trackers
	 */
	public List<Integer> findTrackerIdsWhereUserHasPermissions(UserDto user, Integer projectId,
			Collection<PermissionDto> permissions) {

		Collection<GroupDto> groups = findTrackerGroupsWhereUserHasPermissions(user, projectId, permissions);

		// Returns an immutable empty list when nothing matches. The non-empty result is an
		// ObjectIdCollector.
		List<Integer> trackerIds = ((groups != null) && !groups.isEmpty())
				? new GroupHierarchy.ObjectIdCollector(groups) : Collections.EMPTY_LIST;

		return trackerIds;
	}

	/**
	 * @see TrackerLayoutDao#findTrackerIdsWhereUserHasFieldPermission
	 */
	public Set<Integer> findTrackerIdsWhereUserHasFieldAccess(UserDto user, Integer projectId, Integer labelId,
			Integer statusId, Boolean visible, Boolean editable) {

		return trackerLayoutDao.findTrackerIdsWhereUserHasFieldPermission(user, projectId, labelId, statusId,
				visible, editable);
	}

	/**
	 * Finds the trackers where the given user can add items.
	 *
	 * @param user the user whose permissions are checked
	 * @param projectId project scope or {@code null} for all projects
	 * @return trackers where the user has add item permission
	 */
	public List<TrackerDto> findTrackersWhereUserCanAddItems(UserDto user, Integer projectId) {
		// Lazily built once, like the view permissions.
		if (addItemPermission == null) {
			addItemPermission = PersistenceUtils.createSingleItemList(Acl.findPermission("issue_add"));
		}

		List<Integer> trackerIds = findTrackerIdsWhereUserHasPermissions(user, projectId, addItemPermission);

		return trackerDao.findById(user, trackerIds);
	}

	/**
	 * Finds the trackers where the given user can add items and edit the supervisor field,
	 * and the given supervisor (if any) can view items.
	 *
	 * @param user the user whose permissions are checked
	 * @param project project scope or {@code null} for all projects
	 * @param supervisor the supervisor who must be able to view the items or {@code null}
	 * @return the matching trackers
	 */
	public List<TrackerDto> findTrackersWithWritableSupervisor(UserDto user, ProjectDto project, UserDto supervisor) {
		if (addItemPermission == null) {
			addItemPermission = PersistenceUtils.createSingleItemList(Acl.findPermission("issue_add"));
		}

		List<Integer> trackerIds = findTrackerIdsWhereUserHasPermissions(user,
				(project != null) ? project.getId() : null, addItemPermission);

		if ((trackerIds != null) && !trackerIds.isEmpty()) {
			if (supervisor != null) {
				List<Integer> trackersWhereSupervisorCanSeeItems = findTrackerIdsByUserAndProject(supervisor, project);
				// retainAll modifies the collected id list in place. Only trackers where the
				// supervisor can also view items remain.
				trackerIds.retainAll(trackersWhereSupervisorCanSeeItems);
			}

			if ((trackerIds != null) && !trackerIds.isEmpty()) {
				Set<Integer> trackersWithWritableSupervisor = findTrackerIdsWhereUserHasFieldAccess(user,
						(project != null) ? project.getId() : null, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, null,
						Boolean.TRUE, Boolean.TRUE);
				// A tracker remains only if the user may both see and edit the supervisor field
				// there.
				trackerIds.retainAll(trackersWithWritableSupervisor);
			}
		}

		// With no ids left, the DAO is called with an empty or immutable empty list.
		return trackerDao.findById(user, trackerIds);
	}

	/**
	 * Describes the trackers found via the given parameters.
	 *
	 * @param user the user requesting the filter
	 * @param domain the search scope
	 * @param qualifier comma separated permission names, or tracker types/keynames
	 * @return the filter description
	 */
	public ObjectFilterDto describeFilter(UserDto user, GroupDto domain, String qualifier) {
		StringBuffer permissions = null;
		StringBuffer keys = null;
		if (StringUtils.isNotBlank(qualifier)) {
			StringTokenizer parser = new StringTokenizer(qualifier, ",");
			while (parser.hasMoreTokens()) {
				String token = StringUtils.trimToNull(parser.nextToken());
				// Tokens that name a known permission are described as permissions. All other
				// tokens are treated as tracker keynames or type names.
				if (token != null) {
					PermissionDto permission = Acl.findPermission(token);
					if (permission != null) {
						if (permissions != null) {
							permissions.append(", ");
						} else {
							permissions = new StringBuffer(qualifier.length());
						}
						permissions.append(permission.getDescription());
					} else {

						if (keys != null) {
							keys.append(", ");
						} else {
							keys = new StringBuffer(qualifier.length());
						}
						keys.append(token);
					}
				}
			}
		}

		StringBuffer desc = new StringBuffer(100 + (qualifier != null ? qualifier.length() : 0));
		desc.append("Issue trackers/Item categories");
		if ((domain != null) && (domain.getProjectId() != null)) {
			// {0} is left as a placeholder for the project name.
			desc.append(" in project {0}");
		}
		if (permissions != null) {
			desc.append(" where user has permission \"").append(permissions.toString()).append("\"");
		}
		if (keys != null) {
			desc.append(" with keyname/type in (").append(keys).append(")");
		}

		return new ObjectFilterDto(null, null, Acl.getParentGroup(domain), desc.toString());
	}

	/**
	 * List all trackers accessible for the given user in the given domain.
	 *
	 * @param user the user requesting the list
	 * @param domain the search scope
	 * @param qualifier either permission names, or keynames/types
	 * @return the list of found trackers
	 */
	public List<TrackerDto> findTrackers(UserDto user, GroupDto domain, String qualifier) {
		List<TrackerDto> result = Collections.emptyList();

		if ((user != null) && (user.getId() != null)) {

			Integer projectId = (domain != null) ? domain.getProjectId() : null;

			List<PermissionDto> permissions = new ArrayList<PermissionDto>(4);
			List<String> keys = new ArrayList<String>(4);
			if (StringUtils.isNotBlank(qualifier)) {
				StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						PermissionDto permission = Acl.findPermission(token);
						if (permission != null) {
							permissions.add(permission);
						} else {
							keys.add(token);
						}
					}
				}
			}
			// Without permission tokens, the default is the two item view permissions.
			if (permissions.isEmpty()) {
				permissions.add(Acl.findPermission("issue_view"));
				permissions.add(Acl.findPermission("issue_view_not_own"));
			}

			Collection<GroupDto> found = findTrackerGroupsWhereUserHasPermissions(user, projectId, permissions);
			if ((found != null) && !found.isEmpty()) {
				result = trackerDao.findById(new GroupHierarchy.ObjectIdCollector(found));
			}

			// Key tokens further narrow the result. A tracker is kept if its keyname or its type
			// name is listed. The list is copied first so the DAO result is not modified.
			if ((result != null) && !result.isEmpty() && !keys.isEmpty()) {
				result = new ArrayList<TrackerDto>(result);
				for (Iterator<TrackerDto> it = result.iterator(); it.hasNext();) {
					TrackerDto tracker = it.next();
					if (!keys.contains(tracker.getKeyName()) && !keys.contains(tracker.getType().getName())) {
						it.remove();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get a basic layout from database with data of a given tracker
	 *
	 * @param trackerId the id of the tracker to get the layout
	 * @return the layout of a given tracker
	 */
	public TrackerLayoutDto getBasicLayout(Integer trackerId) {
		return trackerLayoutDao.getBasicLayout(trackerId);
	}

	/**
	 * Finds the tracker layout of the given tracker.
	 *
	 * @see TrackerLayoutDao#getStatusLayout
	 */
	public TrackerLayoutDto findTrackerLayoutByTracker(UserDto user, Integer trackerId, Boolean onlyVisible) {
		return trackerLayoutDao.getStatusLayout(user, trackerId, null, onlyVisible);
	}

	/**
	 * Finds the tracker layout by tracker and status.
	 *
	 * @see TrackerLayoutDao#getStatusLayout
	 */
	public TrackerLayoutDto findTrackerLayoutByTrackerAndStatus(UserDto user,
			Integer trackerId, Integer status, Boolean onlyVisible) {

		return trackerLayoutDao.getStatusLayout(user, trackerId, status, onlyVisible);
	}

	/**
	 * Finds the tracker layout by tracker and workflow step.
	 *
	 * @param user the user requesting the layout
	 * @param trackerId the tracker whose layout is required
	 * @param transitionId id of the {@link WorkflowTransitionDto}
	 * @return the layout for the given tracker and workflow step
	 */
	public TrackerLayoutDto findTrackerLayoutByTrackerAndTransitionId(UserDto user,
			Integer trackerId, Integer transitionId, Boolean onlyVisible) {

		WorkflowTransitionDto transition = null;
		if ((trackerId != null) && (transitionId != null)) {
			transition = workflowTransitionDao.findById(trackerId, transitionId);

			// An unknown transition yields an empty layout instead of falling back to the plain
			// tracker layout.
			if (transition == null) {
				return new TrackerLayoutDto(new TrackerDto(trackerId, null), Collections.EMPTY_LIST);
			}
		}

		return findTrackerLayoutByTrackerAndTransition(user, trackerId, transition, onlyVisible);
	}

	/**
	 * Finds the tracker layout by tracker and workflow step.
	 *
	 * @param user the user requesting the layout
	 * @param trackerId the tracker whose layout is required
	 * @param transition the workflow transition step definition
	 * @return the layout for the given tracker and workflow step
	 */
	public TrackerLayoutDto findTrackerLayoutByTrackerAndTransition(UserDto user,
			Integer trackerId, WorkflowTransitionDto transition, Boolean onlyVisible) {

		// This loads the field updates into the transition before the layout is built.
		workflowTransitionDao.getFieldUpdates(transition);

		TrackerLayoutDto layout = trackerLayoutDao.getTransitionLayout(user, trackerId, transition, onlyVisible);
		if (layout == null) {
			layout = new TrackerLayoutDto(new TrackerDto(trackerId, null), Collections.EMPTY_LIST);
		}

		return layout;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#getTrackerChoiceOptions(com.oblavel.codebeamer.persistence.dto.TrackerDto)
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(
			TrackerDto tracker) {
		return trackerLayoutDao.getTrackerChoiceOptions(tracker);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#findChoiceOptionsByTrackerAndLabel(Integer, Integer)
	 */
	public List<TrackerChoiceOptionDto> findTrackerChoiceOptionsByTrackerAndLabel(
			TrackerDto tracker, Integer labelId) {
		return trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), labelId);
	}

	/**
	 * Sets the tracker choice options (field value list) after tracker admin permission verification.
	 *
	 * @param user the user requesting the update
	 * @param trackerChoiceOptions new choice settings
	 * @throws AccessRightsException if the given user is not a tracker or CMDB admin (required in case of category)
	 *         in the project where the tracker resides
	 */
	public void setTrackerChoiceOptions(UserDto
			user, List<TrackerChoiceOptionDto> trackerChoiceOptions) throws AccessRightsException {

		if ((trackerChoiceOptions != null) && !trackerChoiceOptions.isEmpty()) {

			TrackerChoiceOptionDto choice = trackerChoiceOptions.get(0);

			if (choice != null) {
				// Only the first option's tracker is checked. All options are stored under that
				// check.
				isUserAdministrator(user, choice.getTracker()); // just check if exception is thrown
				trackerLayoutDao.setChoiceOptions(trackerChoiceOptions);
			}
		}
	}

	/**
	 * Deletes all choice options of the given tracker.
	 *
	 * @param user the user requesting the delete
	 * @param tracker tracker to delete the choices
	 * @throws AccessRightsException if the given user is not a tracker or CMDB admin (required in case of category)
	 *         in the project where the tracker resides
	 */
	public void deleteChoiceOptionsByTracker(UserDto user, TrackerDto tracker)
			throws AccessRightsException {

		isUserAdministrator(user, tracker);
		trackerLayoutDao.deleteChoiceOptionsByTracker(tracker.getId());
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#findPermissionsByTracker(Integer)
	 */
	public Collection<TrackerLayoutLabelDto> findTrackerLayoutPermissionsByTracker(TrackerDto tracker) {
		return trackerLayoutDao.findPermissionsByTracker(tracker.getId());
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#findPermissionsByTracker(Integer, Integer)
	 */
	public Collection<TrackerLayoutLabelDto> findTrackerLayoutPermissionsByTrackerAndStatus(
			TrackerDto tracker, Integer statusId) {
		return trackerLayoutDao.findPermissionsByTracker(tracker.getId(), statusId);
	}

	/**
	 * Removes from the given tracker ids the trackers where the subject cannot view items,
	 * and returns the remaining trackers where the user cannot view items of others.
	 *
	 * @param user the user requesting the statistics
	 * @param subject the user whose items are inspected
	 * @param trackerIds ids of the trackers, modified in place
	 * @return restricted tracker ids, or {@code null} if there are no restrictions to apply
	 */
	protected List<Integer> getViewRestrictions(UserDto user, UserDto subject, List<Integer> trackerIds) {
		List<Integer> restricted = null;

		// Restrictions apply only when one user inspects another user's items. With the same user,
		// or missing input, the result is null and trackerIds are untouched.
		if ((user != null) && (subject != null) && !IdentifiableDto.equals(user, subject)
				&& (trackerIds != null) && !trackerIds.isEmpty()) {
			Map<Integer,Set<String>> subjectPerms = EntityCache.getInstance(subject).
				getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);

			// The caller's list is shortened in place, dropping every tracker where the subject
			// cannot view items.
			ListIterator<Integer> tid = trackerIds.listIterator();
			while (tid.hasNext()) {
				Set<String> trackerPerms = subjectPerms.get(tid.next());
				if ((trackerPerms == null) ||
						!(trackerPerms.contains("issue_view") || 
						trackerPerms.contains("issue_view_not_own"))) {

					tid.remove();
				}
			}

			if (!trackerIds.isEmpty()) {
				restricted = new ArrayList<Integer>(trackerIds.size());

				Map<Integer,Set<String>> userPerms = EntityCache.getInstance(user).
					getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);

				for (Integer trackerId : trackerIds) {
					Set<String> trackerPerms = userPerms.get(trackerId);
					// Trackers where the viewer lacks permission to view others' items are
					// returned as restricted.
					if ((trackerPerms == null) ||
						!trackerPerms.contains("issue_view_not_own")) {

						restricted.add(trackerId);
					}
				}
			}
		}

		return restricted;
	}

	/**
	 * Counts the number of tracker items in the given trackers, for which the
	 * given user is the user or supervisor.
	 *
	 * @param user the user requesting the list
	 * @param forUser the user whose tracker items are listed in the context
	 *                of user <code>user</code>
	 * @param project the project scope
	 * @param cmdb whether trackers or categories are requested
	 * @param onlyDirectUserItems user or supervisor: only those items are counted,
	 *                            for which an effective user is set.
	 * @see TrackerItemDao#getUserItemsStats(UserDto,List,boolean,UserDto,List)
	 */
	public UserTrackerItemStatsDto getTrackerItemStatsByProject(UserDto user,
			UserDto forUser, ProjectDto project, boolean cmdb, boolean onlyDirectUserItems) {

		List<Integer> trackerIds = PersistenceUtils.grabIds(findByProject(user, project, cmdb));

		List<Integer> restricted = null;

		if ((forUser != null) && (forUser.getId() != null)) {
			restricted = getViewRestrictions(user, forUser, trackerIds);
		} else {
			// Without a subject, the requesting user's own items are counted.
			forUser = user;
		}

		if ((trackerIds != null) && !trackerIds.isEmpty()) {
			return trackerItemDao.getUserItemsStats(forUser, trackerIds, onlyDirectUserItems, user, restricted);
		} else {
			return new UserTrackerItemStatsDto();
		}
	}

	/**
	 * Counts the number of open/resolved/closed and total tracker items the user
	 * is user or supervisor in the given projects and/or user working sets grouped by projects.
	 *
	 * @param user the user requesting the list
	 * @param forUser the user whose tracker items are listed in the context
	 *                of user <code>user</code>
	 * @param projects projects to search for. If null, then all projects will be returned.
	 * @param cmdb whether category items or tracker items are requested
	 * @param onlyDirectUserItems user or supervisor: only those items are counted,
	 *                            for which an effective user is set.
	 * @see TrackerItemDao#getUserItemsStats(UserDto,List,boolean,UserDto,List)
	 */
	public List<UserTrackerItemsGroupedByProjectDto> getTrackerItemStatsByUserGroupedByProjects(UserDto user,
			UserDto forUser, Collection<ProjectDto> projects, boolean cmdb, boolean onlyDirectUserItems) {

		List<Integer> trackerIds = PersistenceUtils.grabIds(findByProjects(user, projects, cmdb));

		List<Integer> restricted = null;

		if ((forUser != null) && (forUser.getId() != null)) {
			restricted = getViewRestrictions(user, forUser, trackerIds);
		} else {
			forUser = user;
		}

		if ((trackerIds != null) && !trackerIds.isEmpty()) {
			return trackerItemDao.getUserItemsStatsGroupByProjects(forUser, trackerIds, onlyDirectUserItems, user, restricted);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Counts the number of tracker items in the given trackers.
	 *
	 * @param user the user requesting the list
	 * @param project the project scope
	 * @param trackerIds list of ids of the trackers to be counted
	 * @param groupByProject if set to true, the result is also grouped by projects
	 * @see TrackerItemDao#getItemsStats(UserDto,List,List,boolean)
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(UserDto user, ProjectDto project,
			Collection<?> trackerIds, boolean groupByProject) {

		return getTrackerItemStatsByTracker(user, project, trackerIds, groupByProject, null);
	}

	/**
	 * Counts the number of tracker items in the given trackers.
	 *
	 * @param user the user requesting the list
	 * @param project the project scope
	 * @param trackerIds list of ids of the trackers to be counted
	 * @param groupByProject if set to true, the result is also grouped by projects or categories
	 * @param cmdb if set, then this method counts only on trackers or categories respectively
	 * @see TrackerItemDao#getItemsStats(UserDto,List,List,boolean)
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(UserDto user, ProjectDto project,
			Collection<?> trackerIds, boolean groupByProject, Boolean cmdb) {

		validateUser(user);

		List<Integer> trackerIdList = PersistenceUtils.grabIds(trackerIds);
		Collection<TrackerDto> trackers = null;
		// A null id collection means every visible tracker in the project. An empty one leaves the
		// list empty, so the result is empty.
		if (trackerIdList == null) {
			if (cmdb == null) {
				trackers = findByProject(user, project);
			} else {
				trackers = findByProject(user, project, cmdb.booleanValue());
			}
		} else if (!trackerIdList.isEmpty()) {
			// Explicit ids are reduced to those visible to the user.
			trackers = findById(user, trackerIdList);

			if (cmdb != null) {
				trackers = filterTrackersForCategory(trackers, cmdb.booleanValue());
			}
		}
		if (trackers != null) {
			trackerIdList = PersistenceUtils.grabIds(trackers);
		}

		return getTrackerItemStatsByTracker(user, trackerIdList, groupByProject);
	}

	/**
	 * Counts the number of tracker items in the given trackers.
	 *
	 * @param user the user requesting the list
	 * @param trackerIds list of ids of the trackers to be counted
	 * @param groupByProject if set to true, the result is also grouped by projects or categories
	 * @see TrackerItemDao#getItemsStats(UserDto,List,List,boolean)
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(UserDto user,
			List<Integer> trackerIds, boolean groupByProject) {

		List<TrackerStatsDto> result = Collections.emptyList();
		if ((trackerIds != null) && !trackerIds.isEmpty()) {
			// Any tracker where the user may not view others' items is passed as restricted, so
			// the DAO can limit counts to the user's own items.
			List<Integer> restricted = new ArrayList<Integer>(trackerIds.size());

			Map<Integer,Set<String>> userPerms = EntityCache.getInstance(user).
				getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);

			for (Integer trackerId : trackerIds) {
				Set<String> trackerPerms = userPerms.get(trackerId);
				if ((trackerPerms == null) ||
					!trackerPerms.contains("issue_view_not_own")) {

					restricted.add(trackerId);
				}
			}

			result = trackerItemDao.getItemsStats(user, trackerIds, restricted, groupByProject);
		}

		return result;
	}

	/**
	 * Resolves the given group to get a full qualified group object.
	 *
	 * @param group group object to resolve
	 * @return full group object, or the account group if not found
	 */
	protected GroupDto resolveGroup(GroupDto group) {
		if (group != null) {
			if (group.getId() != null) {
				// A group with only an id is loaded by id. One with only a type and object id is
				// looked up by those.
				if ((group.getTypeId() == null) || (group.getObjectId() == null)) {
					group = groupDao.findById(group.getId());
				}
			} else if ((group.getTypeId() != null) && (group.getObjectId() != null)) {
				group = groupDao.findByTypeAndObjectId(group.getTypeId(), group.getObjectId());
			}
		}

		// An unresolved or null group becomes the account group, so callers never get null.
		return (group != null) ? group : GroupDto.ACCOUNT_GROUP;
	}

	/**
	 * Gets the {@link AssociationTypeDto} which has only one {@link ObjectFilterDto}
	 * among the reference types filtering the tracker items of the given tracker.
	 *
	 * If nothing found, then a new {@link AssociationTypeDto} is created with the given tracker
	 * as scope, and reference type definition enclosed.
	 *
	 * @param tracker with the reference definition
	 * @return the reference type, or {@code null} if no tracker id is given
	 */
	public AssociationTypeDto getTrackerItemsReferenceType(TrackerDto tracker) {

		AssociationTypeDto refType = null;

		if ((tracker != null) && (tracker.getId() != null)) {
			GroupDto trackerGroup = Acl.findGroup(tracker.getId(), 3);

			ObjectFilterDto filter = new ObjectFilterDto(null,
					EntityCache.TRACKER_ITEM_TYPE, trackerGroup, null);

			List<AssociationTypeDto> found = associationDao.findTypesWithFilter(filter);
			if ((found != null) && !found.isEmpty()) {
				for (AssociationTypeDto assoc : found) {
					// Only a type whose sole filter is this tracker's items counts as the
					// tracker's reference type.
					if (assoc.getFilters().size() == 1) {
						refType = assoc;
						break;
					}
				}
			}

			if (refType == null) {
				refType = new AssociationTypeDto();

				refType.setName(tracker.getName());
				refType.setDescription(tracker.getItemName() + "s from " +
						tracker.getTrackerTypeName() + " " + tracker.getName());
				refType.setScope(trackerGroup);

				refType.setFilters(PersistenceUtils.createSingleItemList(filter));
				// The domain is resolved to a full group before the type is stored.
				filter.setDomain(resolveGroup(filter.getDomain()));

				associationDao.createType(refType);
			}
		}

		return refType;
	}

	/**
	 * Stores the given reference type within the scope of the given tracker.
	 * Please note that this method does not check whether the reference type refers
	 * the tracker of a different project than the one specified.
	 *
	 * @param tracker to have the reference type. If null, then the scope of the
	 *                given refType is kept.
	 * @param refType {@link AssociationTypeDto} to be saved. If it has an {@link AssociationTypeDto#getId() id},
	 *                then it will be updated. Otherwise a new one is going to be created.
	 */
	public void storeReferenceType(TrackerDto tracker, AssociationTypeDto refType) {
		if ((refType != null) && (refType.getFilters() != null) && !refType.getFilters().isEmpty()) {

			GroupDto scope = resolveGroup(refType.getScope());

			if ((tracker != null) && (tracker.getProject() != null))  {

				ProjectDto project = tracker.getProject();
				for (Iterator<ObjectFilterDto> fit = refType.getFilters().iterator(); fit.hasNext();) {
					ObjectFilterDto filter = fit.next();
					if (filter != null) {
						GroupDto domain = resolveGroup(filter.getDomain());

						// Domains equal to the scope or to the account group never change the
						// scope.
						if (!domain.equals(scope) && !domain.equals(GroupDto.ACCOUNT_GROUP)) {
							// A filter on this tracker's own group makes that group the scope.
							if (domain.getTypeId().intValue() == 3 &&
								IdentifiableDto.compareInteger(domain.getObjectId(), tracker.getId()) == 0) {
								scope = domain;
							} else if ((scope.getTypeId().intValue() != 3) &&
								(IdentifiableDto.compareInteger(scope.getId(), project.getGroupId()) != 0) &&
								(IdentifiableDto.compareInteger(domain.getProjectId(), project.getId()) == 0)) {
								scope = new GroupDto(project.getGroupId(), 2, project.getId());
							}
						}
						filter.setDomain(domain);
					} else {
						// Null filters are removed from the type before it is saved.
						fit.remove();
					}
				}
			}

			refType.setScope(scope);

			// Ids of zero or below are treated as new types.
			if (refType.getId() != null && refType.getId().intValue() > 0) {
				associationDao.updateType(refType);
			} else {
				associationDao.createType(refType);
			}
		}
	}

	/**
	 * Gets the {@link AssociationTypeDto reference type} for references from the given tracker.
	 * The filter target entity type will be the key and the target reference filters inside the
	 * given tracker will be the values.
	 *
	 * @param trackerId tracker to have reference types
	 * @return map of referenced object types
	 *         and list of reference types with with this target type 
	 */
	public Map<String, List<AssociationTypeDto>> getReferenceTypes(Integer trackerId) {
		Map<String, List<AssociationTypeDto>> result = Collections.emptyMap();

		if (trackerId != null) {
			List<AssociationTypeDto> refTypes = trackerDao.findTrackerReferenceTypes(trackerId);
			if ((refTypes != null) && !refTypes.isEmpty()) {
				result = new HashMap<String, List<AssociationTypeDto>>(8);

				for (AssociationTypeDto refType : refTypes) {

					if (refType.getFilters() != null) {

						for (ObjectFilterDto filter : refType.getFilters()) {
							if (filter.getType() != null) {
								String type = EntityReferenceManager.getReferencedObjectsType(filter.getType());

								List<AssociationTypeDto> typeRefs = result.get(type);
								if (typeRefs == null) {
									result.put(type, typeRefs = new ArrayList<AssociationTypeDto>());
								}

								// A type with several filters of the same target type is listed
								// only once under that type.
								if (!typeRefs.contains(refType)) {
									typeRefs.add(refType);
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Checks whether the {@link UserDto} is a CMDB or Tracker Admin in the project,
	 * and if {@link TrackerDto}'s id is set then whether the given user can access
	 * that tracker.
	 *
	 * @param user user to be verified
	 * @param tracker tracker whose project determines the required permissions
	 * @return the existing tracker matching the given tracker object
	 * @throws AccessRightsException in case when current user is not tracker administartor
	 */
	public TrackerDto isUserAdministrator(UserDto user, TrackerDto tracker) throws AccessRightsException {

		validateUser(user);

		// When an id is given, the stored tracker replaces the argument. Its project and category
		// flag decide the required admin permission.
		if (tracker.getId() != null) {
			TrackerDto check = findById(user, tracker.getId());
			// A tracker the user cannot see is reported as missing permission, not as not found.
			if (check == null) {
				String msg = "No permission on tracker (id: " + tracker.getId() + ")";

				AccessRightsException ex = new AccessRightsException(msg);
				log.warn("AccessRightsException", ex);
				throw ex;
			}

			tracker = check;
		}

		if ((tracker.getProject() != null) && (tracker.getProject().getId() != null)) {
			String permission = tracker.isCategory() ? "cmdb_admin" : "tracker_admin";

			if (!EntityCache.getInstance(user).getUserPermissions(
					EntityCache.PROJECT_TYPE, tracker.getProject().getId()).contains(permission)) {

				String msg = "User " + user + " doesn't have permission "
						+ permission + " on project " + tracker.getProject();

				throw new AccessRightsException(msg);
			}
		} else {
			// A tracker without a project raises IllegalArgumentException, not
			// AccessRightsException.
			String msg = "Project must be provided";

			IllegalArgumentException ex = new IllegalArgumentException(msg);
			log.warn("IllegalArgumentException", ex);

			throw ex;
		}

		return tracker;
	}

	/**
	 * (Re)Initializes the label permissions of the tracker for the given roles.
	 *
	 * @param tracker tracker to be initialized
	 * @param roles roles available for the tracker
	 * @param newTracker whether the default layout of a new tracker is used,
	 *                   or the current layout as seen by the project admin role
	 */
	private void initializeLayoutPermissions(TrackerDto tracker, Collection<RoleDto> roles, boolean newTracker) {

		Collection<TrackerLayoutLabelDto> fields = null;
		if (!newTracker) {

			// For an existing tracker, the current fields as seen by the Project Admin role serve
			// as the source. If there is no such role, master stays null.
			List<RoleDto> master = null;
			for (RoleDto role : roles) {
				if ("Project Admin".equals(role.getName())) {
					master = PersistenceUtils.createSingleItemList(role);
					break;
				}
			}

			fields = trackerLayoutDao.findByTrackerAndRoles(tracker.getId(), master, null).getFields();
		} else {

			fields = trackerLayoutDao.findDefaultLayoutByTracker(tracker.getId());
		}

		List<Integer> statusList = getStatusList(tracker);
		// The capacity is statuses × roles × fields. For example, 3 statuses, 2 roles and 10
		// fields give 60 entries.
		List<TrackerLayoutLabelDto> fieldPermissions = new ArrayList<TrackerLayoutLabelDto>(statusList.size() * roles.size() * fields.size());
		for (Integer status : statusList) {
			initializeTrackerFieldPermissions(fieldPermissions, fields, roles, status, tracker.isCategory());
		}

		// setPermissions stores the complete generated set for the tracker.
		trackerLayoutDao.setPermissions(tracker.getId(), fieldPermissions);
	}

	/**
	 * Initializes the field permissions with the given roles and status.
	 *
	 * @param items where to store the permissions
	 * @param fields form field labels and their properties
	 * @param roles list of roles
	 * @param status the status id, or {@code null} for the status independent permissions
	 * @param cmdb {@code true} in case of category item, {@code false} in case of tracker item
	 */
	private static void initializeTrackerFieldPermissions(List<TrackerLayoutLabelDto> items,
			Collection<TrackerLayoutLabelDto> fields, Collection<RoleDto> roles, Integer status, boolean cmdb) {

		for (TrackerLayoutLabelDto tld : fields) {
			Integer labelId = tld.getId();
			Boolean visible = tld.getVisible();
			// Editable starts out equal to visible.
			Boolean editable = visible;
			Boolean required = tld.getRequired();

			// In the closed status, no field is editable, except where editable was null.
			if ((status != null) && (status.intValue() == STATUS_CLOSED) && (editable != null)) {
				editable = Boolean.FALSE;
			}

			switch(labelId) {
			case 15:
				// This field is required in the resolved and closed states, for trackers only.
				if ((status != null) && !cmdb) {
					switch (status.intValue()) {
					case STATUS_RESOLVED:
					case STATUS_CLOSED:
						required = Boolean.TRUE;
						break;
					}
				}
				break;

			case 81:
				// This field is visible only in the closed status, is never editable, and its
				// required flag is cleared.
				visible = (status != null) && (status.intValue() == STATUS_CLOSED);
				editable = Boolean.FALSE;
				required = null;
				break;

			case 3:
			case 80:
				required = Boolean.TRUE;
				break;

			default:
				break;
			}

			// Each field gets one identical entry per role for the given status.
			for (RoleDto role : roles) {
				TrackerLayoutLabelDto ld = new TrackerLayoutLabelDto();
				ld.setId(labelId);
				ld.setVisible(visible);
				ld.setEditable(editable);
				ld.setRequired(required);
				ld.setRoleId(role.getId());
				ld.setStatusId(status);

				items.add(ld);
			}
		}
	}

	/**
	 * Gets the tracker item state id candidates for the given tracker.
	 *
	 * If {@link TrackerDto#isUsingWorkflow()} is {@code true}, then the target states are found via the transitions.
	 * Otherwise an empty set is returned.
	 *
	 * @param tracker tracker of the requested state candidates
	 * @return set of all possible state (choice option) ids
	 */
	public Set<Integer> getTransitionTargetStates(TrackerDto tracker) {

		Set<Integer> targetStates = Collections.emptySet();

		if ((tracker != null) && tracker.isUsingWorkflow()) {
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
			if ((transitions != null) && !transitions.isEmpty()) {
				// TreeSet orders the states and removes duplicates from several transitions into
				// the same state.
				targetStates = new TreeSet<Integer>();

				for (WorkflowTransitionDto wt : transitions) {
					if ((wt != null) && (wt.getToStatusId() != null)) {
						targetStates.add(wt.getToStatusId());
					}
				}
			}
		}

		return targetStates;
	}

	/**
	 * Creates a status list including a null status value for "no status" and all the states
	 *
	 * @param tracker tracker to find the candidate states
	 * @return list of available target states, including null status value
	 */
	protected List<Integer> getStatusList(TrackerDto tracker) {
		List<Integer> statusList = new ArrayList<Integer>();
		// The null entry stands for permissions that do not depend on status, and it is always
		// first.
		statusList.add(null);

		if (tracker != null) {

			// With workflow, only transition targets count. Without workflow, only categories take
			// their visible status options, and plain trackers get just the null entry.
			if (tracker.isUsingWorkflow()) {
				statusList.addAll(getTransitionTargetStates(tracker));
			}
			else if (tracker.isCategory()) {

				Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);

				if ((statusMap != null) && !statusMap.isEmpty()) {

					for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
						// Non-Integer keys in the options map are skipped.
						if (entry.getKey() instanceof Integer) {
							TrackerChoiceOptionDto status = entry.getValue();
							// An option whose visibility is null counts as visible.
							if (!Boolean.FALSE.equals(status.isVisible())) {
								statusList.add(status.getId());
							}
						}
					}
				}
			}
		}

		return statusList;
	}

	/**
	 * Gets the target status list of the given tracker as choice values.
	 *
	 * @param trackerId id of the tracker with the candidate target states
	 * @return the status choice values; with workflow only the transition target states
	 */
	public List<TrackerChoiceOptionDto> getStatusChoiceList (Integer trackerId) {
		// The lookup passes a null user.
		TrackerDto tracker = findById(null, trackerId);
		List<TrackerChoiceOptionDto> statusList = new ArrayList<TrackerChoiceOptionDto>();

		if (tracker != null) {
			Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;

			Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
			if ((statusMap != null) && !statusMap.isEmpty()) {
				for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
					// Without workflow every Integer-keyed status is listed. With workflow only
					// transition targets are listed.
					if (entry.getKey() instanceof Integer && ((usedStates == null)||usedStates.contains(entry.getKey()))) {
						TrackerChoiceOptionDto status = entry.getValue();
						statusList.add(status);
					}
				}
			}
		}

		return statusList;
	}

	/**
	 * Verifies whether the given user has the given permission on the given tracker.
	 *
	 * @param user subject to be verified
	 * @param tracker performs the permission checks
	 * @param permissionName name of the permission to be required for the user on the tracker
	 * @throws AccessRightsException if user does not have that permission
	 */
	public void checkPermission(UserDto user, TrackerDto tracker, String permissionName) throws AccessRightsException {
		String errmsg = "User '" + user + "' doesn't have permission '"
				+ permissionName + "' for " + tracker;

		checkPermission(user, tracker, permissionName, errmsg);
	}

	/**
	 * Verifies whether the given user has the given permission on the given tracker
	 * and throws an {@link AccessRightsException} with the given message
	 * if the user does not have that permission.
	 *
	 * @param user subject to be verified
	 * @param tracker performs the permission checks
	 * @param permissionName name of the permission to be required for the user on the tracker
	 * @param errmsg message to be set to the exception in case of missing permission
	 * @throws AccessRightsException if user does not have that permission
	 */
	public void checkPermission(UserDto user, TrackerDto tracker,
			String permissionName, String errmsg) throws AccessRightsException {

		if (!hasPermission(user, tracker, permissionName)) {
			log.warn(errmsg);

			throw new AccessRightsException(errmsg);
		}
	}

	/**
	 * Checks whether the given user has the given permission on the given tracker.
	 *
	 * @param user the user to check the permission
	 * @param tracker given to check the permission
	 * @param permissionName permission name to check
	 * @return {@code true} if the user has the given permission for that tracker
	 */
	public boolean hasPermission(UserDto user, TrackerDto tracker, String permissionName) {
		if ((user != null) && (tracker != null) && (tracker.getId() != null)) {
			GroupDto trackerGroup = new GroupDto(null, 3, tracker.getId());

			return Acl.hasUserPermission(user, permissionName, trackerGroup);
		}

		return false;
	}

	/**
	 * Gets the names of the given permissions for the given user on the given tracker.
	 *
	 * @param user the user to check the permissions
	 * @param tracker given to check the permissions
	 * @param permissions list of permissions to check
	 * @return names of the granted permissions for the given user on the given tracker
	 */
	public Set<String> getPermissions(UserDto user, TrackerDto tracker,
			Collection<PermissionDto> permissions) {

		Set<String> result = Collections.emptySet();

		if ((user != null) && (tracker != null) &&  (tracker.getId() != null)) {
			GroupDto trackerGroup = new GroupDto(null, 3, tracker.getId());

			result =  Acl.getUserGroupPermissionNames(user, trackerGroup, permissions);
		}

		return result;
	}

	/**
	 * Finds all tracker types of the given kind.
	 *
	 * @param category category or tracker types
	 */
	public List<TrackerTypeDto> findTrackerTypes(boolean category) {
		List<TrackerTypeDto> allTypes = trackerDao.findAllTypes();
		List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>(allTypes.size());

		for (TrackerTypeDto type : allTypes) {
			if (TrackerTypeDto.isA(type, category)) {
				result.add(type);
			}
		}

	return result;
	}

	/**
	 * Updates the custom and default field state settings of the given tracker.
	 *
	 * @param trackerId id of the tracker to set the matrix
	 * @param statusId {@code null} for standard item types, or positive id in case of category items
	 * @param resetAllStates whether the given settings are default for all states, or these are just custom ones
	 * @param defaults default values {@link TrackerLayoutLabelDto}s of the fields of the item type. If {@code null}, then no needs to change.
	 * @param permissions field {@link TrackerLayoutLabelDto permission}s of the item type.
	 */
	public void setStatusConfig(Integer trackerId, Integer statusId, boolean resetAllStates,
			Collection<TrackerLayoutLabelDto> defaults,
			Collection<TrackerLayoutLabelDto> permissions) {

		for (Iterator<TrackerLayoutLabelDto> iPermissions = permissions.iterator(); iPermissions.hasNext(); ) {
			TrackerLayoutLabelDto permission = iPermissions.next();

			// Fields that cannot be edited at all never keep an editable flag, whatever the caller
			// sent.
			if (Boolean.TRUE.equals(permission.getEditable()) && !TrackerLayoutLabelDto.isEditableAtAll(permission.getId())) {
				permission.setEditable(Boolean.FALSE);
			}
		}

		// Entries equal to the inherited ones are removed first, so only real overrides are
		// stored.
		removeStatusDependentDefaults(trackerId, statusId, defaults, permissions);
		trackerLayoutDao.setStatusConfig(trackerId, statusId, resetAllStates, defaults, permissions);
	}

	/**
	 * Removes the given defaults and permissions if these are the same as in the parent template.
	 *
	 * @param trackerId id of the tracker to check the parent defaults
	 * @param statusId {@code null} means whether these are tracker defaults,
	 *                 a positive id in case of category tracks item type with the given status
	 * @param defaults default values of the fields. Any default which is the same as in the parent config will be removed.
	 * @param permissions field permissions of the fields. Any permission which is the same as in the parent config
	 *                    will be removed.
	 */
	private void removeStatusDependentDefaults(Integer trackerId, Integer statusId,
			Collection<TrackerLayoutLabelDto> defaults,
			Collection<TrackerLayoutLabelDto> permissions) {

		final GroupHierarchy.Node tracker = trackerDao.getTrackerInHierarchy(trackerId);

		TrackerLayoutDto templateLayout = null;
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> templatePermissions = null;
		if ((tracker != null) && (tracker.getParentId() != null)) {
			templateLayout = trackerLayoutDao.getBasicLayout(tracker.getParentId());
			templatePermissions = getTemplatePermissions(trackerId, statusId);
		}

		if (defaults != null) {
			for (Iterator<TrackerLayoutLabelDto> iDefaults = defaults.iterator(); iDefaults.hasNext(); ) {
				TrackerLayoutLabelDto defaultVal = iDefaults.next();

				boolean sameAsDefault = false;
				// Without a template, an empty default that is not required is the baseline and is
				// dropped.
				if (templateLayout == null) {

					String defaultValue = StringUtils.trimToNull(defaultVal.getDefaultValue());
					if ((defaultValue == null) && !Boolean.TRUE.equals(defaultVal.getRequired())) {

						sameAsDefault = true;
					}
				} else {
					TrackerLayoutLabelDto templateVal
						= (TrackerLayoutLabelDto) templateLayout.getDefaultsPerField(statusId).get(defaultVal.getId());

					// isOverwritesDefaultValue also clears the fields it does not override.
					if (!isOverwritesDefaultValue(defaultVal, templateVal)) {

						sameAsDefault = true;
					}
				}

				if (sameAsDefault) {
					iDefaults.remove();
				}
			}
		}

		if (permissions != null) {
			for (Iterator<TrackerLayoutLabelDto> iPermissions = permissions.iterator(); iPermissions.hasNext(); ) {
				TrackerLayoutLabelDto permission = iPermissions.next();

				boolean sameAsDefault = false;
				if (templateLayout == null) {

					// Without a template, a permission that is neither visible nor editable is the
					// baseline and is dropped.
					boolean visible = Boolean.TRUE.equals(permission.getVisible());
					boolean editable = Boolean.TRUE.equals(permission.getEditable());
					if (!visible && !editable) {
						sameAsDefault = true;
					}
				} else {
					Map<Integer, TrackerLayoutLabelDto> templatePerms = (templatePermissions != null)
						? templatePermissions.get(permission.getId()) : null;

					// A permission for a field that has no parent entry is always kept.
					if (templatePerms != null) {
						TrackerLayoutLabelDto templatePerm = templatePerms.get(permission.getRoleId());

						sameAsDefault = isEqualPermissions(permission, templatePerm);
					}
				}

				if (sameAsDefault) {
					iPermissions.remove();
				}
			}
		}
	}

	/**
	 * Gets the latest permissions of each field and roles, which not overridden by the current tracker in the given status.
	 *
	 * @param trackerId id of the tracker to find the parents
	 * @param statusId status of the category item type
	 * @return nearest parent permissions
	 * @see TrackerLayoutDao#getParentPermissions(Integer, Integer)
	 */
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> getTemplatePermissions(
			Integer trackerId, Integer statusId) {

		Collection<TrackerLayoutLabelDto> found = trackerLayoutDao.getParentPermissions(trackerId, statusId);

		if ((found != null) && !found.isEmpty()) {
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result
				= new HashMap<Integer, Map<Integer,TrackerLayoutLabelDto>>(8 * 10);

			for (TrackerLayoutLabelDto perm : found) {
				Map<Integer, TrackerLayoutLabelDto> fieldPerms = result.get(perm.getId());
				if (fieldPerms == null) {
					fieldPerms = new HashMap<Integer, TrackerLayoutLabelDto>();

					result.put(perm.getId(), fieldPerms);
				}

				// The map is keyed field id → role id → the nearest parent permission.
				fieldPerms.put(perm.getRoleId(), perm);
			}

			return result;
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Checks whether the given default is overriding the parent one.
	 * If not, then resets the default value.
	 *
	 * @param field default specific for tracker+status
	 * @param check parent default
	 * @return {@code true} if the given default value is overriding the parent default value
	 */
	private boolean isOverwritesDefaultValue(TrackerLayoutLabelDto field, TrackerLayoutLabelDto check) {
		boolean overwrite = false;

		if (NamedDto.compareString(
				field.getDefaultValue(), (check != null) ? check.getDefaultValue() : null) != 0) {
			if (field.getDefaultValue() == null) {

				// The string "null" stores an explicit empty value that differs from the parent's
				// value. A Java null would mean "not set".
				field.setDefaultValue("null");
			}

			overwrite = true;
		} else {

			// A default equal to the parent's is cleared so that it keeps being inherited.
			field.setDefaultValue(null);
		}

		if (Boolean.TRUE.equals(field.getRequired()) !=
				Boolean.TRUE.equals((check != null) ? check.getRequired() : Boolean.FALSE)) {

			overwrite = true;
		} else {

			// A required flag equal to the parent's is cleared for the same reason.
			field.setRequired(null);
		}

		return overwrite;
	}

	/**
	 * Checks whether the given permission is equal to the parent one.
	 * 
	 * @param field permission specific for tracker+status
	 * @param check parent permission
	 * @return {@code true} if the given permission is equal to the parent
	 */
	private boolean isEqualPermissions(TrackerLayoutLabelDto field, TrackerLayoutLabelDto check) {
		// Permissions are equal only when field, status and role match and visible and editable
		// agree. A null flag counts as false.
		if ((check == null) || (IdentifiableDto.compareInteger(field.getId(), check.getId()) != 0)) {

			return false;
		} else if (IdentifiableDto.compareInteger(field.getStatusId(), check.getStatusId()) != 0) {

			return false;
		} else if (IdentifiableDto.compareInteger(field.getRoleId(), check.getRoleId()) != 0) {

			return false;
		} else if (Boolean.TRUE.equals(field.getVisible()) != Boolean.TRUE.equals(check.getVisible())) {

			return false;
		} else if (Boolean.TRUE.equals(field.getEditable()) != Boolean.TRUE.equals(check.getEditable())) {

			return false;
		}

		return true;
	}

	// Framework:

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao dao) {
		this.groupRolePermissionDao = dao;
		// Linked permissions are enabled only by this DAO implementation. update, delete, copy and
		// configuration all branch on this flag.
		this.linkedTrackerPermissions = dao instanceof GroupHierarchyRolePermissionDaoImpl;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}
}
