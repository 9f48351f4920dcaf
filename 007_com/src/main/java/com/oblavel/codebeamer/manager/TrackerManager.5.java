package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Business logic around class TrackerDto
 *
 */
public class TrackerManager extends AbstractEntityManagerImpl implements EntityPermissionManager<TrackerDto>, FilterHandler<TrackerDto>,
                                                                ArtifactManager.Extension<TrackerDto> {

	private static final Logger log = Logger.getLogger(TrackerManager.class);

	private UserDao userDao;

	private TrackerDaoImpl trackerDao;

	private TrackerLayoutDaoImpl trackerLayoutDao;

	private WorkflowTransitionDao workflowTransitionDao;

	private TrackerItemEscalationDao trackerItemEscalationDao;

	private TrackerFieldDao trackerFieldDao;

	private TrackerViewDao trackerViewDao;

	private ProjectManager projectManager;

	private ArtifactManager artifactManager;

	private TrackerItemManager trackerItemManager;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	/**
	 * Adapts a tracker that has just moved out of project from. Its notification settings and item
	 * references are pruned to the roles and members of its current project, and its reference
	 * filters are remapped.
	 */
	protected void move(TransactionStatus tx, TrackerDto tracker, ProjectDto from) {
		List<RoleDto> roles = projectManager.getDefinedRoles(tracker.getProject().getId());
		List<UserDto> members = userDao.findByProjectId(null, tracker.getProject().getId(), true);

		//
		// remove forbidden tracker notification settings
		//
		List<TrackerNotificationDto> notifications = findListById("findAllTrackerNotifications", tracker.getId());

		// Notifications whose role is not defined in the tracker's current project, or whose user
		// is not a member of it, are dropped. The rest are written back. An entry with neither a
		// role nor a user is kept.
		if (notifications != null && notifications.size() > 0) {
			for (Iterator<TrackerNotificationDto> it = notifications.iterator(); it.hasNext();) {
				TrackerNotificationDto notification = (TrackerNotificationDto) it.next();

				if (notification.getRole() != null) {
					if (!roles.contains(notification.getRole())) {
						it.remove();
					}
				} else if (notification.getUser() != null) {
					if (!members.contains(notification.getUser())) {
						it.remove();
					}
				}
			}

			// Every existing notification row is deleted first, and then only the surviving
			// entries are re-inserted in batches of 100. Both steps run inside the transaction tx.
			delete("deleteAllTrackerNotifications", tracker.getId());
			batch(tx, 1, 100, "createTrackerNotification", notifications);
		}

		//
		// fix reference filters
		//
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("tracker", tracker);
		params.put("oldProject", from);

		// The params map is reused here and holds the tracker and the old project. The later
		// delete statements read the extra role and member clauses that are added to the same map
		// afterwards.
		update("remapTrackerFieldReferenceFilters", params);

		//
		// delete invalid tracker item references
		//
		params.put("rolesClause", getInClause("to_id", PersistenceUtils.grabIdSet(roles)));
		params.put("membersClause", getInClause("to_id", PersistenceUtils.grabIdSet(members)));
		// The permission delete is logged before the rows are removed, and only when the audit
		// configuration enables that event type.
		if(Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG)) {
			auditTrailSupport.logPermissionDelete(EntityCache.getInstance().getSessionUser(), Collections.singletonList(tracker.getId()), null);
		}
		delete("deleteInvalidTrackerItemsMemberRefs", params);
		delete("deleteInvalidTrackerItemsStaff", params);
	}

	/**
	 * Copies the selected kinds of configuration from source to target. Nothing happens if either
	 * tracker is null or if both are equal.
	 */
	protected void copy(UserDto user, TrackerDto source, TrackerDto target, boolean permissions, boolean transitions,
	                    boolean layout, boolean notifications, boolean views) {
		if (source == null || target == null || source.equals(target)) {
			return;
		}

		if (permissions) {
			List<AccessPermissionDto> permissionDto = artifactManager.getAccessPermissions(source.getId());
			artifactManager.getArtifactDao().setAccessPermissions(target.getId(), null, permissionDto);
		}


		if (notifications) {
			List<RoleDto> roles = projectManager.getDefinedRoles(target.getProject().getId());
			List<UserDto> members = userDao.findByProjectId(null, target.getProject().getId(), true);

			//
			// copy tracker notification settings
			//
			Collection<TrackerNotificationDto> settings = trackerDao.getTrackerNotificationConfig(source.getId(), null);
			// Each kept setting is a new copy that points at a blank item bound to target, so the
			// source settings are never changed. Settings with neither a role nor a user are not
			// copied.
			List<TrackerNotificationDto> cleanSettings = new ArrayList<TrackerNotificationDto>(settings.size());

			for (TrackerNotificationDto setting : settings) {
				if (setting.getRole() != null) {
					// skip invalid references
					if (!roles.contains(setting.getRole())) {
						continue;
					}

					// create a copy
					setting = new TrackerNotificationDto(setting);
					setting.setTrackerItem(new TrackerItemDto());
					setting.getTrackerItem().setTracker(target);
					setting.setRole(setting.getRole());
					cleanSettings.add(setting);
				} else if (setting.getUser() != null) {
					// skip invalid references
					if (!members.contains(setting.getUser())) {
						continue;
					}

					// create a copy
					setting = new TrackerNotificationDto(setting);
					setting.setTrackerItem(new TrackerItemDto());
					setting.getTrackerItem().setTracker(target);
					cleanSettings.add(setting);
				}
			}

			trackerDao.setTrackerNotificationConfig(target.getId(), null, cleanSettings);
		}

		if (layout) {
			// The argument order here is target first, then source.
			trackerLayoutDao.copyLayoutData(user, target, source, null, null, null);
		}

		if (transitions) {
			workflowTransitionDao.copyTransitions(user, source, target);
		}

		if( views ) {
			List<TrackerViewDto> viewDtos = trackerViewDao.getTrackerViews(null, source);
			trackerViewDao.setTrackerViews(user, target, viewDtos);
		}
	}

	/**
	 * Remaps reference filters and cross-tracker workflow that point at from so that they point at
	 * tracker. Trackers in the old project are matched to trackers of the same path in the new
	 * project.
	 */
	protected void redirectReferenceFilters(TransactionStatus transaction, UserDto currentUser, TrackerDto tracker, TrackerDto from, boolean update)
	 throws AccessRightsException {

		// References are remapped per entity type. Tracker ids always carry at least the direct
		// from-to mapping, and project ids are added only when the projects differ.
		Map<Integer, Map<Integer, Integer>> oldNewIdsPerType = new HashMap<Integer, Map<Integer, Integer>>(4);

		Map<Integer, Integer> oldNewIds = new HashMap<Integer, Integer>();
		oldNewIds.put(from.getId(), tracker.getId());

		// make tracker direct replacements by default
		oldNewIdsPerType.put(EntityCache.TRACKER_TYPE, oldNewIds);

		// try to resolve tracker matching by path
		if (!IdentifiableDto.equals(tracker.getProject(), from.getProject())) {
			// The project mapping is only added when the two trackers sit in different projects,
			// so project-level references can be remapped as well.
			oldNewIdsPerType.put(EntityCache.PROJECT_TYPE, Collections.singletonMap(from.getProject().getId(), tracker.getProject().getId()));

			List<TrackerDto> oldProjectTrackers = trackerDao.findByProjectId(from.getProject().getId());

			if (oldProjectTrackers != null && oldProjectTrackers.size() > 0) {
				Map<String, TrackerDto> fromMap = new HashMap<String, TrackerDto>(oldProjectTrackers.size());

				// Trackers in the old project are indexed by path. If two of them share a path,
				// the later one in the list replaces the earlier one in fromMap.
				for (TrackerDto trc : oldProjectTrackers) {
					fromMap.put(artifactManager.getPath(trc), trc);
				}

				List<TrackerDto> targetTrackers = trackerDao.findByProjectId(tracker.getProject().getId());

				if (targetTrackers != null && targetTrackers.size() > 0) {
					for (TrackerDto trc : targetTrackers) {
						TrackerDto oldVersion = fromMap.get(artifactManager.getPath(trc));

						// prevent override of direct tracker replacement as that should be preferred
						if (oldVersion != null && !oldNewIds.containsKey(oldVersion.getId())) {
							oldNewIds.put(oldVersion.getId(), trc.getId());
						}
					}
				}
			}
		}

		// redirect the reference filters of the source layout fields
		TrackerLayoutDto layout = getBasicLayout(from.getId());
		this.redirectReferenceFilters(transaction, currentUser, tracker, layout.getFlatFieldList(),
		        (!update ? layout : null), ReferenceReplacements.byIds(oldNewIdsPerType));
	}

	protected void redirectReferenceFilters(TransactionStatus transaction, UserDto currentUser, TrackerDto tracker, Collection<TrackerLayoutLabelDto> fields,
	                                        TrackerLayoutDto from, ReferenceReplacements oldNewIds) throws AccessRightsException {
		trackerFieldDao.redirectReferenceFilters(transaction, currentUser, tracker, fields, from, oldNewIds);
		workflowTransitionDao.redirectCrossTrackerWorkflow(transaction, currentUser, tracker, oldNewIds);
	}

	/**
	 * Does the same as the three-argument overload, but can wrap the work in a new transaction
	 * when doInTransaction is true.
	 */
	public void updateTrackerLayout(final UserDto user, final TrackerLayoutDto layout, boolean doInTransaction,
			final UserDto systemUser)
					throws AccessRightsException {
		if (doInTransaction) {
			doInTransaction(true, 0, new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus tx) throws Exception {
					updateTrackerLayout(user, layout, systemUser);
					return null;
				}
			});
		} else {
			updateTrackerLayout(user, layout, systemUser);
		}
	}

	public void updateTrackerLayout(UserDto user, TrackerLayoutDto layout) throws AccessRightsException {
		this.updateTrackerLayout(user, layout, null);
	}

	public void updateTrackerLayout(UserDto user, TrackerLayoutDto layout, UserDto systemUser)
			throws AccessRightsException {
		// Nothing is saved when the layout has no tracker or the tracker has no id. The same is
		// true when the user is not an administrator of that tracker.
		if (layout == null || layout.getTracker() == null || layout.getTracker().getId() == null) {
			return;
		}

		TrackerDto tracker = isUserAdministrator(user, layout.getTracker());
		if (tracker == null) {
			return;
		}

		updateTrackerLayoutWithoutPermissionCheck(user, layout, tracker, systemUser);
	}

	/**
	 * Update tracker layout like {@link TrackerManager#updateTrackerLayout(UserDto, TrackerLayoutDto)}
	 * but do not check permission
	 */
	public void updateTrackerLayoutWithoutPermissionCheck(UserDto user, TrackerLayoutDto layout, TrackerDto tracker, UserDto systemUser) {
		if (layout == null || tracker == null || tracker.getId() == null) {
			return;
		}
		// The old layout is read before the update, because it is needed afterwards to bring
		// existing items in line with the change.
		TrackerLayoutDto oldLayout = getBasicLayout(tracker.getId());

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			verifyTrackerLayoutDto(field);

			List<TrackerLayoutLabelDto> columns = field.getTableColumns();

			if (columns != null && columns.size() > 0) {
				for (TrackerLayoutLabelDto col : columns) {
					verifyTrackerLayoutDto(col);
				}
			}
		}

		// When a system user is given, it is recorded as the updater in place of the acting user.
		// The same timestamp is used for the layout and the item updates.
		UserDto userForUpdate = (systemUser == null) ? user : systemUser;
		Date now = new Date();
		trackerLayoutDao.update(userForUpdate, now, layout);

		if(layout.getFields() != null && !layout.getFields().isEmpty()) {
			boolean containsPermissions = false;
			for (TrackerLayoutLabelDto fld : layout.getFields()) {
				// Permissions are written only if at least one persisted field carries its own
				// permissions, rather than sharing the access of another field.
				if( fld != null && fld.getId() != null && fld.getAccessPermissions() != null
						&& fld.getSameAccessAsField() == null ) {
					containsPermissions = true;
					break;
				}
			}

			if(containsPermissions) {
				trackerLayoutDao.setPermissions(userForUpdate, tracker, layout, layout.getFields());
			}
		}

		// A failure while updating the items is only logged. The layout change still counts as
		// done.
		try {
			trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(userForUpdate, now, tracker, oldLayout, null);
		} catch (Throwable ex) {
			log.error("Updating items of " + tracker + " after layout update failed", ex);
		}
	}

	/**
	 * Verify tracker label to prevent layout dto corruption.
	 *
	 * @param field
	 */
	private void verifyTrackerLayoutDto(TrackerLayoutLabelDto field) {
		// Read-only labels are left exactly as they are, so none of the defaults or clamps below
		// apply to them.
		if (field instanceof ReadOnlyLayoutLabelDto) {
			return;
		}

		// A blank label (null, empty or whitespace) is replaced by the property name, so the
		// stored field always ends up with some label text.
		if (StringUtils.isBlank(field.getLabel())) {
			field.setLabel(field.getProperty());
		}

		// Column counts above 255 are clamped to 256, but only when the field has no dependsOn
		// value, so dependent fields keep their larger widths. For example, 300 becomes 256, while
		// 255 and null pass through unchanged.
		if (field.getCols() != null && field.getCols() > 255 && field.getDependsOn() == null) {
			field.setCols(256);
		}

		// Row counts above 255 are clamped to 256 for every field, whether or not it has a
		// dependsOn value.
		if (field.getRows() != null && field.getRows() > 255) {
			field.setRows(256);
		}

		// A negative colspan falls back to 1. Zero is kept as given, since only values below zero
		// are replaced.
		if (field.getColspan() != null && field.getColspan() < 0) {
			field.setColspan(1);
		}

		// A few field ids are forced to fixed listable values here, which overrides whatever the
		// incoming layout requested for them.
		if (field.getId() != null) {
			switch (field.getId()) {
				// these system fields are always listable
				case 3:
				case 72:
				case 73: {
					field.setListable(Boolean.TRUE);
					break;
				}
				case 79:
				case 80:
				case 84: {
					// these system fields can't be display in list
					field.setListable(Boolean.FALSE);
					break;
				}
			}
		}
	}

	public void setTrackerEscalationRules(UserDto user, TrackerDto tracker,
			Collection<? extends TrackerItemEscalationRuleDto> rules) throws AccessRightsException {
		if (tracker == null || tracker.getId() == null) {
			return;
		}

		// Nothing happens when the user is not an administrator of the tracker. A license that is
		// present but lacks escalation causes a rejection.
		tracker = isUserAdministrator(user, tracker);
		if (tracker == null) {
			return;
		}
		
		if (licenseCode != null && !licenseCode.isEnabled("escalation")) {
			throw new AccessRightsException(licenseCode.getType() + " does not allow to customize tracker escalation rules!");
		}

		// The old rules are captured before they are replaced, so that item schedules can be
		// recalculated against them. A failure in that recalculation is only logged.
		Map<String, List<TrackerItemEscalationRuleDto>> oldRules = trackerItemEscalationDao.getEscalationRules(user,
				tracker);
		trackerItemEscalationDao.setEscalationRules(user, tracker, rules);

		try {
			trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
		} catch (Throwable ex) {
			log.error("Updating item escalation schedules of " + tracker + " after rule update failed", ex);
		}
	}

	public List<TrackerDto> findAll(UserDto user) {
		return findByUser(user, false);
	}
	
	public TrackerDto findById(UserDto user, Integer trackerId) {
		return trackerDao.findById(user, trackerId);
	}
	
	/**
	 * Read trackers by id[s].
	 */
	public List<TrackerDto> findById(UserDto user, Collection<?> trackerIds) {
		return  trackerDao.findById(user, trackerIds);
	}

	public TrackerDto findByTrackerItem(UserDto user, Integer trackerItemId) {
		return  trackerDao.findByItemId(user, trackerItemId);
	}

	public List<TrackerDto> findByProject(UserDto user, ProjectDto project) {
		return findByProject(user, project, false);
	}

	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, boolean showBranches) {
		return findByProject(user, project, null, null, null, showBranches);
	}

	/**
	 * @param cmdb Find categories if true, trackers if false, all if null
	 */
	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, Boolean cmdb) {
		return findByProject(user, project, cmdb, false);
	}

	/**
	 * @param cmdb Find categories if true, trackers if false, all if null
	 */
	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, Boolean cmdb, boolean showBranches) {
		// Here null means both kinds, true means categories only and false means trackers only.
		final Set<TrackerTypeDto.Kind> type = (cmdb == null)
		? EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category)
		        : (cmdb.booleanValue())
		? EnumSet.of(TrackerTypeDto.Kind.Category) : EnumSet.of(TrackerTypeDto.Kind.Tracker);

		return findByProject(user, project, type, null, null, showBranches);
	}

	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, Collection<?> cmdb, Boolean visible, Boolean template) {
		return findByProject(user, project, cmdb, visible, template, false);
	}

	public List<TrackerDto> findByProject(UserDto user, ProjectDto project, Collection<?> cmdb, Boolean visible, Boolean template, boolean showBranches) {
		List<TrackerDto> results = null;

		// When no project is given, the lookup covers every project the user can access. A user
		// without an id gets an empty list.
		if (project == null) {
			if (user != null && user.getId() != null) {
				Set<Integer> ids = findTrackerIdsByUserAndProject(user, null, cmdb, visible, template, showBranches);
				results = findById(user, ids);
			} else {
				results = Collections.emptyList();
			}
		} else {
			// The template argument is passed to the DAO as cmdb != null, not as template.
			results = trackerDao.findByProjects(user, Collections.singletonList(project), cmdb, visible, cmdb != null, showBranches);
		}

		return onlyNotPullRequestTrackers(results);
	}

	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects) {
		if (projects == null) {
			return findByProject(user, null);
		} else {
			return onlyNotPullRequestTrackers(trackerDao.findByProjects(user, projects, null));
		}
	}
	
	/**
	 * @param cmdb Find categories if true, trackers if false, all if null
	 */
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean cmdb) {
		return findByProjects(user, projects, cmdb, false);
	}

	/**
	 * @param cmdb Find categories if true, trackers if false, all if null
	 */
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean cmdb, boolean showBranches) {
		if (projects == null) {
			return findByProject(user, null, cmdb, showBranches);
		} else {
			return onlyNotPullRequestTrackers(trackerDao.findByProjects(user, projects, cmdb, null, false, showBranches));
		}
	}

	public List<TrackerDto> findByProjectAndTypes(UserDto user,Integer projectId, Collection<?> issueTypeIds) {
		return trackerDao.findByProjectAndTypes(user, projectId, issueTypeIds);
	}

	public List<TrackerDto> findByProjectsAndTypes(UserDto user,Collection<?> projectIds, Collection<?> issueTypeIds) {
		return trackerDao.findByProjectsAndTypes(user, projectIds, issueTypeIds);
	}
	
	public Map<Integer, List<TrackerDto>> findByProjectGroupedByType(UserDto user, ProjectDto project, Boolean cmdb) {
		// MultiValueMap collects every tracker that shares an issue type id into a list under that
		// one key.
		MultiValueMap map = new MultiValueMap();
		List<TrackerDto> trackers = findByProject(user, project, cmdb);
		for (TrackerDto trackerDto : trackers) {
			map.put(trackerDto.getIssueTypeId(), trackerDto);
		}
		return map;
	}


	/**
	 * Drops null entries and pull-request trackers from the list. A null list is returned as null.
	 */
	protected List<TrackerDto> onlyNotPullRequestTrackers(List<TrackerDto> trackers) {
		if (trackers != null) {
			List<TrackerDto> trc = new ArrayList<TrackerDto>(trackers.size());
			for (TrackerDto trackerDto : trackers) {
				if (trackerDto != null && !trackerDto.isPullRequest()) {
					trc.add(trackerDto);
				}
			}
			trackers = trc;
		}
		return trackers;
	}

	public List<TrackerDto> filterTrackersForCategory(List<TrackerDto> trackers, boolean cmdb) {
		return trackers = TrackerDto.select(trackers, EnumSet.of(cmdb ? TrackerTypeDto.Kind.Category : TrackerTypeDto.Kind.Tracker));
	}

	/**
	 * @param user
	 * @param onlySubscribed find only subscribed trackers if true, all available trackers otherwise
	 * @return a list of trackers
	 */
	public List<TrackerDto> findByUser(UserDto user, boolean onlySubscribed) {
		List<TrackerDto> result = null;

		//1. get trackers (based on project role)
		Set<Integer> trackersByProject = findTrackerIdsByUserAndProject(user, null, null, null, null);
		if (onlySubscribed) {
			//2. filter to those trackers where user has role and subscribed to
			result = trackerDao.findSubscribedTrackersByIds(user, trackersByProject);
		} else {
			result = onlyNotPullRequestTrackers(trackerDao.findById(user, trackersByProject));
		}
		return result;
	}

	/**
	 * @param user
	 * @param forUserId
	 * @param onlySubscribed find only subscribed trackers if true, all available trackers otherwise
	 * @return a list of trackers
	 */
	public List<TrackerDto> findByUser(UserDto user, Integer forUserId, boolean onlySubscribed) {
		UserDto aboutUser = null;
		if (forUserId == null) {
			aboutUser = user;
		} else {
			// only the user id is relevant, so a dummy user object is enough
			aboutUser = new UserDto();
			aboutUser.setId(forUserId);
		}

		List<TrackerDto> result = null; //list of accessible trackers
		if (onlySubscribed) {
			//1. get working set
			List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);
			//2. filter trackers based on working set (with role, etc.)
			result = trackerDao.findSubscribedTrackersByUserId(user, aboutUser.getId(), projectIds);
		} else {
			Set<Integer> trackersByProject = findTrackerIdsByUserAndProject(aboutUser, null, EnumSet.of(TrackerTypeDto.Kind.Tracker), null, null);
			result = trackerDao.findById(user, trackersByProject);
			result = onlyNotPullRequestTrackers(result);
		}

		return result;
	}

	public Set<Integer> findTrackerIdsByUserAndProject(UserDto user, ProjectDto projectDto, final Collection<?> types,
	                                                   Boolean visible, Boolean template) {
		return findTrackerIdsByUserAndProject(user, projectDto, types, visible, template, false);
	}

	public Set<Integer> findTrackerIdsByUserAndProject(UserDto user, ProjectDto projectDto, final Collection<?> types,
	                                                   Boolean visible, Boolean template, boolean showBranches) {
		validateUser(user);

		Integer projectId = null;
		if (projectDto != null) {
			projectId = projectDto.getId();
		}

		// A tracker counts as visible if the user holds either of the two issue-view permission
		// bits.
		return trackerDao.findTrackerIdsWhereUserHasAccess(user, projectId, types, visible, template,
		                   TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit(), showBranches);
	}

	public Set<Integer> findTrackerIdsWhereUserHasAccess(UserDto user, Integer projectId, Collection<?> types,
	                                                     Boolean visible, Boolean template, int access) {
		return trackerDao.findTrackerIdsWhereUserHasAccess(user, projectId, types, visible, template, access);
	}

	public Set<Integer> findTrackerIdsWhereUserHasFieldAccess(UserDto user, Integer projectId, Integer labelId,
	                                                          Integer statusId, Boolean visible, Boolean editable) {
		return trackerLayoutDao.findTrackerIdsWhereUserHasFieldPermission(user, projectId, labelId, statusId, visible, editable);
	}

	public List<TrackerDto> findTrackersWhereUserHasAccess(UserDto user, Integer projectId, Collection<?> types,
	                                                       Boolean visible, Boolean template, int access) {
		Set<Integer> trackerIds = findTrackerIdsWhereUserHasAccess(user, projectId, types, visible, template, access);
		return onlyNotPullRequestTrackers(trackerDao.findById(user, trackerIds));
	}

	public List<TrackerDto> findTrackersWhereUserCanAddItems(UserDto user, Integer projectId, Collection<?> types,
	                                                         Boolean visible) {
		return findTrackersWhereUserHasAccess(user, projectId, types, visible, null, TrackerPermission.issue_add.bit());
	}

}
