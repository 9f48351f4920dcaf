package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class TrackerManager extends AbstractEntityManagerImpl implements
		EntityPermissionManager<TrackerDto>, FilterHandler<TrackerDto>,
		ArtifactManager.Extension<TrackerDto> {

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
	 * A flag in request to specify whether the processing of reference field type
	 * (i.e. mapping filter) should be executed. Processing is skipped if set to <code>false</code>.
	 */
	public static final String REFERENCE_FIELD_PROJECTION = "referenceFieldProjection";

	public static enum SpecialTrackerFilter {
		Children, Invisible, Worklog, Testruns, Repositories, Branch
	}

	public static final Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>> Created =
		new Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>>(TrackerListener.class) {

			@Override
			public void notify(TrackerListener listener, BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
				listener.trackerCreated(event);
			}
		};
	public static final Event<TrackerListener, BaseEvent<TrackerDto, TrackerDto, Void>> Updated =
		new Event<TrackerListener, BaseEvent<TrackerDto, TrackerDto, Void>>(TrackerListener.class) {

			@Override
			public void notify(TrackerListener listener, BaseEvent<TrackerDto, TrackerDto, Void> event) throws VetoException {
				listener.trackerUpdated(event);
			}
		};
	public static final Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>> Deleted =
		new Event<TrackerListener, BaseEvent<TrackerDto, Void, Void>>(TrackerListener.class) {

			@Override
			public void notify(TrackerListener listener, BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
				listener.trackerDeleted(event);
			}
		};

	private static final Logger log = Logger.getLogger(TrackerManager.class);

	private static TrackerManager instance = new TrackerManager();

	private UserDao userDao;
	private TrackerDaoImpl trackerDao;
	private TrackerLayoutDaoImpl trackerLayoutDao;
	private WorkflowTransitionDao workflowTransitionDao;
	private TrackerItemStatisticsDao trackerItemStatisticsDao;
	private TrackerItemEscalationDao trackerItemEscalationDao;
	private TrackerFieldDao trackerFieldDao;
	private TrackerViewDao trackerViewDao;
	private EntityLabelDao entityLabelDao;
	private AssociationDao associationDao;

	private ProjectManager projectManager;
	private ArtifactManager artifactManager;
	private TrackerItemManager trackerItemManager;
	private ScheduledJobManager scheduledJobManager;

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	/**
	 * Hidden constructor
	 */
	protected TrackerManager() {
		super();
	}

	/**
	 * Get TrackerManager instance
	 *
	 * @return current instance
	 */
	public static TrackerManager getInstance() {
		return instance;
	}

	@Override
	protected void initDao() throws Exception {
		super.initDao();
		if (artifactManager != null) {
			artifactManager.registerExtension(this);
		}
	}

	@Override
	@Deprecated
	public ArtifactDao.Extension<TrackerDto> getDaoExtension() {
		return trackerDao;
	}

	/**
	 * @param tracker
	 * @return the module name of the tracker.
	 */
	public String getModule(TrackerDto tracker) {
		String module = "trackers";

		if (tracker != null) {
			// A tracker of type 36 belongs to the "branching" module whatever the other checks
			// would give.
			if (tracker.isA(new int[]{36}))
				return "branching";

			module = TrackerTypeDto.isRepositoryType(tracker.getType()) ? "scm" : (
					TrackerTypeDto.isCategoryType(tracker.getType()) ? "CMDB" : "trackers");
		}

		return module;
	}

	/**
	 * Returns whether the user can create a tracker in the specified project
	 *
	 * @param user the actual user
	 * @return true if create is allowed
	 */
	public boolean canCreateNewTracker(final UserDto user, ProjectDto project, boolean cmdb) {
		if (project == null || project.getId() == null ||
				Boolean.TRUE.equals(project.isDisabled()) ||
				project.isClosed() || project.isDeleted()) {
			return false;
		}

		// A null user skips the permission check; the license check still applies.
		if (user == null || EntityCache.getInstance(user).hasPermission(project, cmdb ? ProjectPermission.cmdb_admin : ProjectPermission.tracker_admin)) {
			// A missing licenseCode allows creation; otherwise the module must be enabled and a
			// product license other than the two listed must exist.
			if (licenseCode == null || (licenseCode.isEnabled(cmdb ? "CMDB" : "trackers") &&
					licenseCode.hasProductLicenseOtherThan("RH", "SD"))) {
				return true;
			}
		}

		return false;
	}

	@Override
	@Deprecated
	public void checkPermission(UserDto user, TrackerDto tracker, int operation) throws AccessRightsException {

		switch (operation) {
		case 1:
			if (!canCreateNewTracker(user, tracker.getProject(), tracker.isCategory())) {
				throw new AccessRightsException("User " + user + " has not permission to create " + tracker.getTrackerTypeName() + " in project " + tracker.getProject());
			}
			break;
		case 2:
		case 3:
			// The result of isUserAdministrator is not used here, so only an exception it throws
			// can stop operations 2 and 3.
			isUserAdministrator(user, tracker);
			break;
		default:
			break;
		}
	}

	@Override
	@Deprecated
	public boolean overwrite(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerDto existing) throws ArtifactNameConflictException {
		String type = getText(request, existing.isCategory() ? "cmdb.category.label" : "tracker.label", "Tracker");
		String name = getText(request, "tracker." + existing.getName() + ".label", existing.getName());

		String location = existing.isCategory() ? "CMDB" : "Issues";
		// The parent path is preferred as the location; without a parent, the localized "CMDB" or
		// "Issues" label is used.
		ArtifactDto parent = EntityCache.getInstance(user).getArtifact(existing.getParent());
		if (parent != null) {
			location = artifactManager.getPath(parent);
		} else {
			location = getText(request, location, location);
		}

		String message;
		if (existing.isDeleted()) {
			message = getText(request, "tracker.name.removed", "{0} {1}/{2} was deleted and is in trash", type, location, name);
		} else {
			message = getText(request, "document.name.conflict", "A {0} with the name \"{1}\" already exists in {2}", type, name, location);
		}
		// This method always throws, so it never returns normally.
		throw new ArtifactNameConflictException(message);
	}

	/**
	 * See {@link #createOrUpdate(HttpServletRequest, TransactionStatus,
	 * UserDto, boolean, Collection, Predicate, Predicate,
	 * com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl.DeferredIdSetter, Map)
	 * createOrUpdate}.
	 *
	 * @param request
	 * @param transaction
	 * @param user
	 * @param resetOwner
	 * @param trackerConfigs
	 * @param deferredItemIdSetter
	 * @param refMap
	 * @return references from old ids to the new tracker objects.
	 * @throws Exception
	 */
	protected Map<ReferenceDto<TrackerDto>, TrackerDto> create(HttpServletRequest request,
			final TransactionStatus transaction, final UserDto user, boolean resetOwner,
			final Collection<? extends TrackerConfigurationDto> trackerConfigs,
			final TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter,
			final Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap) throws Exception {
		return createOrUpdate(request, transaction, user, resetOwner, trackerConfigs,
				Predicates.alwaysTrue(), Predicates.alwaysTrue(), deferredItemIdSetter, refMap);
	}

	/**
	 * Inserts or updates trackers, their items and tracker history in a batch operation (not authorized).
	 * Delete is not supported by this method. Tracker items are created preliminarily.
	 *
	 * @param request
	 * @param transaction
	 * @param user
	 * @param resetOwner
	 * @param trackerConfigs
	 * @param newObject
	 * @param newItem
	 * @param deferredItemIdSetter
	 * @param refMap
	 * @return references from old ids to the new tracker objects.
	 * @throws Exception
	 */
	protected Map<ReferenceDto<TrackerDto>, TrackerDto> createOrUpdate(HttpServletRequest request,
			final TransactionStatus transaction, final UserDto user, boolean resetOwner,
			final Collection<? extends TrackerConfigurationDto> trackerConfigs,
			final Predicate<ArtifactDto> newObject,
			final Predicate<TrackerItemDto> newItem,
			final TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter,
			final Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap) throws Exception {
		// The empty map returned here is immutable; it is only replaced by a mutable map once at
		// least one configuration is present, so callers must not write into the result of an
		// empty call.
		Map<ReferenceDto<TrackerDto>, TrackerDto> result = Collections.emptyMap();

		if (trackerConfigs == null || trackerConfigs.size() <= 0) {
			/* No tracker configurations given, Nothing to do. */
			return result;
		}

		final Date now = new Date();
		final Integer trackerScope = null;
		final List<TrackerDto> trackers = new LinkedList<>();
		final Map<Integer, Map<Integer, List<AccessPermissionDto>>> trackerPermissions = new HashMap<>(trackerConfigs.size());
		Map<ReferenceDto<?>, ReferableDto> trackerItemRefs = refMap.get(EntityCache.TRACKER_ITEM_TYPE);
		Map<ReferenceDto<?>, ReferableDto> artifactRefs = refMap.get(EntityCache.ARTIFACT_TYPE);
		// An absent or empty artifact reference map is replaced by a fresh one registered in
		// refMap, so trackers keyed by their old ids become resolvable as artifact references for
		// the replacements built below.
		if (artifactRefs == null || artifactRefs.isEmpty()) {
			refMap.put(EntityCache.ARTIFACT_TYPE, artifactRefs = new HashMap<>(trackerConfigs.size()));
		}

		result = new HashMap<>(trackerConfigs.size());
		// The result map is registered in refMap before the replacements are built, so trackers
		// added to it during the loop are visible to replacements created from the same refMap.
		refMap.put(EntityCache.TRACKER_TYPE, result);
		final ReferenceReplacements replacements = ReferenceReplacements.byReferences(refMap);
		final List<TrackerConfigurationDto> derived = new ArrayList<>(trackerConfigs.size());
		final Map<Integer, TrackerConfigurationDto> templateConfigs = new HashMap<>(trackerConfigs.size());

		for (final TrackerConfigurationDto trackerConfig : trackerConfigs) {
			TrackerDto tracker = trackerConfig != null ? trackerConfig.getTracker() : null;

			if (tracker != null) {
				final Integer oldId = tracker.getId();
				final boolean isNew = newObject.apply(tracker);
				// A read-only tracker keeps its "templateConfig" attribute; any other tracker has
				// it removed here, so it does not travel further with the tracker.
				Object templateConfig = tracker instanceof ReadOnlyDto
						? tracker.getAttribute("templateConfig")
						: tracker.clearAttribute("templateConfig");

				if (isNew) {
					/* Create new tracker */
					final String dfltPerms = tracker.setString("permissions", null);

					final TrackerDto template = trackerConfig.getTemplateTracker();
					if (template != null && template.getId() != null) {
						tracker.setTemplateId(template.getId());
						derived.add(trackerConfig);
					} else {
						// A tracker without a template is marked with NO_DEFAULT_LAYOUT for the
						// create call only; the finally block resets it to null, so the marker
						// does not stay on the tracker even when create throws.
						tracker.setTemplateId(TrackerDaoImpl.NO_DEFAULT_LAYOUT);
						if (templateConfig != null) {
							derived.add(trackerConfig);
						}
					}
					if (resetOwner || tracker.getCreatedBy() == null) {
						tracker.setCreatedAt(now);
						tracker.setCreatedBy(user);
					}
					if (tracker.getIcon() != null) {
						ReferenceDto<?> replacement = replacements.getReplacement(EntityCache.ARTIFACT_TYPE, tracker.getIcon());
						// An icon id that has no replacement is dropped, so a new tracker never
						// points to an icon artifact from the source data that does not map to one
						// here.
						tracker.setIcon(replacement == null ? null : replacement.getId());
					}

					try {
						trackerDao.create(tracker);
					} finally {
						if (TrackerDaoImpl.NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
							tracker.setTemplateId(null);
						}
					}

					List<AccessPermissionDto> permissions = trackerConfig.getTrackerPermissions();
					if (permissions == null || permissions.isEmpty()) {
						trackerDao.setDefaultPermissions(tracker, dfltPerms);
					}

					// A newly created tracker is always treated as full data, so its jobs,
					// permissions and configuration are handled in the steps that follow.
					trackerConfig.setDataOnly(false);
				} else if (!trackerConfig.isDataOnly()) {
					/* Update tracker */
					if (resetOwner || tracker.getLastModifiedBy() == null) {
						tracker.setLastModifiedBy(user);
					}
					// Only existing trackers that are not data-only are collected; they are
					// updated in one batch after the loop, and this list also decides below which
					// trackers get no default notifications.
					trackers.add(tracker);
				}
				/* end tracker creation */
				if (oldId != null) {
					// The old id is mapped under both the artifact and the tracker reference type,
					// so references of either kind are redirected to the created or updated
					// tracker.
					artifactRefs.put(new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, oldId), tracker);
					result.put(new ReferenceDto<>(EntityCache.TRACKER_TYPE, oldId), tracker);
				}
				if (templateConfig instanceof TrackerConfigurationDto) {
					// This is keyed by the tracker's id after create, so the second pass looks it
					// up by the new id, not the old one.
					templateConfigs.put(tracker.getId(), (TrackerConfigurationDto) templateConfig);
				}
				if (! trackerConfig.isDataOnly()) {
					/* Schedule periodic jobs for this tracker */
					if (scheduledJobManager != null) {
						// The last argument is true for updates, so existing trackers can have
						// their jobs rescheduled rather than newly added.
						scheduledJobManager.schedule(transaction, tracker, ! isNew);
					}

					/* Collect tracker permissions */
					List<AccessPermissionDto> permissions = trackerConfig.getTrackerPermissions();
					if (permissions != null && permissions.size() > 0) {
						// Permissions are stored under a null scope key and applied for all
						// trackers at once after the loop.
						trackerPermissions.put(tracker.getId(), Collections.singletonMap(trackerScope, permissions));
					}
				}
				/* Create tracker items preliminarily */
				Object trackerItems = trackerConfig.getTrackerItems();
				if (trackerItems instanceof Collection<?>) {
					Collection<TrackerItemDto> items = (Collection<TrackerItemDto>) trackerItems;

					if (items.size() > 0) {
						/* Lazy initialization */
						if (trackerItemRefs == null || trackerItemRefs.isEmpty()) {
							refMap.put(EntityCache.TRACKER_ITEM_TYPE, trackerItemRefs = new HashMap<>(128));
						}
						// An explicit deferredItemIdSetter takes precedence over the
						// per-configuration one.
						trackerConfig.setTrackerItems(trackerItemManager.createPreliminarily(transaction, user, tracker, items,
								newItem,
								deferredItemIdSetter != null ? deferredItemIdSetter : trackerConfig.getDeferredItemIdSetter(),
								trackerItemRefs, resetOwner));
					}
				}
			}
		}
		// The batch update and permission assignment run only after every tracker has been
		// created, so all new ids and references are known.
		artifactManager.getArtifactDao().update(trackers);
		artifactManager.getArtifactDao().setAccessPermissions(trackerPermissions);

		// The second pass needs every tracker and preliminary item from the first pass, so
		// configuration, custom fields and history can resolve references to any tracker in the
		// batch.
		for (TrackerConfigurationDto trackerConfig : trackerConfigs) {
			final TrackerDto tracker = trackerConfig != null ? trackerConfig.getTracker() : null;
			if (tracker != null) {
				if (!trackerConfig.isDataOnly()) {
					/* Batch update of the tracker configuration */
					setConfiguration(request, user, transaction, now, trackerConfig, newObject, resetOwner,
							replacements);

					Collection<TrackerNotificationDto> notifications = trackerConfig.getNotifications();
					// Default notifications are set only for new trackers without their own
					// notifications; existing trackers keep what they have.
					if ((notifications == null || notifications.isEmpty()) && !trackers.contains(tracker)) {
						trackerDao.setDefaultTrackerNotifications(tracker, transaction);
					}
				}
				setTrackerItemCustomFields(replacements, trackerConfig.getTrackerItems());
				// Item history is rewritten through the replacements only when resetOwner is set;
				// otherwise null is passed.
				trackerItemManager.setupTrackerItemHistory(transaction, trackerConfig.getTrackerItemRevisions(),
						resetOwner ? replacements : null);
			}
		}

		/* Create/update of tracker items done, now it is possible to redirect the reference fields. */
		if (derived.size() > 0 && (request == null || ! Boolean.FALSE.equals(request.getAttribute(REFERENCE_FIELD_PROJECTION)))) {
			for (TrackerConfigurationDto trackerConfig : derived) {
				final TrackerDto tracker = trackerConfig.getTracker();
				final TrackerDto template = trackerConfig.getTemplateTracker();
				TrackerConfigurationDto templateConfig = templateConfigs.get(tracker.getId());

				// A tracker without a stored template configuration uses its own configuration as
				// the field source.
				if (templateConfig == null) {
					templateConfig = trackerConfig;
				}

				redirectReferenceFilters(transaction, user,
						tracker,
						templateConfig.getFlatFieldList(),
						template != null && template.getId() != null
							? templateConfig
							: null,
						replacements);

			}
		}

		indexer.indexArtifacts();

		return result;
	}

	public Map<ReferenceDto<TrackerDto>, TrackerDto> createOrUpdate(HttpServletRequest request,
			TransactionStatus transaction, UserDto user,
			final Collection<? extends TrackerConfigurationDto> trackerConfigs,
			final List<ArtifactConfiguration> attachments,
			final List<AssociationDto<?, ?>> associations,
			final Predicate<ArtifactDto> newObject,
			final Predicate<TrackerItemDto> newItem,
			final TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter) throws Exception {

		// Attachments are created before trackers so tracker icons and references can be mapped
		// onto the new artifacts.
		Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<>(8);

		final AssociationDaoImpl assocDaoImpl = (AssociationDaoImpl) associationDao;
		final boolean resetOwner = false;
		// Associations are split into action groups before anything is created, using the same
		// newObject predicate.
		final Map<Integer, List<AssociationDto<?, ?>>> assocActions = assocDaoImpl.split(associations, newObject);

		/* create or update attachments */
		Map<ReferenceDto<ArtifactDto>, ArtifactDto> artifactRefs = artifactManager
				.createOrUpdate(transaction, user, resetOwner, attachments, null, newObject);
		refMap.put(EntityCache.ARTIFACT_TYPE, artifactRefs);

		/* create or update trackers and history */
		Map<ReferenceDto<TrackerDto>, TrackerDto> trackers = createOrUpdate(request, transaction, user,
				resetOwner, trackerConfigs, newObject, newItem, deferredItemIdSetter, refMap);
		refMap.put(EntityCache.TRACKER_TYPE, trackers);

		// Attachments might have become visible only now
		artifactManager.setItemAttachmentPermissions(transaction, user, attachments);

		/* update CB links */
		request.setAttribute("transactionIsImport", Boolean.TRUE);
		final Collection<? extends ArtifactDto> artifacts = (Collection<? extends ArtifactDto>) (Collection) refMap.get(EntityCache.ARTIFACT_TYPE).values();
		artifactManager.rewriteInterwikiReferences(request, transaction, user, artifacts, true, refMap);

		/* create association data (batch update) */
		for (Map.Entry<Integer, List<AssociationDto<?, ?>>> assocAction : assocActions.entrySet()) {
			// Associations run last, once every artifact, tracker and item they may point to
			// exists.
			assocDaoImpl.batch(transaction, assocAction.getKey().intValue(), assocAction.getValue());
		}

		indexer.indexArtifacts();

		return trackers;
	}

	/**
	 * Create a tracker
	 *
	 * @param user the actual user
	 * @param tracker the new tracker
	 * @param request to use
	 */
	public void create(UserDto user, TrackerDto tracker, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// The id is cleared so the tracker is always created as a new entity, even when the caller
		// passes one with an id.
		tracker.setId(null); // Reset id
		artifactManager.create(user, tracker, null, request);
	}

	/**
	 * Compare two trackers (for sorting)
	 */
	public static class TrackerComparator implements Comparator<TrackerDto> {

		private Collator collator;

		public TrackerComparator(Collator collator) {
			this.collator = collator;
		}

		/**
		 * Trackers are sorted by project name, then by path; null trackers come last.
		 */
		public int compare(TrackerDto t1, TrackerDto t2) {
			if (t1 == t2)
				return 0;
			if (t1 == null)
				return 1; // nulls come last
			if (t2 == null)
				return -1;

			int diff = collateStrings(
					t1.getProject() != null ? t1.getProject().getName() : null,
					t2.getProject() != null ? t2.getProject().getName() : null);
			if (diff == 0)
				diff = collateStrings(t1.getPath(), t2.getPath());
			return diff;
		}

		/**
		 * A null string sorts after any non-null string. Without a collator the natural String
		 * order is used, so the result depends on the collator passed to the constructor.
		 */
		protected int collateStrings(String s1, String s2) {
			return s1 != null
					? s2 != null
							? (collator != null
									? collator.compare(s1, s2)
									: s1.compareTo(s2))
							: -1
					: (s2 != null
							? 1
							: 0);
		}
	}

}
