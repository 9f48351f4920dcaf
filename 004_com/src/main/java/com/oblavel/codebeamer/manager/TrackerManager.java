/*
 * Manages trackers and CMDB categories: license and project-admin checks, create, update and
 * delete, and keeping their groups, role permissions, layouts, choice options, transitions,
 * escalation rules and notifications consistent. Create, update and delete each fire a tracker
 * event before changing anything, where a returned message vetoes the change with
 * ChangeVetoedException, then write inside a doInTransaction callback and fire the same event
 * again. Changing or removing a tracker's template either copies the inherited settings into the
 * tracker or drops its own settings and adapts its items through TrackerItemManager. The read
 * methods work out which trackers a user may see, add to or reference, and build status and
 * reference option lists.
 */
package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.GroupHierarchyRolePermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Manager for Tracker entities.
 *
 */
public class TrackerManager extends AbstractEntityManagerImpl implements FilterHandler<TrackerDto>
{
	public static final String VERSION_CATEGORY_NAME = "Versions";
	public static final String PLATFORM_CATEGORY_NAME = "Platforms";
	public static final String OP_SYS_CATEGORY_NAME = "Operating Systems";

	public static final String BUG_TRACKER_NAME = "Bugs";
	public static final String TASK_TRACKER_NAME = "Tasks";
	public static final String TEST_TRACKER_NAME = "Tests";
	public static final String MILESTONE_TRACKER_NAME = "Milestones";
	public static final String REQUIREMENT_TRACKER_NAME = "Requirements";
	public static final String CHANGE_REQ_TRACKER_NAME = "Change Requests";

	/**
	 * Tracker created.
	 */
	public static final Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>> Created = new Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>>(TrackerListener.class) {
		// Forwards to trackerCreated. create() fires this event twice. The first time the first
		// BaseEvent argument is true and comes before the transaction, and any message a listener
		// returns vetoes the create. The second time the argument is false and comes after the
		// transaction.
		@Override
		public void notify(TrackerListener listener, BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
			listener.trackerCreated(event);
		}
	};

	/**
	 * Tracker updated.
	 */
	public static final Event<TrackerListener, BaseEvent<TrackerDto, TrackerDto, Void>> Updated = new Event<TrackerListener, BaseEvent<TrackerDto, TrackerDto, Void>>(TrackerListener.class) {
		// Forwards to trackerUpdated with the proposed tracker and the stored old values. update()
		// fires it first as a vetoable pre-change event and then after its transaction. It is not
		// fired at all when Common.isProxyTransaction() is true.
		@Override
		public void notify(TrackerListener listener, BaseEvent<TrackerDto, TrackerDto, Void> event) throws VetoException {
			listener.trackerUpdated(event);
		}
	};

	/**
	 * Tracker deleted.
	 */
	public static final Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>> Deleted = new Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>>(TrackerListener.class) {
		// Forwards to trackerDeleted. delete() fires it before the transaction, where a message
		// vetoes the delete, and again after it, before the tracker is removed from the search
		// index.
		@Override
		public void notify(TrackerListener listener, BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
			listener.trackerDeleted(event);
		}
	};

	private static final Logger log = Logger.getLogger(TrackerManager.class);

	/**
	 * Created when the class loads. The dao and manager fields stay null until the setters at the
	 * end of the class are called, so the instance must be wired before use.
	 */
	private static TrackerManager instance = new TrackerManager();

	private TrackerDao trackerDao;
	private TrackerLayoutDao trackerLayoutDao;
	private TrackerItemStatisticsDao trackerItemStatisticsDao;
	private TrackerItemEscalationDao trackerItemEscalationDao;

	private TrackerItemManager trackerItemManager;
	private WorkflowTransitionDao workflowTransitionDao;

	private ProjectManager projectManager;
	private GroupDao groupDao;
	private GroupRolePermissionDao groupRolePermissionDao;

	/**
	 * Filled with the issue_add permission on the first call of findTrackersWhereUserCanAddItems
	 * or findTrackersWithWritableSupervisor, then reused by later calls.
	 */
	private List<PermissionDto> addItemPermission;
	/**
	 * Filled with issue_view and issue_view_not_own on the first call of
	 * findTrackerIdsByUserAndProject, then reused by later calls.
	 */
	private List<PermissionDto> viewItemPermissions;
	/**
	 * True when the injected group role permission dao is a GroupHierarchyRolePermissionDaoImpl.
	 * It then decides whether tracker role permissions are copied, snapshotted, restored or
	 * deleted together with template changes.
	 */
	private boolean linkedTrackerPermissions;

	/**
	 * Singleton, use getInstance().
	 */
	protected TrackerManager() {
	}

	/**
	 * Returns the one static instance created at class load.
	 */
	public static TrackerManager getInstance() {
		return instance;
	}

	/**
	 * Returns false when the project is missing or has no id. It also returns false when a
	 * non-null user lacks cmdb_admin (for a category) or tracker_admin on the project, or when the
	 * license disables the CMDB or trackers module. A null user skips the permission test. The
	 * license count limit applies last: with a limit of 5 and 5 existing trackers of the same kind
	 * in the project, the answer is false.
	 */
	public boolean canCreateNewTracker(UserDto user, ProjectDto project, boolean cmdb) {
		if (project == null || project.getId() == null || (user != null && !EntityCache.getInstance(user).getUserPermissions(
			EntityCache.PROJECT_TYPE, project.getId()).contains(cmdb ? "cmdb_admin" : "tracker_admin"))
			|| (licenseCode != null && !licenseCode.isEnabled(cmdb ? "CMDB" : "trackers"))) {
			return false;
		}
		Number maxNoOfTrackers = licenseCode != null ? licenseCode.getNumber(cmdb ? "maxNumberOfCategories" : "maxNumberOfTrackers") : null;
		if (maxNoOfTrackers != null) {
			// Only trackers of the same kind count towards the limit, so categories do not use up
			// the tracker quota and trackers do not use up the category quota.
			List<TrackerDto> existingTrackers = filterTrackersForCategory(trackerDao.findByProjectId(project.getId()), cmdb);
			if (existingTrackers.size() >= maxNoOfTrackers.intValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a tracker without a template by passing a null template id to the four-argument
	 * variant.
	 */
	public void create(UserDto user, final TrackerDto tracker, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {
		create(user, tracker, actionData, null);
	}

	/**
	 * Checks the license and admin rights, fills unset attributes from an optional template
	 * tracker and lets listeners veto. Inside one transaction callback it then inserts the tracker
	 * and its group, plus either the settings copied from the template or default permissions.
	 * Listeners are notified again at the end.
	 */
	public void create(UserDto user, final TrackerDto tracker, final ActionData actionData, Integer templateTrackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
		final String remoteAddr = request != null ? request.getRemoteAddr() : null;
		// The anonymous user cannot create trackers; the call returns silently instead of
		// throwing.
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring create() by anonymous user");
			return;
		}

		if (tracker == null) {
			return;
		}
		// The id is cleared so the DTO is treated as new. trackerDao.create must assign the id
		// that the group, permission and cache steps below read back.
		tracker.setId(null);

		// A category is licensed under the CMDB module and a plain tracker under the trackers
		// module.
		final String module = tracker.isCategory() ? "CMDB" : "trackers";
		if (licenseCode != null && !licenseCode.isEnabled(module)) {
			throw new AccessRightsException("Module '" + module + "' is not enabled in " + licenseCode.getType());
		}

		Number maxNoOfTrackers = licenseCode != null ? licenseCode.getNumber(tracker.isCategory() ? "maxNumberOfCategories" : "maxNumberOfTrackers")
				: null;
		// Applies the same per-kind limit as canCreateNewTracker, but exceeding it here throws
		// IllegalArgumentException with the allowed count in the message.
		if (maxNoOfTrackers != null) {
			List<TrackerDto> existingTrackers = filterTrackersForCategory(
				trackerDao.findByProjectId(tracker.getProject().getId()), tracker.isCategory());
			if (existingTrackers.size() >= maxNoOfTrackers.intValue()) {
				String type = tracker.isCategory() ? " categories" : " trackers";
				throw new IllegalArgumentException(licenseCode.getType() + " allows only up to " + maxNoOfTrackers.intValue() + type + " per projects.");
			}
		}
		// Only the exception matters here: a user without cmdb_admin or tracker_admin on the
		// project gets AccessRightsException. The returned tracker is not used, because the DTO
		// has no id yet and is checked as it is.
		isUserAdministrator(user, tracker);
		tracker.setCreatedBy(user);

		// Without the workflow license module the tracker is forced to run without workflow,
		// whatever the caller asked for.
		if (licenseCode != null && !licenseCode.isEnabled("workflow")) {
			tracker.setUsingWorkflow(false);
		}

		// If the lookup finds no tracker for a non-null templateTrackerId, the else branch below
		// ends the create.
		final TrackerDto templateTracker = trackerDao.findById(templateTrackerId);
		// The template always supplies the type. The name, the key, and the description together
		// with its format are taken only when blank in the new tracker, and visibility only when
		// it is unset.
		if (templateTracker != null) {
			tracker.setType(templateTracker.getType());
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
			// Workflow use is inherited only when no process definition is set. A template without
			// workflow switches workflow off in either case.
			if (tracker.getProcessDefinitionId() == null) {
				tracker.setUsingWorkflow(templateTracker.isUsingWorkflow());
			}
			if (!templateTracker.isUsingWorkflow()) {
				tracker.setUsingWorkflow(false);
			}
			// A caller-set template id is replaced by the template tracker's id, so the new
			// tracker keeps referencing this template. With a null template id the tracker stays
			// independent, and its layout, workflow and permissions are copied below.
			if (tracker.getTemplateId() != null) {
				tracker.setTemplateId(templateTracker.getId());
			}
		} else if (templateTrackerId != null) {
			// An unknown template id only logs an error. The method returns without creating
			// anything and without throwing.
			log.error("Template tracker (id: " + templateTrackerId + ") not found");
			return;
		}

		// This is the pre-change event. A message from any listener becomes a
		// ChangeVetoedException before anything is written.
		String message = eventMulticaster.fire(Created, new BaseEvent<TrackerDto, Void, Void>(true, tracker, user, remoteAddr));
		if (message != null) {
			log.warn("Create of tracker [" + tracker + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				CodeBeamerWikiContext wikiContext = null;
				// A wiki-formatted description is run through the markup processor before the
				// insert, and the same context gets the after-saving pass once the row exists.
				if (StringUtils.isNotBlank(tracker.getDescription()) && wikiMarkupProcessor.isWikiFormat(tracker.getDescriptionFormat())) {
					wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
					tracker.setDescription(wikiMarkupProcessor.processBeforeSaving(request, tracker.getDescription(), wikiContext));
				}

				trackerDao.create(tracker);

				if (wikiContext != null) {
					wikiMarkupProcessor.processAfterSaving(request, 80, tracker.getDescription(), wikiContext);
				}
				// Each tracker owns a permission group keyed by the tracker entity type and the
				// tracker id. A group is created only if none is found, and groups of categories
				// are named CMDB.
				GroupDto trackerGroup = groupDao.findByTypeAndObjectId(EntityCache.TRACKER_TYPE, tracker.getId());
				if (trackerGroup == null) {
					trackerGroup = new GroupDto(null, EntityCache.TRACKER_TYPE, tracker.getId(), tracker.getProject().getId());
					if (tracker.isCategory()) {
						trackerGroup.setName("CMDB");
					}
					groupDao.create(trackerGroup);
				}

				GroupDto templateTrackerGroup = null;

				// If the template tracker's group cannot be found, this is logged and the new
				// tracker falls back to the default permissions of the else branch.
				if (templateTracker != null) {
					templateTrackerGroup = groupDao.findByTypeAndObjectId(EntityCache.TRACKER_TYPE, templateTrackerId);
					if (templateTrackerGroup == null) {
						log.error("Couldn't find group for tracker (id: " + templateTrackerId + ")");
					}
				}
				if (templateTrackerGroup != null) {
					// copyLayout is true when the new tracker does not reference the template, so
					// it gets its own field permissions and, with workflow on, its own
					// transitions. Role permissions are copied unless the tracker references the
					// template and permissions follow the hierarchy. Notifications are copied in
					// every case.
					boolean copyLayout = tracker.getTemplateId() == null;
					copy(templateTrackerGroup, trackerGroup, (copyLayout || !linkedTrackerPermissions),
							(copyLayout && tracker.isUsingWorkflow()), copyLayout, true);
				} else {
					// Without a template, the group's roles receive default permissions. The
					// action comment is passed on only when its comment format is P.
					Collection<RoleDto> roles = Acl.getGroupRoles(trackerGroup);
					String changes = actionData != null && "P".equals(actionData.getCommentFormat()) ? actionData.getComment() : null;
					groupRolePermissionDao.assignDefaultPermissions(trackerGroup, roles, changes);

					// With workflow on, the default transition permissions are the submitter
					// permission plus one AccessPermissionDto with access value 1 for each role of
					// the tracker group.
					if (tracker.isUsingWorkflow()) {
						Set<AccessPermissionDto> defaultPermissions = new HashSet<AccessPermissionDto>(1 + roles.size());
						defaultPermissions.add(WorkflowTransitionDto.GRANTED_TO_SUBMITTER);
						for (RoleDto role : roles) {
							defaultPermissions.add(new AccessPermissionDto(role, 1));
						}
						workflowTransitionDao.setDefaultTrackerTransitionPermissions(tracker.getId(), defaultPermissions);
					}
				}

				// A null result from put is treated as the user having no permissions on the new
				// tracker. The default Project Admin permissions are then copied to a custom role
				// for this user and the put is retried; if it still fails, an error is logged.
				EntityCache cache = EntityCache.getInstance(user);
				if (cache.put(EntityCache.TRACKER_TYPE, tracker) == null) {
					// the user has no permissions for the new tracker even though create permitted
					groupRolePermissionDao.copyDefaultRolePermissionsToCustomUserRole(user, trackerGroup, "Project Admin");
					if (cache.put(EntityCache.TRACKER_TYPE, tracker) == null) {
						log.error("Invalid permissions for " + tracker + ": User " + user + " will not be able to see it !");
					}
				}
				// After the visibility test the tracker is removed from this user's cache again.
				cache.remove(tracker);

				return null;
			}
		});

		// inform the listeners - changes applied
		eventMulticaster.fire(Created, new BaseEvent<TrackerDto, Void, Void>(false, tracker, user, remoteAddr));
	}

	/**
	 * Checks admin rights, the license, the template's validity, and that the tracker/category
	 * kind is unchanged, then updates the tracker. When the template reference changes, the
	 * settings in effect before the save are snapshotted inside the transaction. They are then
	 * either written back as the tracker's own settings or used as the old state for adapting
	 * items.
	 */
	public void update(final UserDto user, final TrackerDto tracker, ActionData actionData)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
		final String remoteAddr = request != null ? request.getRemoteAddr() : null;

		// Updates need an existing tracker, so a null id is rejected before any lookup.
		final Integer trackerId = tracker.getId();
		if (trackerId == null) {
			throw new IllegalArgumentException("Tracker Id is missing");
		}

		// isUserAdministrator reloads the stored tracker, which serves as the old values for all
		// comparisons and for both events. A null result means the anonymous user and ends the
		// update silently.
		final TrackerDto oldValues = isUserAdministrator(user, tracker);
		if (oldValues == null) {
			return;
		}

		// Any change of the template reference, including to or from none, needs the
		// customTrackers license module.
		if (IdentifiableDto.compareInteger(tracker.getTemplateId(), oldValues.getTemplateId()) != 0) {
			if (licenseCode != null && !licenseCode.isEnabled("customTrackers")) {
				throw new AccessRightsException(licenseCode.getType() + " does not allow to customize tracker template!");
			}
		}
		if (trackerDao.isTemplateOfTracker(trackerId, tracker.getTemplateId())) {
			throw new IllegalArgumentException("Cycle in tracker template hierarchy");
		}

		if (tracker.isCategory() != oldValues.isCategory()) {
			throw new IllegalArgumentException("The Tracker/Category type cannot be changed");
		}

		if (licenseCode != null && !licenseCode.isEnabled("workflow")) {
			tracker.setUsingWorkflow(false);
		}

		// The template must exist and be of the same kind (category or tracker) as this tracker. A
		// template id that finds nothing throws IllegalArgumentException.
		final TrackerDto template = trackerDao.findById(tracker.getTemplateId());
		if (template != null) {
			if (tracker.isCategory() != template.isCategory()) {
				throw new IllegalArgumentException("The type of the template Tracker/Category is incompatible with the Tracker/Category type");
			}
		} else if (tracker.getTemplateId() != null) {
			throw new IllegalArgumentException("Invalid template Tracker/Category: " + tracker.getTemplateId()); 
		}

		// When Common.isProxyTransaction() is true nothing below runs: no event is fired and
		// nothing is written, although all the checks above were made.
		if (!Common.isProxyTransaction()) {
			// inform the listeners - about to apply changes
			String message = eventMulticaster.fire(Updated, new BaseEvent<TrackerDto, TrackerDto, Void>(true, tracker, oldValues, user, remoteAddr));
			if (message != null) {
				log.warn("Update of tracker [" + tracker + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}

			doInTransaction(new TransactionCallback() {

				@Override
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					GroupDto trackerGrp = null;
					TrackerLayoutDto oldLayout = null;
					Collection<GroupRolePermissionDto> oldTrackerPerms = null;
					Collection<TrackerLayoutLabelDto> oldFieldPerms = null;
					List<WorkflowTransitionDto> oldTransitions = null;
					Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices = null;
					Map<String, List<TrackerItemEscalationRuleDto>> oldRules = null;

					// When the template reference changes, the group, the basic layout, the choice
					// options and the escalation rules are snapshotted as they are before the
					// save.
					if (IdentifiableDto.compareInteger(tracker.getTemplateId(), oldValues.getTemplateId()) != 0) {
						// update layout of items on the fly

						// >> collect the current layout
						trackerGrp = Acl.findGroup(tracker.getId(), 3);  // tracker groups
						oldLayout = TrackerManager.this.trackerLayoutDao.getBasicLayout(tracker.getId()); // layout
						oldChoices = TrackerManager.this.trackerLayoutDao.getTrackerChoiceOptions(oldValues); // choices
						oldRules = TrackerManager.this.trackerItemEscalationDao.getEscalationRules(tracker.getId()); // escalation rules

						// If the tracker becomes independent, its transitions and field
						// permissions are snapshotted too, and so are its group role permissions
						// when permissions are hierarchical, so all of them can be written back as
						// its own. If it moves to another template, it takes that template's type.
						if (template == null) { // custom settings
							// transitions
							oldTransitions = TrackerManager.this.workflowTransitionDao.findByTrackerId(tracker.getId(), true);
							oldFieldPerms = TrackerManager.this.trackerLayoutDao.findPermissionsByTracker(tracker.getId());
							if (TrackerManager.this.linkedTrackerPermissions) {
								oldTrackerPerms = TrackerManager.this.groupRolePermissionDao.findGroupRolePermissions(trackerGrp, null);
							}
						} else { // the type follows the template
							tracker.setType(template.getType());
						}
					}

					CodeBeamerWikiContext wikiContext = null;
					if (StringUtils.isNotBlank(tracker.getDescription()) && wikiMarkupProcessor.isWikiFormat(tracker.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
						tracker.setDescription(wikiMarkupProcessor.processBeforeSaving(request, tracker.getDescription(), wikiContext));
					}
					trackerDao.update(tracker);
					if (wikiContext != null) {
						wikiMarkupProcessor.processAfterSaving(request, 80, tracker.getDescription(), wikiContext);
					}

					// Template removed: the snapshot is written back under the tracker as its own
					// layout, choices, field permissions, transitions and escalation rules, and as
					// role permissions when permissions are hierarchical.
					if (tracker.getTemplateId() == null) {
						if (oldValues.getTemplateId() != null) {  // copy template -> custom
							if (TrackerManager.this.linkedTrackerPermissions) {
								TrackerManager.this.groupRolePermissionDao.update(trackerGrp.getId(), oldTrackerPerms);
							}
							TrackerManager.this.trackerLayoutDao.copyLayoutData(tracker.getId(), oldValues.getId(), oldLayout, oldChoices, oldFieldPerms);
							TrackerManager.this.workflowTransitionDao.insupd(tracker.getId(), oldTransitions);
							TrackerManager.this.trackerItemEscalationDao.setEscalationRules(tracker.getId(), oldRules);
						}
					} else if (!tracker.getTemplateId().equals(oldValues.getTemplateId())) {
						if (oldValues.getTemplateId() == null) {
							TrackerManager.this.trackerLayoutDao.delete(trackerId); // discard custom layout data
							TrackerManager.this.workflowTransitionDao.deleteByTrackerId(trackerId);
							TrackerManager.this.trackerItemEscalationDao.deleteEscalationRules(tracker.getId());
							if (TrackerManager.this.linkedTrackerPermissions) {
								TrackerManager.this.groupRolePermissionDao.deleteByGroupId(trackerGrp.getId());
							}
						} else {
							TrackerManager.this.trackerLayoutDao.clearCache();
						}
						// update items according to the changes
						TrackerManager.this.trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, oldLayout, oldChoices);
						TrackerManager.this.trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
					}

					// Switching workflow on for a tracker that has no transitions yet installs the
					// default workflow through reset. A failure there is only logged, so the
					// tracker update itself still goes through.
					if (oldValues.isUsingWorkflow() != tracker.isUsingWorkflow() && tracker.isUsingWorkflow()) {
						List<WorkflowTransitionDto> transitions = TrackerManager.this.workflowTransitionDao.findByTrackerId(tracker.getId());
						if (transitions == null || transitions.isEmpty()) {
							try {
								reset(tracker, true, false, false, false);
							} catch (Throwable ex) {
								log.error("Setup default workflow for tracker " + tracker + " failed", ex);
							}
						}
					}
					return null;
				}
			});

			// inform the listeners - changes applied
			eventMulticaster.fire(Updated, new BaseEvent<TrackerDto, TrackerDto, Void>(false, tracker, oldValues, user, remoteAddr));
		}
	}

	/**
	 * Checks admin rights and lets listeners veto, then deletes the tracker. Trackers that use it
	 * as their template are first repointed to its own template, or made independent when it has
	 * none, and their items are then adapted from the layouts they had before. Afterwards
	 * listeners are told and the tracker is removed from the search index.
	 */
	public void delete(UserDto user, final Integer trackerId, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {
		String remoteAddr = actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
		// A stub with only the id makes isUserAdministrator load the stored tracker, whose
		// template id is needed below. A null result (the anonymous user) ends the call silently.
		final TrackerDto tracker = isUserAdministrator(user, new TrackerDto(trackerId, null));
		if (tracker == null) {
			return;
		}

		// inform listeners
		String message = eventMulticaster.fire(Deleted, new BaseEvent<TrackerDto, Void, Void>(true, tracker, user, remoteAddr));
		if (message != null) {
			log.warn("Delete of tracker [" + tracker + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				List<TrackerLayoutDto> affectedLayouts = Collections.emptyList();
				// The children are repointed to this tracker's own template id. For example,
				// deleting tracker 20 whose template is 10 makes its children follow 10, while a
				// tracker with no template leaves them independent with their settings
				// materialized.
				GroupHierarchy.Node node = TrackerManager.this.trackerDao.getTrackerInHierarchy(trackerId);
				if (node != null && node.hasChildren()) {
					affectedLayouts = resetTrackerTemplate(new GroupHierarchy.ObjectIdCollector(node.getChildren()), tracker.getTemplateId());
				}
				TrackerManager.this.trackerDao.delete(trackerId);
				// The item updates run after the delete, using the layouts that
				// resetTrackerTemplate captured before anything changed.
				updateTrackerItemsAfterTrackerLayoutChange(user, affectedLayouts);
				return null;
			}

		});

		// inform listeners
		eventMulticaster.fire(Deleted, new BaseEvent<TrackerDto, Void, Void>(false, tracker, user, remoteAddr));

		indexer.delete(tracker);
	}

	/**
	 * Deletes the trackers of a project one at a time and returns the old layouts of trackers
	 * outside the project whose template changed, so items can be adapted later through
	 * updateTrackerItemsAfterTrackerLayoutChange. It opens no transaction itself and fires no
	 * events.
	 */
	protected List<TrackerLayoutDto> deleteByProject(Integer projectId) throws SQLException {
		List<TrackerLayoutDto> affectedLayouts = new ArrayList<TrackerLayoutDto>();
		List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
		if (trackers != null && !trackers.isEmpty()) {
			List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
			for (TrackerDto tracker : trackers) {
				GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
				if (node != null && node.hasChildren()) { // update the child trackers of the project in the hierarchy
					List<Integer> childIds = new GroupHierarchy.ObjectIdCollector(node.getChildren());
					// Children in the same project are deleted in this loop anyway, so only
					// children in other projects need a new template.
					childIds.removeAll(trackerIds);
					if (!childIds.isEmpty()) { // determine a new template for them
						Integer templateId = null;
						// The new template is the first id on the node's path that is not being
						// deleted. For example, with path ids [5, 10] and project trackers {10,
						// 11}, the remaining children get template 5; if no id is left they become
						// independent.
						List<Integer> templateIds = new GroupHierarchy.ObjectIdCollector(node.getPath());
						templateIds.removeAll(trackerIds);
						if (!templateIds.isEmpty()) {
							templateId = templateIds.get(0);
						}
						affectedLayouts.addAll(resetTrackerTemplate(childIds, templateId));
					}
				}
				// delete the tracker
				trackerDao.delete(tracker.getId());
			}
		}
		return affectedLayouts;
	}

	/**
	 * Bundles a tracker's configuration after the admin check: the basic layout, the choice
	 * options, the transitions, the escalation rules and, with hierarchical permissions, the
	 * tracker group and its role permissions.
	 */
	public TrackerConfigurationDto getConfiguration(UserDto user, Integer trackerId) throws AccessRightsException {
		TrackerDto tracker = isUserAdministrator(user, new TrackerDto(trackerId, null));

		TrackerConfigurationDto result = new TrackerConfigurationDto(getBasicLayout(tracker.getId()));
		result.setTracker(tracker);
		result.setChoiceFieldValues(getTrackerChoiceOptions(tracker));
		result.setTransitions(workflowTransitionDao.findByTrackerId(tracker.getId(), true));
		result.setEscalationRules(trackerItemEscalationDao.getEscalationRules(tracker.getId()));
		if (linkedTrackerPermissions) {
			result.setGroup(Acl.findGroup(tracker.getId(), 3));
			result.setTrackerPermissions(groupRolePermissionDao.findGroupRolePermissions(result.getGroup(), null));
		}
		return result;
	}

	/**
	 * A tracker uses its project's work time calendar. A tracker the user cannot see gives null.
	 */
	public WorkTimeCalendar getWorkTimeCalender(UserDto user, Integer trackerId) {
		TrackerDto tracker = findById(user, trackerId);
		return tracker != null ? projectManager.getWorkTimeCalender(user, tracker.getProject().getId()) : null;
	}

	/**
	 * Adapts the items of each tracker, taking the given layout as the old one and passing no old
	 * choice data.
	 */
	protected void updateTrackerItemsAfterTrackerLayoutChange(final UserDto user, List<TrackerLayoutDto> layouts) throws SQLException,
			RejectedExecutionException, TimeoutException {
		if (layouts != null && !layouts.isEmpty()) {
			for (TrackerLayoutDto layout : layouts) {
				trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, layout.getTracker(), layout, null);
			}
		}
	}

	/**
	 * Points the given trackers at templateId and returns the layout each changed tracker had
	 * before. Trackers already on templateId are skipped. With a null templateId the settings are
	 * materialized, and only trackers that had a parent in the hierarchy add a layout.
	 */
	protected List<TrackerLayoutDto> resetTrackerTemplate(Collection<Integer> trackerIds, Integer templateId) {
		List<TrackerLayoutDto> result = Collections.emptyList();
		List<TrackerDto> trackers = trackerDao.findById(trackerIds);
		if (trackers != null && !trackers.isEmpty()) {
			result = new ArrayList<TrackerLayoutDto>(trackers.size());
			for (TrackerDto tracker : trackers) {
				if (IdentifiableDto.compareInteger(tracker.getTemplateId(), templateId) != 0) {
					// The change is made on a clone, not on the object returned by trackerDao.
					tracker = (TrackerDto) tracker.clone();
					if (templateId == null) { // will have settings copied from the parent
						TrackerLayoutDto oldLayout = materializeTrackerSettings(tracker);
						if (oldLayout != null) {
							result.add(oldLayout);
						}
					} else { // remains inherit its settings
						// The current layout is read before the template id changes, so it is the
						// old layout for the later item update.
						result.add(getBasicLayout(tracker.getId()));
						tracker.setTemplateId(templateId);
						trackerDao.update(tracker);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Turns inherited settings into the tracker's own. It reads the layout, choices, field
	 * permissions, transitions, escalation rules and, with hierarchical permissions, the node's
	 * role permissions, clears the template id, then writes everything back under the tracker. A
	 * tracker without a parent in the hierarchy is left as it is and gives null.
	 */
	protected TrackerLayoutDto materializeTrackerSettings(TrackerDto tracker) {
		GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
		if (node != null && node.getParentId() != null) {
			BasicLayoutDto layout = getBasicLayout(tracker.getId());
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
			Collection<TrackerLayoutLabelDto> fldPerms = trackerLayoutDao.findPermissionsByTracker(tracker.getId());
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId(), true);
			Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());
			Collection<GroupRolePermissionDto> nodePerms = null;
			if (linkedTrackerPermissions) {
				nodePerms = groupRolePermissionDao.findGroupRolePermissions(node, null);  // parent permissions
			}

			// All reads above come before the template id is cleared and stored, so they hold what
			// the tracker had while it still had its template.
			tracker.setTemplateId(null);
			trackerDao.update(tracker);
			trackerLayoutDao.copyLayoutData(tracker.getId(), tracker.getId(), layout, choices, fldPerms);
			workflowTransitionDao.insupd(tracker.getId(), transitions);
			trackerItemEscalationDao.setEscalationRules(tracker.getId(), escalationRules);
			if (linkedTrackerPermissions) {  // inherit parent permissions
				groupRolePermissionDao.update(node.getId(), nodePerms);
			}

			return layout;
		}
		return null;
	}

	/**
	 * Checks admin rights and runs the protected reset inside a transaction callback. The
	 * anonymous user is ignored silently.
	 */
	public void reset(UserDto user, final TrackerDto tracker, final boolean resetWorkflow, final boolean resetLayout, final boolean resetStatus,
			final boolean resetChoices) throws IllegalArgumentException, AccessRightsException {
		if (isUserAdministrator(user, tracker) == null) {
			return;
		}

		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				TrackerManager.this.reset(tracker, resetWorkflow, resetLayout, resetStatus, resetChoices);
				return null;
			}
		});

	}

	/**
	 * Reset the workflow, layout, status and/or choices of the given tracker.
	 */
	protected void reset(TrackerDto tracker, boolean resetWorkflow, boolean resetLayout, boolean resetStatus, boolean resetChoices) throws Exception {
		// The dao reset runs only if at least one flag is set.
		if (resetWorkflow || resetLayout || resetStatus || resetChoices) {
			trackerDao.reset(tracker, resetLayout, resetStatus, resetChoices, resetWorkflow);
		}

		if (resetWorkflow) {
			// Transition defaults come from the roles of the project's group, not the tracker's
			// group: the submitter permission plus access value 1 for each role.
			GroupDto project = Acl.findGroup(tracker.getProject().getId(), 2);
			Collection<RoleDto> roles = Acl.getGroupRoles(project);
			if (resetWorkflow) {
				Set<AccessPermissionDto> defaultPermissions = new HashSet<AccessPermissionDto>(1 + roles.size());
				defaultPermissions.add(WorkflowTransitionDto.GRANTED_TO_SUBMITTER);
				for (RoleDto role : roles) {
					defaultPermissions.add(new AccessPermissionDto(role, 1));
				}
				workflowTransitionDao.setDefaultTrackerTransitionPermissions(tracker.getId(), defaultPermissions);

				// Categories get no status field permissions here. For other trackers, each
				// transition target status that has no field permissions yet receives the
				// tracker's default field permissions, so statuses that are already configured
				// keep theirs.
				if (!tracker.isCategory()) {
					Set<Integer> statusIds = getTransitionTargetStates(tracker);
					if (statusIds != null && statusIds.size() > 0) {
						Collection<TrackerLayoutLabelDto> defaultFieldPermissions = trackerLayoutDao.findPermissionsByTracker(tracker.getId(),
								null);
						if (defaultFieldPermissions != null && defaultFieldPermissions.size() > 0) {
							// existing maps status ids to field permissions. A status that is
							// absent from it, or that maps to an empty map, counts as
							// unconfigured.
							Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> existing = trackerLayoutDao.groupFieldAccessPermissions(trackerLayoutDao.getFieldPermissions(tracker.getId()));
							for (Integer statusId : statusIds) {
								Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> statusFieldPermissions = existing.get(statusId);
								if (statusFieldPermissions == null || statusFieldPermissions.isEmpty()) {
									trackerLayoutDao.setPermissions(tracker.getId(), statusId, defaultFieldPermissions);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies settings from the source group's tracker to the target group's tracker, translating
	 * roles through a RoleMapper for the target project. Nothing happens if either group is null
	 * or the two are equal.
	 */
	protected void copy(GroupDto source, GroupDto target, boolean copyPermissions, boolean copyWorkflow, boolean copyLayout, boolean copyNotifications) {
		if (source != null && target != null && !source.equals(target)) {
			RoleMapper roleMapper = new RoleMapper(target.getProjectId());
			// The source project's roles are preloaded only when it differs from the target
			// project, so the mapper can translate them.
			if (IdentifiableDto.compareInteger(source.getProjectId(), target.getProjectId()) != 0) {
				roleMapper.preload(PersistenceUtils.createSingleItemList(source.getProjectId()));
			}

			// Only granted permissions whose role maps to the target are kept, and the resulting
			// list is given to update for the target group.
			if (copyPermissions) {
				Collection<GroupRolePermissionDto> sourcePerms = groupRolePermissionDao.findGroupRolePermissions(source, null);
				List<GroupRolePermissionDto> targetPerms = new ArrayList<GroupRolePermissionDto>(sourcePerms.size());
				for (GroupRolePermissionDto perm : sourcePerms) {
					RoleDto role = roleMapper.getRole(perm.getRole());
					if (perm.isGranted() && role != null) {
						targetPerms.add(new GroupRolePermissionDto(target, role, perm.getPermission(), true));
					}
				}
				groupRolePermissionDao.update(target.getId(), targetPerms);
			}

			if (copyNotifications) {
				// the copied notifications refer to the target tracker
				TrackerDto tracker = new TrackerDto(target.getObjectId(), null);
				// A role-based notification is kept when its role maps to the target. A user-based
				// one is kept only when the user belongs to the target group, and one with neither
				// role nor user is dropped. Each kept entry is a new TrackerNotificationDto
				// pointed at the target tracker through an empty item.
				Collection<UserDto> projectMembers = Acl.getGroupUsers(target);

				List<TrackerNotificationDto> templateNotifications = trackerDao.findNotificationConfig(source.getObjectId());
				List<TrackerNotificationDto> notifications = new ArrayList<TrackerNotificationDto>(templateNotifications.size());
				for (TrackerNotificationDto notification : templateNotifications) {
					if (notification.getRole() != null) {
						RoleDto role = roleMapper.getRole(notification.getRole());
						if (role != null) {
							notification = new TrackerNotificationDto(notification);  // clone
							notification.setTrackerItem(new TrackerItemDto());
							notification.getTrackerItem().setTracker(tracker);
							notification.setRole(role);
							notifications.add(notification);
						}
					} else if (notification.getUser()!=null && projectMembers.contains(notification.getUser())) {
						notification = new TrackerNotificationDto(notification);  // clone
						notification.setTrackerItem(new TrackerItemDto());
						notification.getTrackerItem().setTracker(tracker);
						notifications.add(notification);
					}
				}
				trackerDao.setNotificationConfig(notifications);
			}

			// Field access permissions are translated to target roles. Layout and choices are
			// passed as null, so copyLayoutData gets only the regrouped permissions.
			if (copyLayout) {
				Collection<TrackerFieldAccessPermissionDto> sourcePerms = trackerLayoutDao.getFieldPermissions(source.getObjectId());
				Collection<TrackerFieldAccessPermissionDto> targetPerms = trackerLayoutDao.mapFieldAccessPermissions(sourcePerms, roleMapper);
				trackerLayoutDao.copyLayoutData(target.getObjectId(), source.getObjectId(), null, null,
						trackerLayoutDao.groupTrackerAccessPermissionsByField(null, targetPerms));
			}

			// Transitions are copied from source to target with the same role translation.
			if (copyWorkflow) {
				workflowTransitionDao.copyTransitions(source.getObjectId(), target.getObjectId(), roleMapper);
			}
		}
	}

	/**
	 * Stores a new layout for a tracker the user administers, then adapts all items from the
	 * layout that was in effect before. A layout without a tracker id is ignored, and the
	 * customTrackers license module is required.
	 */
	public void updateTrackerLayout(UserDto user, TrackerLayoutDto layout) throws AccessRightsException {

		if (layout != null && layout.getTracker() != null && layout.getTracker().getId() != null) {
			TrackerDto tracker = isUserAdministrator(user, layout.getTracker());
			if (tracker == null) {
				return;
			}
			if (licenseCode != null && !licenseCode.isEnabled("customTrackers")) {
				throw new AccessRightsException(licenseCode.getType() + " does not allow to customize tracker layout!");
			}

			// Store the old layout
			TrackerLayoutDto oldLayout = getBasicLayout(tracker.getId());

			// Each field is normalized in place before the update, so the corrected values are the
			// ones stored.
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				verifyTrackerLayoutDto(field);
			}

			trackerLayoutDao.update(layout);

			if (layout.getFields() != null && !layout.getFields().isEmpty()) {
				// Field permissions are written only when at least one field with an id carries
				// access permissions; otherwise the stored permissions stay as they are.
				boolean containsPermissions = false;
				for (TrackerLayoutLabelDto fld : layout.getFields()) {
					if (fld != null && fld.getId() != null && fld.getAccessPermissions() != null) {
						containsPermissions = true;
						break;
					}
				}
				if (containsPermissions) {
					trackerLayoutDao.setPermissions(tracker.getId(), layout.getFields());
				}
			}

			// update all fields of tracker items according to the new layout
			try {
				// A failure while adapting items is logged and swallowed, so the saved layout is
				// kept even if the items could not be adapted.
				trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, tracker, oldLayout, null);
			} catch (Throwable ex) {
				log.error("Updating items of " + tracker + " after layout update failed", ex);
			}
		}
	}


	/**
	 * Verify DTO fields and fix possible validation errors.
	 *
	 * @param dto the DTO
	 */
	private void verifyTrackerLayoutDto(TrackerLayoutLabelDto dto) {
		// Read-only fields are left untouched.
		if (dto instanceof ReadOnlyLayoutLabelDto) {
			return;
		}
		// A blank label falls back to the property name.
		if (StringUtils.isBlank(dto.getLabel())) {
			dto.setLabel(dto.getProperty());
		}
		// Byte.MAX_VALUE * 2 + 1 is 255. A cols or rows value above that is replaced by
		// Byte.MAX_VALUE * 2 + 2, which is 256, so 300 becomes 256 while 255 stays.
		if (dto.getCols() != null && dto.getCols().intValue() > Byte.MAX_VALUE * 2 + 1) {
			dto.setCols(Byte.MAX_VALUE * 2 + 2);
		}
		if (dto.getRows() != null && dto.getRows().intValue() > Byte.MAX_VALUE * 2 + 1) {
			dto.setRows(Byte.MAX_VALUE * 2 + 2);
		}
		// A negative colspan becomes 1; zero is kept.
		if (dto.getColspan() != null && dto.getColspan().intValue() < 0) {
			dto.setColspan(1);
		}
		if (dto.getId() != null) {
			// fields that are always or never listable
			switch (dto.getId().intValue()) {
			case 3:
			case 72:
			case 73:
				dto.setListable(Boolean.TRUE);
				break;
			case 77:
			case 79:
			case 80:
			case 84:
				dto.setListable(Boolean.FALSE);
				break;
			}
		}
	}

	/**
	 * Replaces a tracker's escalation rules and reschedules item escalation from the previous
	 * rules. A null tracker or id is ignored. It requires admin rights and both the customTrackers
	 * and trackerEscalation license modules.
	 */
	public void setTrackerEscalationRules(UserDto user, TrackerDto tracker, Collection<? extends TrackerItemEscalationRuleDto> rules)
			throws AccessRightsException {
		if (tracker == null || tracker.getId() == null) {
			return;
		}
		tracker = isUserAdministrator(user, tracker);
		if (tracker == null) {
			return;
		}
		if (licenseCode != null && (!licenseCode.isEnabled("customTrackers") || !licenseCode.isEnabled("trackerEscalation"))) {
			throw new AccessRightsException(licenseCode.getType() + " does not allow to customize tracker escalation rules!");
		}

		// The old rules are read before the new ones are written, so the schedule update can
		// compare them. A failure of that update is only logged.
		Map<String, List<TrackerItemEscalationRuleDto>> oldRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());
		trackerItemEscalationDao.setEscalationRules(tracker.getId(), rules);
		try {
			trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
		} catch (Throwable ex) {
			log.error("Updating item escalation schedules of " + tracker + " after rule update failed", ex);
		}
	}

	/**
	 * Returns every tracker whose items the user may view, without pull request trackers.
	 */
	public List<TrackerDto> findAll(UserDto user) {
		return findByUser(user, false);
	}

	public TrackerDto findById(UserDto user, Integer trackerId) {
		return trackerDao.findById(user, trackerId);
	}

	public List<TrackerDto> findById(UserDto user, Collection trackerIds) {
		return trackerDao.findById(user, trackerIds);
	}

	public TrackerDto findByTrackerItem(UserDto user, Integer trackerItemId) {
		return trackerDao.findByItemId(user, trackerItemId);
	}

	/**
	 * With a null project, every tracker whose items the user may view is returned, across
	 * projects. Pull request trackers are removed in both cases.
	 */
	public List<TrackerDto> findByProject(UserDto user, ProjectDto project) {

		List<TrackerDto> trackers;
		if (project == null) {
			trackers = findById(user, findTrackerIdsByUserAndProject(user, project));
		} else {
			trackers = trackerDao.findByProjects(user, Collections.singletonList(project), null);
		}
		return onlyNotPullRequestTrackers(trackers);
	}

	/**
	 * A null cmdb means both kinds. Without a project the category filter is applied after
	 * loading; with a project it is passed to the dao.
	 */
	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, Boolean cmdb) {
		List<TrackerDto> trackers;
		if (project == null) {
			trackers = findById(user, findTrackerIdsByUserAndProject(user, project));
			if (cmdb != null && trackers != null && !trackers.isEmpty()) {
				trackers = filterTrackersForCategory(trackers, cmdb);
			}
		} else {
			trackers = trackerDao.findByProjects(user, Collections.singletonList(project), cmdb);
		}
		return onlyNotPullRequestTrackers(trackers);
	}

	/**
	 * A null collection means all projects and falls back to findByProject with a null project.
	 */
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects) {
		return projects == null ? findByProject(user, null) 
				                : onlyNotPullRequestTrackers(trackerDao.findByProjects(user, projects, null));
	}

	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean cmdb) {
		return projects == null ? findByProject(user, null, cmdb)
								: onlyNotPullRequestTrackers(trackerDao.findByProjects(user, projects, cmdb));
	}

	public List<TrackerDto> findByProjectAndTypes(UserDto user, Integer projectId, Collection<?> types) {
		return trackerDao.findByProjectAndTypes(user, projectId, types);
	}

	public List<TrackerDto> findByProjectsAndTypes(UserDto user, Collection<?> projects, Collection<?> types) {
		return trackerDao.findByProjectsAndTypes(user, projects, types);
	}

	/**
	 * Groups the trackers of findByProject by type id. The MultiValueMap collects all trackers
	 * sharing a type id under one key, so two trackers of the same type give one entry holding
	 * both.
	 */
	public Map<Integer, List<TrackerDto>> findByProjectGroupedByType(UserDto user, ProjectDto project, Boolean cmdb) {
		MultiMap trackersByType = new MultiValueMap();
		List<TrackerDto> trackers = findByProject(user, project, cmdb);
		for (TrackerDto tracker: trackers) {
			trackersByType.put(tracker.getType().getId(), tracker);
		}
		return trackersByType;
	}

	/**
	 * Returns a new list without null entries and without pull request trackers. A null input is
	 * returned as null.
	 */
	protected List<TrackerDto> onlyNotPullRequestTrackers(List<TrackerDto> trackers) {
		if (trackers != null) {
			List<TrackerDto> trc = new ArrayList<TrackerDto>(trackers.size());
			for (TrackerDto tracker : trackers) {
				if (tracker != null && !tracker.isPullRequest()) {
					trc.add(tracker);
				}
			}
			trackers = trc;
		}
		return trackers;
	}

	/**
	 * Keeps the trackers whose type TrackerTypeDto.isA accepts for the flag; the callers in this
	 * class pass true for categories.
	 */
	public List<TrackerDto> filterTrackersForCategory(Collection<TrackerDto> trackers, boolean cmdb) {
		return (List<TrackerDto>)CollectionUtils.select(trackers, new FilterTrackersForCategory(cmdb));
	}

	/**
	 * Commons Collections predicate used by filterTrackersForCategory. evaluate casts each object
	 * to TrackerDto and tests its type.
	 */
	public static class FilterTrackersForCategory implements Predicate {

		private boolean categoryTracker;

		public FilterTrackersForCategory(boolean categoryTracker) {
			this.categoryTracker = categoryTracker;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerDto tracker = (TrackerDto) object;
			return TrackerTypeDto.isA(tracker.getType(), categoryTracker);
		}

	}

	/**
	 * Resolves the ids of trackers the user may view, then loads either the subscribed ones among
	 * them or all of them. Only the non-subscribed path drops pull request trackers.
	 */
	public List<TrackerDto> findByUser(UserDto user, boolean onlySubscribed) {
		List<Integer> trackerIds = findTrackerIdsByUserAndProject(user, null);

		if (onlySubscribed) {
			return trackerDao.findSubscribedTrackersByIds(user, trackerIds);
		} else {
			return onlyNotPullRequestTrackers(trackerDao.findById(user, trackerIds));
		}
	}

	/**
	 * Lists the trackers of the user given by forUserId as the requesting user sees them; a null
	 * forUserId means the requesting user. The subscribed path looks only at projects in the
	 * requesting user's working set.
	 */
	public List<TrackerDto> findByUser(UserDto user, Integer forUserId, boolean onlySubscribed) {
		UserDto aboutUser = null;
		if (forUserId == null) {
			aboutUser = user;
		} else {
			aboutUser = new UserDto();
			aboutUser.setId(forUserId);
		}

		List<TrackerDto> result = null;
		if (onlySubscribed) {
			List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);
			result = trackerDao.findSubscribedTrackersByUserId(user, aboutUser.getId(), projectIds);
		} else {
			List<Integer> trackerIds = findTrackerIdsByUserAndProject(aboutUser, null);
			result = trackerDao.findById(user, trackerIds);
			result = onlyNotPullRequestTrackers(result);
		}
		return result;
	}

	/**
	 * Only the project's id narrows the search; a null project means all projects.
	 */
	public List<Integer> findTrackerIdsByUserAndProject(UserDto user, ProjectDto project) {
		List<Integer> trackerIds = Collections.emptyList();

		validateUser(user);

		// The permission list is built on first use and kept in the field for later calls.
		if (viewItemPermissions == null) {
			viewItemPermissions = new ArrayList<PermissionDto>(2);
			viewItemPermissions.add(Acl.findPermission("issue_view"));
			viewItemPermissions.add(Acl.findPermission("issue_view_not_own"));
		}

		trackerIds = findTrackerIdsWhereUserHasPermissions(user, project != null ? project.getId() : null, viewItemPermissions);

		return trackerIds;
	}

	public Collection<GroupDto> findTrackerGroupsWhereUserHasPermissions(UserDto user, Integer projectId, Collection<PermissionDto> permissions) {
		Collection<GroupDto> groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, EntityCache.TRACKER_TYPE, projectId, permissions, true);
		return groups;
	}
	
	/**
	 * Turns the permission groups found into their object ids. The empty case returns the
	 * immutable Collections.EMPTY_LIST, so callers must not add to it.
	 */
	public List<Integer> findTrackerIdsWhereUserHasPermissions(UserDto user, Integer projectId, Collection<PermissionDto> permissions) {
		Collection<GroupDto> groups = findTrackerGroupsWhereUserHasPermissions(user, projectId, permissions);
		List<Integer> trackerIds = groups != null && !groups.isEmpty()
					? new GroupHierarchy.ObjectIdCollector(groups)
					: Collections.EMPTY_LIST;
		return trackerIds;
	}

	public Set<Integer> findTrackerIdsWhereUserHasFieldAccess(UserDto user, Integer projectId, Integer labelId, Integer statusId, Boolean visible, Boolean editable) {
		return trackerLayoutDao.findTrackerIdsWhereUserHasFieldPermission(user, projectId, labelId, statusId, visible, editable);
	}

	/**
	 * Returns the trackers where the user holds issue_add, in the given project or in all projects
	 * when projectId is null, without pull request trackers.
	 */
	public List<TrackerDto> findTrackersWhereUserCanAddItems(UserDto user, Integer projectId) {
		if (addItemPermission == null) {
			addItemPermission = PersistenceUtils.createSingleItemList(Acl.findPermission("issue_add"));
		}

		List<Integer> trackerIds = findTrackerIdsWhereUserHasPermissions(user, projectId, addItemPermission);

		return onlyNotPullRequestTrackers(trackerDao.findById(user, trackerIds));
	}

	/**
	 * Starts from the trackers where the user may add items. When a supervisor is given, it keeps
	 * those whose items the supervisor can view, then those where the user can both see and edit
	 * the supervisor field, with no status given.
	 */
	public List<TrackerDto> findTrackersWithWritableSupervisor(UserDto user, ProjectDto project, UserDto supervisor) {
		if (addItemPermission == null) {
			addItemPermission = PersistenceUtils.createSingleItemList(Acl.findPermission("issue_add"));
		}

		List<Integer> trackerIds = findTrackerIdsWhereUserHasPermissions(user, project != null ? project.getId() : null, addItemPermission);
		if (trackerIds != null && !trackerIds.isEmpty()) {
			if (supervisor != null) {
				List<Integer> trackersWhereSupervisorCanSeeItems = findTrackerIdsByUserAndProject(supervisor, project);
				// retainAll changes trackerIds in place. It is reached only with a non-empty list,
				// which is a list the collector created rather than the immutable empty one.
				trackerIds.retainAll(trackersWhereSupervisorCanSeeItems);
			}
			if (trackerIds != null && !trackerIds.isEmpty()) {
				Set<Integer> trackersWithWritableSupervisor = findTrackerIdsWhereUserHasFieldAccess(user, project != null ? project.getId() : null, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, null, true, true);
				trackerIds.retainAll(trackersWithWritableSupervisor);
			}
		}
		return onlyNotPullRequestTrackers(trackerDao.findById(user, trackerIds));
	}

	/**
	 * A null id gives an empty map.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Integer trackerId) {
		return trackerId != null ? findReferencingTrackers(user, Collections.singletonList(trackerId)) : Collections.<String, List<TrackerDto>>emptyMap();
	}

	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds) {
		return findReferencingTrackers(user, trackerIds, false);
	}

	/**
	 * Maps each reference field name to the trackers whose items reference the given trackers
	 * through that field, sorted by field name. With a user, trackers where the user lacks
	 * issue_add are left out. Unless all is true, trackers with visible set to false and worklog
	 * trackers are dropped too. Fields left empty are removed, and an empty result is an immutable
	 * empty map.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, boolean all) {
		Map<String, List<TrackerDto>> result = Collections.emptyMap();
		Map<String, Map<Integer, List<Integer>>> referenceFields = trackerLayoutDao.findReferencingFields(trackerIds);
		if (referenceFields != null && referenceFields.size() > 0) {  // has incoming references
			// map field names to tracker IDs, collect referencing trackers
			Map<String, Set<Integer>> trackerIdsPerReference = new HashMap<String, Set<Integer>>(referenceFields.size());
			Set<Integer> allTrackerIds = new TreeSet<Integer>();
			// The tracker ids from all inner lists of a field are merged into one sorted set for
			// that field, and into allTrackerIds for a single permission lookup. For example,
			// lists [7, 8] and [8] give {7, 8}.
			for (Map.Entry<String, Map<Integer, List<Integer>>> referenceField : referenceFields.entrySet()) {
				Set<Integer> refTrackerIds = new TreeSet<Integer>();
				for (List<Integer> trackerIdsPerField : referenceField.getValue().values()) {
					allTrackerIds.addAll(trackerIdsPerField);
					refTrackerIds.addAll(trackerIdsPerField);
				}
				if (refTrackerIds.size() > 0) {
					trackerIdsPerReference.put(referenceField.getKey(), refTrackerIds);
				}
			}
			if (trackerIdsPerReference.size() > 0) {
				// load referencing trackers, keep only those where the user can add items
				EntityCache cache = EntityCache.getInstance(user);
				// A null user skips the issue_add filter, so all referencing trackers remain.
				if (user != null) {
					Map<Integer, Set<String>> trackerPermissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, allTrackerIds);
					Iterator<Map.Entry<String, Set<Integer>>> rit = trackerIdsPerReference.entrySet().iterator();
					while (rit.hasNext()) {
						Map.Entry<String, Set<Integer>> reference = rit.next();
						Iterator<Integer> it = reference.getValue().iterator();
						while (it.hasNext()) {
							Integer id = it.next();
							Set<String> permissions = trackerPermissions.get(id);
							// A tracker without issue_add is removed from this field and from
							// allTrackerIds. The test depends only on the tracker, so the same id
							// fails in every other field as well.
							if (permissions == null || !permissions.contains("issue_add")) {
								it.remove();
								allTrackerIds.remove(id);
							}
						}
						if (reference.getValue().isEmpty()) {
							rit.remove();
						}
					}
				}
				if (trackerIdsPerReference.size() > 0) {
					// All remaining trackers are loaded into the cache in one call before they are
					// read field by field.
					cache.load(EntityCache.TRACKER_TYPE, allTrackerIds);
					result = new TreeMap<String, List<TrackerDto>>();
					for (Map.Entry<String, Set<Integer>> reference : trackerIdsPerReference.entrySet()) {
						List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, reference.getValue());
						if (trackers != null && trackers.size() > 0) {
							if (!all) {
								Iterator<TrackerDto> it = trackers.iterator();
								while (it.hasNext()) { // filter out invisible and worklog trackers
									TrackerDto tracker = it.next();
									// A null visibility counts as visible; only an explicit FALSE
									// hides a tracker.
									if (Boolean.FALSE.equals(tracker.getVisible()) || TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(tracker.getType())) {
										it.remove();
									}
								}
							}
							if (trackers.size() > 0) {
								result.put(reference.getKey(), trackers);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds the ordered options of a reference filter, each one a LabelValueBean mapped to the
	 * trackers it covers. Outgoing options come from the reference fields of a single tracker,
	 * incoming options from trackers that reference the given ones. For field id 5 and type id 2
	 * the outgoing value is "5|2"; for field name parent and type id 2 the incoming value is
	 * "parent|2". An empty value marks the Any option.
	 */
	public Map<LabelValueBean, Set<TrackerDto>> getReferenceTypes(UserDto user, final Locale locale, Collection<?> trackers, boolean outgoing, boolean incoming, String itemsLabel) {
		Map<LabelValueBean, Set<TrackerDto>> result = Collections.emptyMap();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			final Collator collator = Collator.getInstance(locale);
			Map<String, String> fieldLabels = new HashMap<String, String>(); // field name to field label
			Set<TrackerTypeDto> trackerTypes = new HashSet<TrackerTypeDto>(); // for targets and sources as well

			Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> targetsPerFieldAndType = Collections.emptyMap();
			// Outgoing references are read only when exactly one tracker is given, from that
			// tracker's basic layout.
			if (outgoing && trackerIds.size() == 1) {
				TrackerLayoutDto layout = getBasicLayout(trackerIds.get(0));

				// Go through reference filters.
				// Collect trackers, group by type, type by field.
				targetsPerFieldAndType = new HashMap<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>>();
				for (TrackerLayoutLabelDto field : layout.getFields()) {
					Collection<? extends ReferenceFilterDto> filters = field.getReferenceFilters();
					if (filters != null && filters.size() > 0) {
						for (ReferenceFilterDto filter : filters) {
							// Only tracker-item filters that point at an entity with an id count.
							// A tracker reference gives that tracker; a project reference gives
							// the project's trackers matched by the filter name through
							// findTrackers.
							if (filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null) {
								List<TrackerDto> targets = null;
								if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
									targets = Collections.singletonList(findById(user, filter.getReference().getId()));
								} else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
									targets = findTrackers(user, filter.getReference().getId(), filter.getName());
								}
								if (targets != null && targets.size() > 0) {
									Map<TrackerTypeDto, Set<TrackerDto>> targetsPerType = targetsPerFieldAndType.get(field);
									if (targetsPerType == null) {
										targetsPerFieldAndType.put(field, targetsPerType = new HashMap<TrackerTypeDto, Set<TrackerDto>>(8));
										// fieldLabels is keyed by field label here but by field
										// name in the incoming part; orderedFields is built from
										// its keys in both cases.
										fieldLabels.put(field.getLabel(), getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
									}
									for (TrackerDto target : targets) {
										if (target != null) {
											Set<TrackerDto> targetGroup = targetsPerType.get(target.getType());
											if (targetGroup == null) {
												trackerTypes.add(target.getType());
												targetsPerType.put(target.getType(), targetGroup = new HashSet<TrackerDto>());
											}
											targetGroup.add(target);
										}
									}
								}
							}
						}
					}
				}
			}

			Set<TrackerTypeDto> sourceTypes = Collections.emptySet();
			Map<String, Map<TrackerTypeDto, Set<TrackerDto>>> sourcesPerFldNameAndType = Collections.emptyMap();
			if (incoming) {
				// Incoming references use all = true, so hidden and worklog trackers are included.
				Map<String, List<TrackerDto>> referencingTrackers = findReferencingTrackers(user, trackerIds, true);
				if (referencingTrackers != null && referencingTrackers.size() > 0) {
					// group referencing trackers by tracker type, type by field
					sourcesPerFldNameAndType = new HashMap<String, Map<TrackerTypeDto, Set<TrackerDto>>>(referencingTrackers.size());
					sourceTypes = new HashSet<TrackerTypeDto>();
					for (Map.Entry<String, List<TrackerDto>> refField : referencingTrackers.entrySet()) {
						Map<TrackerTypeDto, Set<TrackerDto>> sourcesPerType = new HashMap<TrackerTypeDto, Set<TrackerDto>>(8);
						for (TrackerDto source : refField.getValue()) {
							Set<TrackerDto> sourceGroup = sourcesPerType.get(source.getType());
							if (sourceGroup == null) {
								sourceTypes.add(source.getType());
								trackerTypes.add(source.getType());
								sourcesPerType.put(source.getType(), sourceGroup = new HashSet<TrackerDto>(refField.getValue().size()));
							}
							sourceGroup.add(source);
						}
						fieldLabels.put(refField.getKey(), getText(locale, "tracker.field." + refField.getKey() + ".label", refField.getKey()));
						sourcesPerFldNameAndType.put(refField.getKey(), sourcesPerType);
					}
				}
			}

			// Nothing is returned unless some field was found. The LinkedHashMap keeps the options
			// in the order they are put.
			if (fieldLabels.size() > 0) {
				result = new LinkedHashMap<LabelValueBean, Set<TrackerDto>>(32);

				if (itemsLabel != null) {  // add Any option
					result.put(new LabelValueBean(getText(locale, "tracker.filter.Any.label", "Any"), ""), Collections.<TrackerDto>emptySet());
				}

				List<String> orderedFields = new ArrayList<String>(fieldLabels.keySet());
				if (orderedFields.size() > 0) {
					// Fields are ordered by their localized label with the locale's Collator.
					Collections.sort(orderedFields, new Comparator<String>() {
						@Override
						public int compare(String fldName1, String fldName2) {
							return collator.compare(fieldLabels.get(fldName1), fieldLabels.get(fldName2));
						}
					});
				}

				// The types are cloned before their name is replaced by the localized plural,
				// which falls back to the name plus s, so the objects held by the trackers keep
				// their names. The clones are then sorted by the localized name.
				List<TrackerTypeDto> localizedTypes = new ArrayList<TrackerTypeDto>(trackerTypes.size());
				for (TrackerTypeDto trackerType : trackerTypes) {
					TrackerTypeDto localizedType = (TrackerTypeDto)trackerType.clone();
					localizedType.setName(getText(locale, "tracker.type." + trackerType.getName() + ".plural", trackerType.getName() + "s"));
					localizedTypes.add(localizedType);
				}
				Collections.sort(localizedTypes, new NamedDto.NameComparator(collator, false));

				// For each outgoing field, types are visited in sorted order. The first type found
				// adds an option labelled with the field alone and valued id|, and every type
				// found then adds a field (type) option valued id|typeId.
				if (targetsPerFieldAndType.size() > 0) {
					for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> field : targetsPerFieldAndType.entrySet()) {
						boolean first = true;
						for (TrackerTypeDto trackerType : localizedTypes) {
							Set<TrackerDto> targets = field.getValue().get(trackerType);
							if (targets != null) {
								String label = fieldLabels.get(field.getKey().getLabel());
								String value = field.getKey().getId() + "|";
								if (first) {  // all that reference via this field
									result.put(new LabelValueBean(label, value), targets);
									first = false;
								}
								label = getText(locale, "issue.references.via.field.of.type", "{0} ({1})", label, trackerType.getName());
								value = value + trackerType.getId();
								result.put(new LabelValueBean(label, value), targets);
							}
						}
					}
				}

				if (sourcesPerFldNameAndType.size() > 0) {
					if (itemsLabel != null) {
						result.put(new LabelValueBean(getText(locale, "tracker.filter.Any.label", "Any"), ""), Collections.<TrackerDto>emptySet());
						// With more than one source type, an Issues option valued | is added. So
						// is a union option valued name| for each field referenced from several
						// types, and all of these come before the per-type options.
						if (sourceTypes.size() > 1) {
							String issues = getText(locale, StringUtils.defaultIfEmpty(itemsLabel, "tracker.type.Issue.plural"), "Issues");
							result.put(new LabelValueBean(issues, "|"), Collections.<TrackerDto>emptySet());
							// options grouping fields with all types
							for (String fldName : orderedFields) {
								Map<TrackerTypeDto, Set<TrackerDto>> sourceGroups = sourcesPerFldNameAndType.get(fldName);
								if (sourceGroups != null && sourceGroups.size() > 1) {
									String label = getText(locale, "issue.references.from.type.with.field", "{0} with {1}", issues, fieldLabels.get(fldName));
									String value = fldName + "|";
									Set<TrackerDto> sources = new HashSet<TrackerDto>(32);
									for (Set<TrackerDto> sourceGroup : sourceGroups.values()) {
										sources.addAll(sourceGroup);
									}
									result.put(new LabelValueBean(label, value), sources);
								}
							}
						}
					}
					// Incoming per-type options are listed type by type, and field by field within
					// each type, both in sorted order.
					for (TrackerTypeDto trackerType : localizedTypes) {
						for (String fldName : orderedFields) {
							Map<TrackerTypeDto, Set<TrackerDto>> sourceGroups = sourcesPerFldNameAndType.get(fldName);
							if (sourceGroups != null) {
								Set<TrackerDto> sources = sourceGroups.get(trackerType);
								if (sources != null) {
									String label = getText(locale, "issue.references.from.type.with.field", "{0} with {1}", trackerType.getName(), fieldLabels.get(fldName));
									String value = fldName + "|" + trackerType.getId();
									result.put(new LabelValueBean(label, value), sources);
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
	 * A null tracker id gives an empty map.
	 */
	public Map<LabelValueBean, Set<TrackerDto>> getReferenceTypes(UserDto user, Locale locale, Integer trackerId, boolean outgoing, boolean incoming, String itemsLabel) {
		return trackerId != null ? getReferenceTypes(user, locale, Collections.singletonList(trackerId), outgoing, incoming, itemsLabel)
								 : Collections.<LabelValueBean, Set<TrackerDto>>emptyMap();
	}

	@Override
	public Integer getEntityTypeId() {
		return EntityCache.TRACKER_TYPE;
	}

	/**
	 * Only a filter of the tracker entity type is evaluated. A null filter or one of any other
	 * type gives an empty list.
	 */
	@Override
	public List<TrackerDto> evaluate(UserDto user, ReferenceFilterDto filter) {
		return filter != null && getEntityTypeId().equals(filter.getTypeId()) ? evaluate(user, Collections.singletonList(filter)) : Collections.<TrackerDto>emptyList();
	}

	/**
	 * Collect the trackers matching the given reference filters, as far as they are visible to the user.
	 */
	@Override
	public List<TrackerDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		List<TrackerDto> result = Collections.emptyList();
		if (filters != null && filters.size() > 0) {
			Set<Integer> trackerIds = new TreeSet<Integer>();
			// Filters for trackers and for tracker items both select trackers. A missing or
			// project reference selects by project and filter name through findTrackers, and a
			// tracker reference with an id names the tracker directly. The ids go into a sorted
			// set, so duplicates across filters collapse.
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && (getEntityTypeId().equals(filter.getTypeId()) || EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()))) {
					if (filter.getReference() == null || EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						List<TrackerDto> found = findTrackers(user, filter.getReference() != null ? filter.getReference().getId() : null, filter.getName());
						if (found != null && found.size() > 0) {
							trackerIds.addAll(PersistenceUtils.grabIds(found));
						}
					} else if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId()) && filter.getReference().getId() != null) {
						trackerIds.add(filter.getReference().getId());
					}
				}
			}
			// The final load passes the user, so the result is whatever findById returns for that
			// user.
			result = findById(user, trackerIds);
		}
		return result;
	}

	@Override
	public PaginatedDtoList<TrackerDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		// The whole filter result is computed first, and PaginatedDtoList.getPage cuts the
		// requested page from it.
		return PaginatedDtoList.getPage(evaluate(user, filters), page);
	}

	/**
	 * Return the trackers of project filtered by permissions and tracker type.
	 * 
	 * @param user identifies the requesting user
	 * @param projectId identifies the project or null for any project
	 * @param qualifier associated with the reference filter
	 * @return with the found trackers
	 */
	public List<TrackerDto> findTrackers(UserDto user, Integer projectId, String qualifier) {
		List<TrackerDto> result = Collections.emptyList();
		// Without a user id the result is an empty list.
		if (user != null && user.getId() != null) {
			Set<PermissionDto> permissions = null;
			Set<Integer> typeIds = null;
			// For example, with qualifier "issue_add, 4", issue_add goes into permissions if it
			// names a permission, and 4 selects the default type with id 4 if one exists. Because
			// a permission was found, the type filter is then not applied.
			if (StringUtils.isNotBlank(qualifier)) {
				TrackerTypeDto.DefaultTypes[] types = TrackerTypeDto.DefaultTypes.values();
				StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {   // parse a comma separated list of permissions or tracker types
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						PermissionDto permission = Acl.findPermission(token);
						if (permission != null) {
							if (permissions == null) {
								permissions = new TreeSet<PermissionDto>();
							}
							permissions.add(permission);
						} else {
							// A token that is not a permission is matched against the default
							// tracker types by numeric id, enum name or display text, ignoring
							// case. Tokens that match nothing are ignored.
							int typeId = NumberUtils.toInt(token);
							for (TrackerTypeDto.DefaultTypes type : types) {
								if (type.getId() == typeId || StringUtils.equalsIgnoreCase(type.name(), token) || StringUtils.equalsIgnoreCase(type.toString(), token)) {
									if (typeIds == null) {
										typeIds = new TreeSet<Integer>();
									}
									typeIds.add(type.getId());
									break;
								}
							}
						}
					}
				}
			}
			if (permissions != null) {  // ignore tracker type filter
				Collection<GroupDto> found = findTrackerGroupsWhereUserHasPermissions(user, projectId, permissions);
				if (found != null && found.size() > 0) {
					result = trackerDao.findById(user, new GroupHierarchy.ObjectIdCollector(found));
				}
			} else if (projectId != null) {
				result = findByProjectAndTypes(user, projectId, typeIds);
				typeIds = null;
			} else {
				// Without a permission or a project, all viewable trackers are loaded and the type
				// filter below narrows them.
				result = findAll(user);
			}
			if (result != null && result.size() > 0 && typeIds != null) {
				// The list is copied before removing entries, so the loaded list is not modified.
				result = new ArrayList<TrackerDto>(result); 
				Iterator<TrackerDto> it = result.iterator();
				while(it.hasNext()) {
					if (!typeIds.contains(it.next().getType().getId())) {
						it.remove();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Tells whether the given tracker has an outline.
	 *
	 * @param trackerId identifies the tracker to check
	 * @return true if the tracker has an outline, false otherwise
	 */
	public boolean hasOutline(Integer trackerId) {
		// The tracker is loaded without any user before the dao is asked about its outline.
		return trackerDao.hasOutline(trackerDao.findById(trackerId));
	}

	public BasicLayoutDto getBasicLayout(Integer trackerId) {
		return trackerLayoutDao.getBasicLayout(trackerId);
	}

	/**
	 * @param user User for which we create the layout. It may be Admin or any other user. Access-rights will filter layout content by this user
	 * @param trackerId Tracker for which we have to create layout.
	 */
	public TrackerLayoutDto findTrackerLayoutByTracker(UserDto user, Integer trackerId) {
		// The layout is built only if the tracker is visible to the user; otherwise the result is
		// null.
		TrackerDto tracker = findById(user, trackerId);
		return tracker != null ? trackerLayoutDao.getTrackerLayout(user, trackerId) : null;
	}

	/**
	 * @param user User for which we create tracker layout. It may be Admin or any other user. Access-rights will filter layout content by this user
	 * @param trackerId Tracker for which we have to create layout.
	 * @param status The status of tracker item.
	 */
	public TrackerLayoutDto findTrackerLayoutByTrackerAndStatus(UserDto user, Integer trackerId, Integer status) {
		TrackerDto tracker = findById(user, trackerId);
		return tracker != null ? trackerLayoutDao.getStatusLayout(user, trackerId, status) : null;
	}

	/**
	 * Walks the status field's choice map and takes only entries with an Integer key and a
	 * TrackerStatusOptionDto value; a null predicate accepts them all. The result stays the
	 * immutable empty list until the first match, then becomes an ArrayList sized at half the map,
	 * so 5 for a map of 10 entries.
	 */
	public List<TrackerStatusOptionDto> getStatusOptions(TrackerDto tracker, Predicate predicate) {
		List<TrackerStatusOptionDto> result = Collections.emptyList();
		Map<Object, TrackerChoiceOptionDto> statusOptions = trackerLayoutDao.getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusOptions != null) {
			for (Map.Entry<Object, TrackerChoiceOptionDto> option : statusOptions.entrySet()) {
				if (option.getKey() instanceof Integer && option.getValue() instanceof TrackerStatusOptionDto) {
					TrackerStatusOptionDto status = (TrackerStatusOptionDto) option.getValue();
					if (predicate == null || predicate.evaluate(status)) {
						if (result.isEmpty()) {
							result = new ArrayList<TrackerStatusOptionDto>(statusOptions.size() / 2);
						}
						result.add(status);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the statuses whose flags pass flag.check.
	 */
	public List<TrackerStatusOptionDto> getFlaggedStatusOptions(TrackerDto tracker, final TrackerItemDto.Flag flag) {
		return getStatusOptions(tracker, new Predicate() {
			public boolean evaluate(Object object) {
				return flag.check(((TrackerStatusOptionDto)object).getFlags());
			}
		});
	}

	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto tracker) {
		return trackerLayoutDao.getTrackerChoiceOptions(tracker);
	}

	public List<TrackerChoiceOptionDto> findTrackerChoiceOptionsByTrackerAndLabel(TrackerDto tracker, Integer labelId) {
		return trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), labelId);
	}

	/**
	 * Saves choice options that may belong to several trackers. The first option of a tracker
	 * triggers the admin check and a snapshot of that tracker's old choice options. After the
	 * single write, each tracker's items are adapted for its changed fields: options for fields 1
	 * and 2 of tracker A and field 1 of tracker B give A -> {1, 2} and B -> {1}.
	 */
	public void setTrackerChoiceOptions(UserDto user, Collection<? extends TrackerChoiceOptionDto> trackerChoiceOptions) throws AccessRightsException {
		if (trackerChoiceOptions != null && trackerChoiceOptions.size() > 0) {
			Map<TrackerDto, Set<Integer>> modifiedTrackerChoiceFields = new HashMap<TrackerDto, Set<Integer>>();
			Map<TrackerDto, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> oldTrackerChoiceOptionMap = new HashMap<TrackerDto, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>();
			for (TrackerChoiceOptionDto trackerChoiceOption : trackerChoiceOptions) {
				if (trackerChoiceOption != null && trackerChoiceOption.getTracker() != null && trackerChoiceOption.getLabelId() != null) {
					Set<Integer> fields = modifiedTrackerChoiceFields.get(trackerChoiceOption.getTracker());
					if (fields == null) {
						TrackerDto tracker = isUserAdministrator(user, trackerChoiceOption.getTracker());
						// The anonymous user ends the whole call before anything is written, even
						// for trackers that were checked earlier.
						if (tracker == null) {
							return;
						}
						modifiedTrackerChoiceFields.put(tracker, fields = new HashSet<Integer>());
						oldTrackerChoiceOptionMap.put(tracker, trackerLayoutDao.getTrackerChoiceOptions(tracker));
					}
					fields.add(trackerChoiceOption.getLabelId());
				}
			}
			trackerLayoutDao.setChoiceOptions(trackerChoiceOptions);
			for (Map.Entry<TrackerDto, Set<Integer>> entry : modifiedTrackerChoiceFields.entrySet()) {
				TrackerDto tracker = entry.getKey();
				Set<Integer> fields = entry.getValue();
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues = oldTrackerChoiceOptionMap.get(tracker);
				// update items according to the choice changes
				try {
					// Failures are logged per tracker, so the remaining trackers are still
					// processed.
					trackerItemManager.updateTrackerItemsAfterChoiceOptionChange(user, tracker, fields, oldValues);
				} catch (Throwable ex) {
					log.error("Updating items of " + tracker + " after choice option update failed", ex);
				}
			}
		}
	}

	/**
	 * Snapshots the old choices, replaces the options of this one field, and adapts the tracker's
	 * items for that field only.
	 */
	public void setTrackerFieldChoiceOptions(UserDto user, TrackerLayoutLabelDto field,
			Collection<? extends TrackerChoiceOptionDto> choiceOptions) throws AccessRightsException {
		TrackerDto tracker = isUserAdministrator(user, field.getTracker());
		if (tracker == null) {
			return;
		}
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		trackerLayoutDao.setTrackerFieldChoices(field, choiceOptions);
		// update items according to the choice changes
		try {
			trackerItemManager.updateTrackerItemsAfterChoiceOptionChange(user, tracker, Collections.singleton(field.getId()), oldValues);
		} catch (Throwable ex) {
			log.error("Updating items of " + tracker + " after choice option update failed", ex);
		}
	}

	/**
	 * Deletes all choice options of the tracker after the admin check; items are not adapted here.
	 */
	public void deleteChoiceOptionsByTracker(UserDto user, TrackerDto tracker) throws AccessRightsException {
		if (isUserAdministrator(user, tracker) == null) {
			return;
		}
		trackerLayoutDao.deleteChoiceOptionsByTracker(tracker.getId());
	}

	/**
	 * Check view restriction according to the permissions of the impersonated user, if
	 * any. Can never extend access rights beyond what the current user has on the trackers.
	 *
	 * @param user identifies the user who is granted permission to request the impersonated user's access rights
	 * @param subject identifies the impersonated user or null
	 * @param trackerIds identifies the trackers considered
	 * @return with the trackers where the user lacks issue_view_not_own, or null
	 */
	protected List<Integer> getViewRestrictions(UserDto user, UserDto subject, List<Integer> trackerIds) {
		List<Integer> restricted = null;
		// Nothing is restricted when there is no subject, when the subject is the user, or when no
		// trackers are given; the result is then null.
		if (user != null && subject != null && !IdentifiableDto.equals(user, subject) && trackerIds != null && !trackerIds.isEmpty()) {
			// allow only trackers visible to the subject
			Map<Integer, Set<String>> subjectPerms = EntityCache.getInstance(subject).getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);
			// Entries are removed through the caller's list, so trackerIds afterwards holds only
			// the trackers the subject can view.
			for (ListIterator<Integer> tid = trackerIds.listIterator(); tid.hasNext(); ) {
				Set<String> trackerPerms = subjectPerms.get(tid.next());
				if (trackerPerms == null || (!trackerPerms.contains("issue_view") && !trackerPerms.contains("issue_view_not_own"))) {
					tid.remove(); // drop any invisible to the subject
				}
			}
			if (!trackerIds.isEmpty()) {  // proceed with those worth checking
				restricted = new ArrayList<Integer>(trackerIds.size());
				Map<Integer, Set<String>> userPerms = EntityCache.getInstance(user).getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);
				// For example, with trackers [1, 2, 3], a subject who can see 1 and 2, and a user
				// holding issue_view_not_own only on 2, trackerIds becomes [1, 2] and the result
				// is [1].
				for (Integer trackerId : trackerIds) {
					Set<String> trackerPerms = userPerms.get(trackerId);
					if (trackerPerms == null || !trackerPerms.contains("issue_view_not_own")) {
						restricted.add(trackerId);  // restricted to own items without issue_view_not_own
					}
				}
			}
		}
		return restricted;
	}

	/**
	 * @see TrackerManager#getTrackerItemStatsByTracker(UserDto, ProjectDto, Collection, boolean, Boolean)
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(UserDto user, ProjectDto project, Collection<?> trackerIds, boolean groupByProject) {
		// Delegates with no category filter.
		return getTrackerItemStatsByTracker(user, project, trackerIds, groupByProject, null);
	}

	/**
	 * Return statistics for the given tracker IDs, respecting the user's permissions considering
	 * project, the given tracker IDs and the trackers visible for the user under that project.
	 *
	 * @param trackerIds identifies the given trackers
	 * @param cmdb true if specifically requesting cmdb categories
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(UserDto user, ProjectDto project, Collection<?> trackerIds, boolean groupByProject, Boolean cmdb) {
		validateUser(user);
		// A null id list selects all trackers of the project (all visible ones if the project is
		// null). An empty list loads none and leads to an empty result.
		List<Integer> trackerIdList = PersistenceUtils.grabIds(trackerIds);
		List<TrackerDto> trackers = null;
		if (trackerIdList == null) {
			if (cmdb == null) {
				trackers = findByProject(user, project);
			} else {
				trackers = findByProject(user, project, cmdb);
			}
		} else if (!trackerIdList.isEmpty()) {
			trackers = findById(user, trackerIdList);
			if (cmdb != null) {
				trackers = filterTrackersForCategory(trackers, cmdb);
			}
		}
		if (trackers != null) {
			// The ids are read again from the loaded trackers, so ids the user cannot see, or that
			// fail the category filter, drop out.
			trackerIdList = PersistenceUtils.grabIds(trackers);
		}
		return getTrackerItemStatsByTracker(user, trackerIdList, groupByProject);
	}

	/**
	 * Return statistics for the given tracker IDs, respecting the user's permissions.
	 * 
	 * @param trackerIds identifies the given trackers
	 * @param groupByProject true if producing the stats grouped by project, false for tracker grouping
	 * @return with the stats
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(UserDto user, List<Integer> trackerIds, boolean groupByProject) {
		// Trackers where the user lacks issue_view_not_own are passed as restricted alongside the
		// full id list. For example, ids [4, 5] with issue_view_not_own only on 5 give restricted
		// [4].
		List<TrackerStatsDto> result = Collections.emptyList();
		if (trackerIds != null && !trackerIds.isEmpty()) {
			List<Integer> restricted = new ArrayList<Integer>(trackerIds.size());
			Map<Integer, Set<String>> userPerms = EntityCache.getInstance(user).getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);
			for (Integer trackerId : trackerIds) {
				Set<String> trackerPerms = userPerms.get(trackerId);
				if (trackerPerms == null || !trackerPerms.contains("issue_view_not_own")) {
					restricted.add(trackerId);  // restricted to own items without issue_view_not_own
				}
			}
			result = trackerItemStatisticsDao.getItemsStats(user, trackerIds, restricted, groupByProject);
		}
		return result;
	}

	/**
	 * Completes a partial group. A group with an id but no type or object id is loaded by its id;
	 * one without an id but with a type and object id is looked up by them. A null group or a
	 * failed lookup gives GroupDto.ACCOUNT_GROUP.
	 */
	protected GroupDto resolveGroup(GroupDto group) {
		if (group != null) {
			if (group.getId() != null) {
				if (group.getTypeId() == null || group.getObjectId() == null) {
					group = groupDao.findById(group.getId());
				}
			} else if (group.getTypeId() != null && group.getObjectId() != null) {
				group = groupDao.findByTypeAndObjectId(group.getTypeId(), group.getObjectId()); 
			}
		}
		return group != null ? group : GroupDto.ACCOUNT_GROUP;
	}

	/**
	 * Returns the stored tracker when the user holds cmdb_admin (for categories) or tracker_admin
	 * on its project. A tracker with an id is reloaded for the user, and an id the user cannot see
	 * throws AccessRightsException; a tracker without an id is checked as given. The anonymous
	 * user gives null, which the callers treat as a silent no-op, and a missing project throws
	 * IllegalArgumentException.
	 */
	public TrackerDto isUserAdministrator(UserDto user, TrackerDto tracker) throws AccessRightsException {
		validateUser(user);
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("anonymous can never be project admin");
			return null;
		}
		if (tracker.getId() != null) {
			TrackerDto check = findById(user, tracker.getId());
			if (check == null) {
				String msg = "No permission on tracker (id: " + tracker.getId() + ")";
				AccessRightsException ex = new AccessRightsException(msg);
				log.warn("AccessRightsException", ex);
				throw ex;
			}
			tracker = check;
		}
		if (tracker.getProject() == null || tracker.getProject().getId() == null) {
			String msg = "Project must be provided";
			IllegalArgumentException ex = new IllegalArgumentException(msg);
			log.warn("IllegalArgumentException", ex);
			throw ex;
		}
		String permission = tracker.isCategory() ? "cmdb_admin" : "tracker_admin";
		if (!EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId()).contains(permission)) {
			String msg = "User " + user + " doesn't have permission " + permission +
					" on project " + tracker.getProject();
			throw new AccessRightsException(msg);
		}
		return tracker;
	}

	/**
	 * Collects the sorted target status ids of the tracker's transitions. A tracker without
	 * workflow or without transitions gives the immutable empty set.
	 */
	public Set<Integer> getTransitionTargetStates(TrackerDto tracker) {
		Set<Integer> targetStates = Collections.emptySet();
		if (tracker != null && tracker.isUsingWorkflow()) {
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
			if (transitions != null && !transitions.isEmpty()) {
				targetStates = new TreeSet<Integer>();
				for (WorkflowTransitionDto wt : transitions) {
					if (wt != null && wt.getToStatusId() != null) {
						targetStates.add(wt.getToStatusId());
					}
				}
			}
		}
		return targetStates;
	}

	/**
	 * Return the status choice options of the given tracker, preceded by an empty option.
	 * With workflow only the transition target states are returned, otherwise the visible ones.
	 *
	 * @param tracker the tracker to query
	 */
	protected List<TrackerStatusOptionDto> getStatusList(TrackerDto tracker) {
		// The list starts with a -- placeholder whatever the tracker.
		List<TrackerStatusOptionDto> statusList = new ArrayList<TrackerStatusOptionDto>();
		statusList.add(new TrackerStatusOptionDto(tracker, null, "--", Integer.valueOf(0), 0));
		if (tracker != null && (tracker.isUsingWorkflow() || tracker.isCategory())) { // hasStatus
			Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (statusMap != null && !statusMap.isEmpty()) {
				// With workflow, only transition targets are listed and visibility is ignored. A
				// category without workflow lists only visible statuses, and a plain tracker
				// without workflow gets just the placeholder.
				Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;
				for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
					if (entry.getKey() instanceof Integer && (usedStates == null || usedStates.contains(entry.getKey()))) {
						TrackerStatusOptionDto status = (TrackerStatusOptionDto) entry.getValue();
						if (usedStates != null || status.isVisible()) {
							statusList.add(status);
						}
					}
				}
			}
		}
		return statusList;
	}

	/**
	 * Return the list of status choices for the specified tracker. With workflow only the transition target states are returned.
	 * 
	 * @param trackerId identifies the tracker to query
	 */
	public List<TrackerStatusOptionDto> getStatusChoiceList(Integer trackerId) {
		List<TrackerStatusOptionDto> statusList = new ArrayList<TrackerStatusOptionDto>();
		// The tracker is loaded with a null user. Unlike getStatusList, there is no placeholder
		// and no visibility filter.
		TrackerDto tracker = findById(null, trackerId);
		if (tracker != null) {
			Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (statusMap != null && !statusMap.isEmpty()) {
				Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;
				for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
					if (entry.getKey() instanceof Integer && (usedStates == null || usedStates.contains(entry.getKey()))) {
						TrackerStatusOptionDto status = (TrackerStatusOptionDto) entry.getValue();
						statusList.add(status);
					}
				}
			}
		}
		return statusList;
	}

	/**
	 * Check if the user has the given permission right in the given tracker.
	 */
	public void checkPermission(UserDto user, TrackerDto tracker, String permissionName) throws AccessRightsException {
		// Builds the default message from the user, permission and tracker; it is used for both
		// the log entry and the exception.
		String errmsg = "User '" + user + "' doesn't have permission '" + permissionName + "' for " + tracker;
		checkPermission(user, tracker, permissionName, errmsg);
	}

	/**
	 * Check if the user has the given permission right in the given tracker.
	 */
	public void checkPermission(UserDto user, TrackerDto tracker, String permissionName, String errmsg) throws AccessRightsException {
		if (!hasPermission(user, tracker, permissionName)) {
			log.warn(errmsg);
			throw new AccessRightsException(errmsg);
		}
	}

	/**
	 * Check if the user has the given permission right in the given tracker's ACL
	 *
	 * @return true if the user has the required permission
	 */
	public boolean hasPermission(UserDto user, TrackerDto tracker, String permissionName) {
		// The stub group carries the tracker id and the type value 3 that this class also passes
		// to Acl.findGroup for tracker groups. A null user, tracker or id gives false.
		if (user != null && tracker != null && tracker.getId() != null) {
			GroupDto trackerGroup = new GroupDto(null, 3, tracker.getId());
			return Acl.hasUserPermission(user, permissionName, trackerGroup);
		}
		return false;
	}

	/**
	 * Returns the names of those of the given permissions that the user holds on the tracker's
	 * group. Incomplete input gives an empty set.
	 */
	public Set<String> getPermissions(UserDto user, TrackerDto tracker, Collection<PermissionDto> permissions) {
		Set<String> result = Collections.emptySet();
		if (user != null && tracker != null && tracker.getId() != null) {
			GroupDto trackerGroup = new GroupDto(null, 3, tracker.getId());
			result = Acl.getUserGroupPermissionNames(user, trackerGroup, permissions);
		}
		return result;
	}

	/**
	 * Returns all types that TrackerTypeDto.isA accepts for the category flag.
	 */
	public List<TrackerTypeDto> findTrackerTypes(boolean category) {
		List<TrackerTypeDto> allTypes = trackerDao.findAllTypes();
		List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>(allTypes.size());  // very approximate
		for (TrackerTypeDto type : allTypes) {
			if (TrackerTypeDto.isA(type, category)) {
				result.add(type);
			}
		}
		return result;
	}

	// Dependency setters

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	/**
	 * Setting this dao also sets linkedTrackerPermissions, so it must be set before any template
	 * change or permission copy.
	 */
	public void setGroupRolePermissionDao(GroupRolePermissionDao dao) {
		this.groupRolePermissionDao = dao;
		this.linkedTrackerPermissions = dao instanceof GroupHierarchyRolePermissionDaoImpl;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTrackerItemStatisticsDao(TrackerItemStatisticsDao trackerItemStatisticsDao) {
		this.trackerItemStatisticsDao = trackerItemStatisticsDao;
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

}
