package com.oblavel.codebeamer.manager;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.TrackerPredicate;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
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
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Business logic around class TrackerDto
 *
 * This class represents a manager for trackers.
 */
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
	/**
	 * Resolves the scope text that getPath uses as a tracker's path.
	 */
	private ArtifactManager artifactManager;
	private TrackerItemManager trackerItemManager;
	private ScheduledJobManager scheduledJobManager;

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	/**
	 * This is shared, stateless filter logic used by every default-tracker lookup in this class.
	 * Returning true means the tracker is removed.
	 */
	private static Predicate<TrackerDto> HiddenTrackerPredicate = new Predicate<TrackerDto>() {
		@Override
		public boolean apply(TrackerDto tracker) {
			// A null entry counts as hidden, so it is filtered out as well. A null visibility flag
			// counts as visible; only an explicit FALSE hides a tracker.
			boolean hidden = (tracker == null || Boolean.FALSE.equals(tracker.getVisible()));
			return hidden;
		}
	};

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
		refMap.put(EntityCache.TRACKER_TYPE, (Map) result);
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
						// the database gives the new id (oldId, e.g. a pseudo id of an import, is mapped to it below)
						tracker.setId(null);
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
		refMap.put(EntityCache.ARTIFACT_TYPE, (Map) artifactRefs);

		/* create or update trackers and history */
		Map<ReferenceDto<TrackerDto>, TrackerDto> trackers = createOrUpdate(request, transaction, user,
				resetOwner, trackerConfigs, newObject, newItem, deferredItemIdSetter, refMap);
		refMap.put(EntityCache.TRACKER_TYPE, (Map) trackers);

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

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public void create(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker,
			BinaryStreamDto content, boolean fireEvents) throws Exception {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring create() by anonymous user");
			return;
		}
		if (tracker == null) {
			return;
		}
		// The id is cleared so the DAO always inserts a new row, even when a caller passes an
		// existing tracker object.
		tracker.setId(null);

		String module = getModule(tracker);
		if (licenseCode != null && !licenseCode.isEnabled(module)) {
			throw new AccessRightsException("Module '" + module + "' is not enabled in " + licenseCode.getType());
		}
		isUserAdministrator(user, tracker);

		tracker.setCreatedBy(user);

		Integer templateTrackerId = tracker.getTemplateId();
		// The explicit template id wins; the request attribute is read only when the id is null
		// and the attribute really holds an Integer.
		if (templateTrackerId == null && request != null && request.getAttribute("templateTrackerId") instanceof Integer) {
			templateTrackerId = (Integer) request.getAttribute("templateTrackerId");
		}
		TrackerDto templateTracker = trackerDao.findById(templateTrackerId);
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
			} else if (StringUtils.equals(tracker.getDescription(), "--")) {
				tracker.setDescription(null);
				tracker.setDescriptionFormat("");
			}
			if (tracker.getVisible() == null) {
				tracker.setVisible(templateTracker.getVisible());
			}
			// Workflow can only be switched off from the template, never forced on; a tracker of a
			// template without workflow never uses workflow.
			if (!templateTracker.isUsingWorkflow()) {
				tracker.setUsingWorkflow(false);
			}
			// A tracker that asked for a template id inherits from it. One whose template only
			// came from the request attribute gets the marker instead, so create() can tell the
			// two cases apart after the DAO call.
			if (tracker.getTemplateId() != null) {
				tracker.setTemplateId(templateTracker.getId());
			} else {
				tracker.setTemplateId(TrackerDaoImpl.NO_DEFAULT_LAYOUT);
			}
			if (tracker.getDefaultLayout() != null) {
				tracker.setDefaultLayout(templateTracker.getDefaultLayout());
			}
		} else {
			// An id that names no tracker ends creation with an exception and nothing stored, rather
			// than creating a tracker without its template.
			if (templateTrackerId != null) {
				log.error("Template tracker (id: " + templateTrackerId + ") not found");
				throw new IllegalArgumentException("Invalid template Tracker/Category: " + templateTrackerId);
			}
			tracker.setTemplateId(null);
		}

		if (fireEvents) {
			// This first event is fired before anything is stored, so a veto from a listener
			// throws before any change is made.
			String message = eventMulticaster.fire(Created, new BaseEvent<TrackerDto, Void, Void>(true, tracker, user, request));
			if (message != null) {
				log.warn("Create of tracker [" + tracker + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}
		}

		// Take the requested permissions off the tracker before it is stored
		String permissions = tracker.setString("permissions", null);

		trackerDao.create(tracker);
		
		// NO_DEFAULT_LAYOUT is a marker set before the store when a template exists but no
		// template id was requested. It is dropped here so the stored tracker ends up with no
		// inherited template and gets its own copy of the template configuration below.
		if (TrackerDaoImpl.NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
			tracker.setTemplateId(null); // it is no longer needed
		}

		if (templateTracker != null) {
			// A null template id here means the marker was cleared, so nothing is inherited.
			// Layout, views and escalation are then copied into the new tracker; workflow is
			// copied only if the tracker uses one.
			boolean copyLayout = (tracker.getTemplateId() == null); // copy the template configuration if it is not inherited
			copy(user, templateTracker, tracker,
				copyLayout, copyLayout && tracker.isUsingWorkflow(), copyLayout,
				copyLayout || TrackerTypeDto.isRepositoryType(tracker.getType()),
				copyLayout && !TrackerTypeDto.isRepositoryType(tracker.getType()));
			// redirect reference field filters for the new tracker
			if (request == null || !Boolean.FALSE.equals(request.getAttribute("referenceFieldProjection"))) {
				redirectReferenceFilters(transaction, user, tracker, templateTracker, copyLayout);
			}
		} else if (!TrackerTypeDto.isRepositoryType(tracker.getType())) {
			// set default permissions
			trackerDao.setDefaultPermissions(tracker, permissions);
			trackerDao.setDefaultTrackerNotifications(tracker, transaction);
		}

		if (scheduledJobManager != null) {
			scheduledJobManager.schedule(transaction, tracker, false);
		}

		EntityCache cache = EntityCache.getInstance(user);
		// A null from put means the creating user cannot see the new tracker. This is only logged;
		// creation still goes ahead.
		if (cache.put(EntityCache.TRACKER_TYPE, tracker) == null) {
			log.error("Invalid permissions for " + tracker + ": User "
					+ user + " will not be able to see it !");
		}
		// The entry is removed right after the check so later reads load the tracker fresh.
		cache.remove(tracker); // clear cache to reflect the new tracker
		
		if (fireEvents) {
			eventMulticaster.fire(Created, new BaseEvent<TrackerDto, Void, Void>(false, tracker, user, request));
		}
	}

	/** Updates the tracker through the artifact manager */
    public void update(UserDto user, TrackerDto tracker, HttpServletRequest request) throws IllegalArgumentException,
			AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		artifactManager.update(user, tracker, null, request);
	}

    /** {@inheritDoc} */
	@Override
	@Deprecated
	public void update(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker,
			TrackerDto original, BinaryStreamDto content, boolean fireEvents) throws Exception {
	    Integer trackerId = tracker.getId();
        if (trackerId == null) {
            throw new IllegalArgumentException("Tracker Id is missing");
        }
        // A null from the admin check ends the update silently with nothing changed.
        TrackerDto oldValues = isUserAdministrator(user, tracker);
        if (oldValues == null) {
            return;
        }
        // The marker can come back from a form; it is turned into null before the cycle check so
        // it never counts as a real template id.
        if (TrackerDaoImpl.NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
        	tracker.setTemplateId(null); // it is no longer needed
        }
        // A tracker may not inherit from one of its own descendants, and the tracker/category kind
        // is fixed once created.
        if (trackerDao.isTemplateOfTracker(trackerId, tracker.getTemplateId())) {
        	throw new IllegalArgumentException("Cycle in tracker template hierarchy");
        } else if (tracker.isCategory() != oldValues.isCategory()) {
        	throw new IllegalArgumentException("The Tracker/Category type cannot be changed");
        }
        TrackerDto template = trackerDao.findById(tracker.getTemplateId());
        if (template != null) {
        	if (tracker.isCategory() != template.isCategory()) {
        		throw new IllegalArgumentException("The type of the template Tracker/Category is incompatible with the Tracker/Category type");
        	}
        } else if (tracker.getTemplateId() != null) {
        	throw new IllegalArgumentException("Invalid template Tracker/Category: " + tracker.getTemplateId());
        }

    	// In a proxy transaction none of the side effects or events run, although the checks above
    	// still apply.
    	if (!Common.isProxyTransaction()) {
			TrackerLayoutDto oldLayout = null;
	        List<AccessPermissionDto> oldTrackerPerms = null;
			List<WorkflowTransitionDto> oldTransitions = null;
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices = null;
			Map<String, List<TrackerItemEscalationRuleDto>> oldRules = null;
            Map<List<Integer>,Set<Map<Integer,String>>> oldCombis = null;
			Collection<TrackerNotificationDto> oldNotifications = null;
			List<TrackerViewDto> oldViews = null;
	
	        if (fireEvents) {
	            String message = eventMulticaster.fire(Updated,
	                    new BaseEvent<TrackerDto, TrackerDto, Void>(true, tracker, oldValues, user, request));
	            if (message != null) {
	                log.warn("Update of tracker [" + tracker + "] denied: " + message);
	                throw new ChangeVetoedException(message);
	            }
	        }
	        
	        // The old configuration is read before the update, because after it the inherited data
	        // is no longer reachable. Rules and choices are always needed. Permissions,
	        // transitions, combinations, notifications and views are needed only when the tracker
	        // leaves its template (template == null), because they are then copied back in below.
	        if (IdentifiableDto.compareInteger(tracker.getTemplateId(), oldValues.getTemplateId()) != 0) {
	        	oldLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
	        	oldChoices = trackerLayoutDao.getTrackerChoiceOptions(oldValues);
	        	oldRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
	            if (template == null) {
	            	oldNotifications = trackerDao.getTrackerNotificationConfig(tracker.getId(), null);
	            	oldTrackerPerms = artifactManager.getAccessPermissions(tracker.getId());
	            	oldTransitions = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true);
	            	oldCombis = trackerFieldDao.getFieldValueCombinations(oldLayout);
	            	oldViews = trackerViewDao.getTrackerViews(null, tracker);
	            } else {
	            	// A tracker that inherits takes the template's type.
	            	tracker.setType(template.getType());
	            }
	        }
	
	        trackerDao.update(tracker);
	
	        if (tracker.getTemplateId() == null) {
	            // On detaching from a template, the snapshot taken before the update is written
	            // back as the tracker's own data. Without it the tracker would lose its layout,
	            // views, workflow, rules and notifications.
	            if (oldValues.getTemplateId() != null) {
	            	// layout has been separated from its original template
	            	artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, oldTrackerPerms);
					trackerLayoutDao.copyLayoutData(user, tracker, oldValues,
							oldLayout, oldChoices, oldCombis);
	            	trackerViewDao.setTrackerViews(user, tracker, oldViews);
	            	workflowTransitionDao.setStateTransitions(user, tracker.getLastModifiedAt(), tracker, oldTransitions);
	            	trackerItemEscalationDao.setEscalationRules(user, tracker, oldRules);
	            	trackerDao.setTrackerNotificationConfig(tracker.getId(), null, oldNotifications);
	            }
	        } else if (!tracker.getTemplateId().equals(oldValues.getTemplateId())) {
                // A tracker that had its own configuration and now inherits one has its own data
                // deleted. Moving from one template to another only clears the layout cache.
                if (oldValues.getTemplateId() == null) {
                    trackerLayoutDao.delete(transaction, user, trackerId);
                    trackerViewDao.deleteTrackerViews(user, tracker);
                    workflowTransitionDao.deleteByTrackerId(user, trackerId);
                    trackerItemEscalationDao.deleteEscalationRules(user, tracker.getId());
                    artifactManager.getArtifactDao().removeAccessPermissions(tracker, null);
                } else {
                    trackerLayoutDao.clearCache();
                }
	
                // redirect reference field filters to the new template
                if (template != null && (request == null || !Boolean.FALSE.equals(request.getAttribute("referenceFieldProjection")))) {
                    redirectReferenceFilters(transaction, user, tracker, template, false);
                }
	
                // The items are adjusted to the new layout and escalation schedule using the old
                // layout, choices and rules. These are all null unless the template id changed,
                // which this branch guarantees.
                trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, null, tracker, oldLayout, oldChoices);
                trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
    		}

    		// Only when workflow is switched on and no transitions exist is a default workflow set
    		// up. A failure is logged and does not stop the update.
    		if (oldValues.isUsingWorkflow() != tracker.isUsingWorkflow() && tracker.isUsingWorkflow()) {
    		    List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
                if (transitions == null || transitions.isEmpty()) {
                    try {
                        resetConfiguration(user, tracker, true, false, false, false);
                    } catch (Throwable t) {
                        log.error("Setup default workflow for tracker " + tracker + " failed", t);
                    }
                }
    		}

			// original is assumed non-null; a project change moves the tracker after its
			// configuration has been stored.
			if (!IdentifiableDto.equals(tracker.getProject(), original.getProject())) {
				move(transaction, tracker, original.getProject());
			}

			if (scheduledJobManager != null) {
	            scheduledJobManager.schedule(transaction, tracker, true);
	        }

	        if (fireEvents) {
	            eventMulticaster.fire(Updated,
	                    new BaseEvent<TrackerDto, TrackerDto, Void>(false, tracker, oldValues, user, request));
	        }
    	}
	}

	@Override
	public boolean overwriteAllowed(HttpServletRequest request, UserDto user,
			TrackerDto tracker, ArtifactRevision<TrackerDto> source) {
		// Overwriting needs a live tracker that differs from the source and is of the same
		// tracker/category kind. Any failure in the destination check or the mapping gives false
		// rather than an exception.
		if (tracker != null && !tracker.isDeleted() && source != null
			&& source.getDto() != null && !IdentifiableDto.equals(tracker, source)
			&& tracker.isCategory() == source.getDto().isCategory()) {
			try {
				TrackerItemDto destination = new TrackerItemDto();
				destination.setTracker(tracker);
				trackerItemManager.checkDestination(request, user, destination, true);
				TrackerItemFieldMapping fieldAssignment = TrackerItemFieldHandler.getInstance(user).getDefaultFieldMapping(source.getId(), tracker.getId());
				return fieldAssignment.isLossless();
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
    @Deprecated public Map<? extends ReferableDto, ? extends ReferableDto> overwrite(HttpServletRequest request,
        TransactionStatus transaction, UserDto user, TrackerDto tracker,
        ArtifactRevision<TrackerDto> source, BinaryStreamDto content, boolean fireEvents) throws Exception {
    	Map<ReferableDto, ReferableDto> result = Collections.emptyMap();
		if (tracker != null && !tracker.isDeleted() && source != null
			&& source.getDto() != null && !IdentifiableDto.equals(tracker, source)
			&& tracker.isCategory() == source.getDto().isCategory()) {
	        List<TrackerItemDto> rootItems = Collections.emptyList();
	        List<TrackerItemDto> sourceItems = Collections.emptyList();
	        InputStream istream = null;
	        // Without a baseline, the current items of the source are used, deleted ones excluded.
	        // With a baseline and an outline document, the items come from the references in the
	        // stored document, in document order. Otherwise they come from the baseline's
	        // revisions.
	        if (source.getBaseline() == null) {
                sourceItems = trackerItemManager.findByTracker(user, Collections.singletonList(source.getId()), EnumSet.of(TrackerItemDto.Flag.Deleted));
	        } else {
	        	if (trackerDao.hasOutline(tracker) && (istream = content != null ? content.getInputStream() : null) != null) {
		        	Baseline baseline = source.getBaseline();
		            // The baseline page context is pushed so references resolve at the baseline
		            // revision. The finally block pops it and closes the stream even if parsing
		            // fails.
		            ProviderUtils.pushPageContext(baseline);
		            try {
	                    CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, source.getDto().getProject(),
	                    		source.getDto(),  user);
	                    CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new InputStreamReader(istream, "UTF-8"));
	                    parser.parse();
	                    Collection<? extends ReferenceElement<?>> references = parser.getReferences();
	                    if (references != null && references.size() > 0) {
		                    sourceItems = new ArrayList<TrackerItemDto>(references.size());
	                    	for (ReferenceElement<?> reference : references) {
	                    		if (reference.getReference() != null && reference.getReference().getDto() instanceof TrackerItemDto) {
		                    		TrackerItemDto item = (TrackerItemDto) reference.getReference().getDto();
		                    		sourceItems.add(item);
	                    		}
	                    	}
	                    }
		            } catch (IOException ex) {
		                log.warn("Parsing " + source + " document view failed", ex);
		            } finally {
		                ProviderUtils.popPageContext(baseline);
		                IOUtils.closeQuietly(istream);
		            }
	        	} else {
	            	List<TrackerItemRevisionDto> itemRevisions = Collections.emptyList();
	            	Map<Integer, Integer> trackerItems = source.getBaseline().getTrackerItems(tracker.getId());
	                if (trackerItems != null && trackerItems.size() > 0) {
	                	itemRevisions = new ArrayList<TrackerItemRevisionDto>(trackerItems.size());
	                	for (Map.Entry<Integer, Integer> item : trackerItems.entrySet()) {
	                		itemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue(), source.getBaseline()));
	                	}
	                    itemRevisions = trackerItemManager.getTrackerItemDao().findRevisions(user, itemRevisions);
	                	if (itemRevisions != null && itemRevisions.size() > 0) {
		                    sourceItems = new ArrayList<TrackerItemDto>(itemRevisions.size());
		                    for (TrackerItemRevisionDto itemRevision : itemRevisions) {
		                        if (itemRevision != null && itemRevision.getDto() != null) {
		                            sourceItems.add(itemRevision.getDto());
		                        }
		                    }
	                	}
	                }
	        	}
	        }
	        if (sourceItems != null && sourceItems.size() > 0) {
	        	rootItems = new ArrayList<TrackerItemDto>(sourceItems.size());
	        	for (TrackerItemDto item : sourceItems) {
	        		// Only root items are passed as roots; the full lookup map lets transferItems
	        		// find their children.
	        		if (item.getParent() == null) {
	        			rootItems.add(item);
	        		}
	        	}
	        	// Only live items are sorted; baseline items keep the order they were gathered in.
	        	// Items with ordinal 0 or less sort by id instead, so ordinal 3 sorts before id
	        	// 10. The subtraction assumes these values are too small to overflow.
	        	if (rootItems.size() > 1 && source.getBaseline() == null) { // sort by ordinal position or id
	        		Collections.sort(rootItems, new Comparator<TrackerItemDto>() {
						@Override
						public int compare(TrackerItemDto item1, TrackerItemDto item2) {
							int pos1 = item1.getOrdinal() > 0 ? item1.getOrdinal() : item1.getId().intValue();
							int pos2 = item2.getOrdinal() > 0 ? item2.getOrdinal() : item2.getId().intValue();
							return pos1 - pos2;
						}});
	        	}
	        }
			// Default field mapping from the source to the target tracker
	        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerItemFieldMapping fieldAssignment = resolver.getDefaultFieldMapping(source.getId(), tracker.getId());
			// Presized for about four attachments per item; 10 items give an initial capacity of
			// 40.
			Map<ArtifactDto, ArtifactDto> copiedAttachments = new HashMap<ArtifactDto, ArtifactDto>(sourceItems.size() * 4);
			TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts().setAddCopiedChildrenToResult(false);
	        Map<TrackerItemDto, TrackerItemDto> copiedItems = trackerItemManager.transferItems(request, user, transaction,
	        		tracker, null, Position.Child, false, rootItems, PersistenceUtils.createLookupMap(sourceItems), null,
	    			source.getBaseline(), copiedAttachments, null, fieldAssignment.getMapping(), null, resolver, copyOpts);
	        // The result maps source to copy for items and attachments alike, and labels are
	        // copied only when something was transferred.
	        if (copiedItems != null && copiedItems.size() > 0) {
	    		result = new HashMap<ReferableDto, ReferableDto>(copiedItems.size() + copiedAttachments.size());
	    		result.putAll(copiedItems);
	    		result.putAll(copiedAttachments);
	        	entityLabelDao.copyEntityLabels(user, copiedItems);
	        }
		}
		return result;
    }

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public Map<? extends ReferableDto, ? extends ReferableDto> copy(
			HttpServletRequest request,
			TransactionStatus transaction,
			UserDto user,
			TrackerDto tracker,
			ArtifactRevision<TrackerDto> source,
			BinaryStreamDto content,
			boolean fireEvents) throws Exception {
		// The copy inherits from the source as its template, so create() copies nothing of the
		// layout, and overwrite() then transfers the items.
		tracker.setType(source.getDto().getType());
		tracker.setUsingWorkflow(source.getDto().isUsingWorkflow());
		tracker.setTemplateId(source.getId());
		tracker.setTemplate(false);
		tracker.setVisible(Boolean.TRUE);
		tracker.setGenericReferenceId(null);
		// create is given no content; the content is used only by overwrite, to read the baseline
		// document.
		create(request, transaction, user, tracker, /* content */ null, fireEvents);
		return overwrite(request, transaction, user, tracker, source, content, fireEvents);
	}
	
	@Override
	@Deprecated
	public void rewriteReferences(final HttpServletRequest request, final TransactionStatus transaction, 
			final UserDto user, final Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap,
			final Map<Pattern, ? extends RegexpUtils.IReplacementLogic> replacements, 
			final List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences) throws Exception {
		// Import mode is read from a request attribute; with no request the rewrite always runs as
		// a non-import.
		final boolean isImport = request != null && Boolean.TRUE.equals(request.getAttribute("transactionIsImport"));
		
		// TrackerItems
		final Map<ReferenceDto<?>, ReferableDto> copiedItems = refMap != null ? refMap.get(EntityCache.TRACKER_ITEM_TYPE) : null;
		// Items are handled before trackers, and an import returns right after them, so tracker
		// layouts and associations are only rewritten for plain copies.
		if (copiedItems != null && copiedItems.size() > 0) {
			final List<TrackerItemDto> modifiedItems = new ArrayList<TrackerItemDto>(copiedItems.size());
			
			// Convert the reference map to an integer lookup table for the item processing
			final Map<Integer, Map<Integer, Integer>> refLookupMap = artifactManager.convertReferenceMapToLookupMap(refMap);
			
			// Values that are not tracker items are skipped even though they sit under the item
			// type key.
			for (ReferableDto copy : copiedItems.values()) {
				if (copy instanceof TrackerItemDto) {
					TrackerItemDto item = (TrackerItemDto)copy;
					
					if (trackerItemManager.processAfterCopying(request, transaction, user, item, 
							refMap, replacements, entityReferences, isImport, refLookupMap)) {
						// The entity was modified, mark it for update
						modifiedItems.add(item);
					} else if (isImport) {
						// The entity was not modified but must be persisted in case of imports
						modifiedItems.add(item);
					}
				}
			}
				
			// Update all modified items
			trackerItemManager.updateAfterCopying(request, transaction, user, modifiedItems, isImport);
		}
		
		// Trackers are not rewritten when importing
		if (isImport) {
			return;
		}
		
		// Trackers
		final Map<ReferenceDto<?>, ReferableDto> copiedTrackers = refMap != null ? refMap.get(EntityCache.TRACKER_TYPE) : null;
		if (copiedTrackers != null && copiedTrackers.size() > 0) {
			// Overwrite reference filters (which may point to copied trackers)
			for (Map.Entry<ReferenceDto<?>, ReferableDto> copiedTracker : copiedTrackers.entrySet()) {
				// The key is the reference of the source tracker, so the layout read here belongs
				// to the original, not the copy.
				final TrackerLayoutDto oldLayout = getBasicLayout(copiedTracker.getKey().getId());
				if (oldLayout == null || oldLayout.getFields() == null) {
					// The old tracker has no layout
					continue;
				}
				
				// Filters found on the original layout are saved onto the copied tracker.
				final TrackerDto tracker = (TrackerDto) copiedTracker.getValue();
				List<TrackerLayoutLabelDto> overrideReferenceFields = null;
				
				// Overwrite filter references of each reference field
				for (TrackerLayoutLabelDto field : oldLayout.getFlatFieldList()) {
					if (field == null || field.getReferenceFilters() == null) {
						continue;
					}
					
					// The field has defined some reference filters
					List<ReferenceFilterDto> overrideFilters = null;
					Map<ReferenceDto<?>, ReferableDto> oldToNewRefs = null;
					for (ReferenceFilterDto filter : field.getReferenceFilters()) {
						if (filter == null || filter.getReference() == null) {
							continue;
						}
						
						// A filter whose type was copied is looked up by its full reference;
						// filters of types that were not copied keep their old reference.
						oldToNewRefs = refMap.get(filter.getReference().getTypeId());
						if (oldToNewRefs == null) {
							// No entity of the domain was copied
							continue;
						}
						
						// Get the new version of the reference
						final ReferableDto newDomain = oldToNewRefs.get(filter.getReference());
						if (newDomain != null) {
							// Clone the filter to avoid corrupting the original, override its reference and add it to the list
							filter = filter.clone();
							filter.setReference(new ReferenceDto<ReferableDto>(newDomain));
							
							if (overrideFilters == null) {
								// Placeholder for the new filters
								overrideFilters = new ArrayList<ReferenceFilterDto>(field.getReferenceFilters());
							}
							
							overrideFilters.add(filter);
						}
					}
					
					if (overrideFilters != null) {
						// The list contains one or more new filter
						final TrackerLayoutLabelDto refField = new TrackerLayoutLabelDto();
						// Only the id and the filters are set, so the layout DAO receives a
						// partial field that carries nothing but the new filter list.
						refField.setId(field.getId());
						refField.setReferenceFilters(overrideFilters);
						
						if (overrideReferenceFields == null) {
							// Placeholder for all fields that will change
							overrideReferenceFields = new ArrayList<TrackerLayoutLabelDto>();
						}						
						
						overrideReferenceFields.add(refField);
					}
				}
				
				// The layout is only written when at least one field had a filter pointing at a
				// copied entity.
				if (overrideReferenceFields != null) {
					// Save all reference field filters
					trackerLayoutDao.setReferenceFilters(user, tracker, overrideReferenceFields);
				}
			}
			
			// Rewrite the associations of the items in the copied trackers
			final String trackerIdInClause = getInClause("type_id", 
					PersistenceUtils.grabIdSet(copiedTrackers.values()));
			// Only associations whose target type appears in the reference map are loaded, since
			// other targets have no new counterpart to point to.
			final String toTypeInClause = getInClause("association.to_type_id", 
					refMap.keySet());
			
			final Map<String, Object> params = new HashMap<String, Object>(4);
			
			params.put("itemType", EntityCache.TRACKER_ITEM_TYPE);
			// The clause selects associations from items of the copied trackers that point at an
			// existing target.
			params.put("associationFromIdInClause", "association.from_id IN (SELECT id FROM task WHERE " 
					+ trackerIdInClause + ") AND " + toTypeInClause + " AND association.to_id IS NOT NULL");
			
			final List<AssociationDto<?, ?>> associations = findList("findAssociationByItem", params);
			associationDao.updateAfterCopying(transaction, associations, refMap);
		}
	}

	public void remove(UserDto user, Integer trackerId, HttpServletRequest request) throws IllegalArgumentException, 
			AccessRightsException, ChangeVetoedException {
 		// The id is wrapped in a one-element list because the artifact manager removes in bulk.
 		artifactManager.remove(user, Collections.singletonList(trackerId), request);
	}

    @Override
    @Deprecated
	public void remove(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user, 
			final TrackerDto tracker, final boolean fireEvents) throws Exception {
		// Try to unschedule the scheduled job
		if (scheduledJobManager != null) {
			// Removing a tracker only unschedules its job; with no job manager nothing happens.
			scheduledJobManager.unschedule(transaction, tracker);
		}
	}
    
    @Override
    @Deprecated
	public void restore(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user, 
			final TrackerDto tracker, final boolean fireEvents) throws Exception {
    	// Try to schedule/reschedule the scheduled job
		if (scheduledJobManager != null) {
			// Restoring reschedules the job of the tracker; with no job manager nothing happens.
			scheduledJobManager.schedule(transaction, tracker, true);
		}
    }
    
	public void delete(UserDto user, Integer trackerId, HttpServletRequest request) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {
 		artifactManager.delete(user, trackerId, request);
	}

	@Override
	@Deprecated
	public void delete(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user,
			TrackerDto tracker, final boolean fireEvents) throws Exception {
		if (tracker == null || tracker.getId() == null) {
			return;
		}
		
		if (!tracker.isDeleted()) {
			// A tracker that is not yet deleted must pass the administrator check; a null result
			// ends the delete silently.
			tracker = isUserAdministrator(user, tracker);
		}
		
		if (tracker == null) {
			return;
		} else if (fireEvents) {
			// Allow listeners to veto the deletion
			final String message = eventMulticaster.fire(Deleted, new BaseEvent<TrackerDto, Void, Void>(true, 
					tracker, user, request));
			if (message != null) {
				log.warn("Delete of tracker [" + tracker + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}
		}
		
		// Layouts of the trackers changed by the deletion
		List<TrackerLayoutDto> affectedLayouts = Collections.emptyList();
		
		// Child trackers are read before the delete, because afterwards the node for this tracker
		// may no longer be found.
		final NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
		if (node != null && node.hasChildren()) {
			// Reset the template of the child trackers to the deleted tracker's template
			affectedLayouts = resetTrackerTemplate(transaction, user, 
					PersistenceUtils.grabIdSet(node.getChildren()), tracker.getTemplateId());
		}
		
		// Item updates run after the delete so they see the layouts produced by the template
		// reset.
		trackerDao.delete(user, tracker.getId());
		// Update the items of the trackers whose layout changed
		updateTrackerItemsAfterTrackerLayoutChange(user, null, affectedLayouts);
	
		// The second event carries false and fires only after the delete succeeded.
		if (fireEvents) {
			eventMulticaster.fire(Deleted, new BaseEvent<TrackerDto, Void, Void>(false, 
					tracker, user, request));
		}
		
		indexer.delete(tracker);
	}
	
	@Override
	@Deprecated
	public void delete(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user,
			final Collection<Integer> artifactIds) throws Exception {
		// Validate trackers for deletion
		final List<Integer> trackerIds = getSqlSession().selectList("validateTrackerIds", getInClause("id", artifactIds));
		
		// Get all trackers that are deleted
		final List<TrackerDto> deletedTrackers = trackerDao.findById(trackerIds);
		
		// Templates are removed for these trackers before they leave the index.
		removeTemplates(transaction, user, trackerIds, deletedTrackers);
		
		indexer.delete(EntityCache.TRACKER_TYPE.intValue(), trackerIds);
	}
	
	protected List<TrackerLayoutDto> deleteByProject(final TransactionStatus transaction, final UserDto user,
			final Integer projectId) throws Exception {
		final List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
		
		// Unset the templates of the child trackers
		final List<TrackerLayoutDto> affectedLayouts = removeTemplates(transaction, user, null, trackers);
		
		// The trackers are deleted only after their child templates are unset; the affected
		// layouts go to the caller, which must update their items.
		trackerDao.delete(user, trackers);
		
		return affectedLayouts;
	}
    
    /**
	 * Collects all data of a tracker and returns a TrackerConfigurationDto with it.
	 * @param user
	 * 		The user who wants to have this configuration.
	 * @param trackerId
	 * 		The ID of the tracker.
	 * @param includingItems
	 * 		If this is true then the tracker items are loaded as well. 
	 * 		If you don't need the tracker items, then pass false. 
     * @param flags
     * 		Additional flags for TrackerItems to be loaded.
	 * 
	 * @return
	 * 		The configuration of the tracker.
	 * @throws AccessRightsException
	 * 		When user has not enough rights to the tracker.
	 */
	public TrackerConfigurationDto getConfiguration(final UserDto user, final Integer trackerId, 
			final boolean includingItems, final Set<TrackerItemDto.Flag> flags) throws AccessRightsException {
		// The rights check runs outside the transaction and throws AccessRightsException before
		// any data is loaded.
		final TrackerDto tracker = isUserAdministrator(user, new TrackerDto(trackerId, null));

		return doInTransaction(new TransactionCallback<TrackerConfigurationDto>() {

			@Override
			public TrackerConfigurationDto doInTransaction(final TransactionStatus transaction) throws Exception {
				final TrackerConfigurationDto result = new TrackerConfigurationDto(getBasicLayout(tracker.getId()));
				result.setTracker(tracker);
				result.setTemplateTracker(findById(null, tracker.getTemplateId()));
				result.setTrackerViews(trackerViewDao.findAll(null, tracker.getId(), null));
				result.setChoiceFieldValues(getTrackerChoiceOptions(tracker));
				result.setTransitions(workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true));
				result.setEscalationRules(trackerItemEscalationDao.getEscalationRules(user, tracker));
				result.setTrackerPermissions(artifactManager.getAccessPermissions(tracker.getId()));
				result.setNotifications(trackerDao.getTrackerNotificationConfig(tracker.getId(), null));
				
				// Collect field combination values of the dependent fields
				final Map<Integer, List<Integer>> fieldDependencies = new DependsOnHierarchy(result).getDependencyChains();
				if (fieldDependencies != null && fieldDependencies.size() > 0) {
					final Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations = new HashMap<Integer, Set<Map<Integer, String>>>(fieldDependencies.size());
					for (Map.Entry<Integer, List<Integer>> fieldChain : fieldDependencies.entrySet()) {
						final FieldValueCombinations valueCombinations = trackerFieldDao.getFieldValueCombinations(tracker.getId(), fieldChain.getValue());
						if (valueCombinations != null) {
							fieldValueCombinations.put(fieldChain.getKey(), valueCombinations.getTable());
						}
					}
					
					result.setFieldValueCombinations(fieldValueCombinations);
				}
				
				if (includingItems) {
					result.setTrackerItems(trackerItemManager.getItems(user, tracker, null, flags));
				}
				
                // load branch tracker configuration as well
                if (branchSupport.hasBranchViewRight(user, tracker) && !tracker.isBranch()) {
                	List<BranchDto> trackerBranches = branchSupport.getBranches(user, tracker, null);
                	List<TrackerConfigurationDto> trackerBranchConfigs = new ArrayList<TrackerConfigurationDto>();
					for (BranchDto trackerBranch : trackerBranches) {
						// Each branch is loaded through the full public method, so it gets its own
						// rights check and transaction call.
						trackerBranchConfigs.add(getConfiguration(user, trackerBranch.getId(), includingItems, flags));
					}
					result.setBranches(trackerBranchConfigs);
                }
				
				return result;
			}

		});
	}
    
    public void setConfiguration(final HttpServletRequest request, final UserDto user, final TransactionStatus transaction, 
    		final Date date, final TrackerConfigurationDto trackerConfig) throws AccessRightsException,
			TimeoutException {
	
		// A null configuration passes null to the admin check; the next line then needs a non-null
		// tracker back.
		final TrackerDto tracker = isUserAdministrator(user, (trackerConfig != null ? trackerConfig.getTracker() : null));
		// The layout is read before the new configuration is stored, so the item update can
		// compare the old layout with the new one.
		final TrackerLayoutDto layout = getBasicLayout(tracker.getId());
		
		setConfiguration(request, user, transaction, date, trackerConfig, Predicates.alwaysFalse(), false, null);
		trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, date, tracker, layout, null);
	}

	/**
	 * Set the complete tracker configuration + layout.
	 */
	protected void setConfiguration(HttpServletRequest request, UserDto user, TransactionStatus transaction, Date modifiedAt, TrackerConfigurationDto trackerConfig, Predicate<ArtifactDto> newObject, boolean resetOwner, ReferenceReplacements referenceReplacements) {
		TrackerDto tracker = trackerConfig != null ? trackerConfig.getTracker() : null;
		// A configuration without a tracker, or a tracker without an id, is ignored, because every
		// step below attaches data to that tracker.
		if (tracker == null || tracker.getId() == null) {
			return;
		}

		// One timestamp is used for all created views, transitions, layout and choices, so they
		// share a consistent modification time.
		if (modifiedAt == null) {
			modifiedAt = new Date();
		}

		List<TrackerViewDto> views = trackerConfig.getTrackerViews();
		if (views != null && views.size() > 0)
			for (TrackerViewDto view : views) {
				if (view == null || view instanceof ReadOnlyDto) {
					continue;
				}

				view.setParent(tracker);
				// Dashboard views, and reference views whose advanced criteria contain
				// "TASK.flags" without "check_bits(", are skipped after their parent is set, so
				// they are neither created nor updated.
				if (TrackerViewDto.DASHBOARD_LAYOUT.getId().equals(view.getLayoutId())
						|| TrackerViewDto.REFERENCE_VIEW_TYPE.equals(view.getViewTypeId()) && StringUtils.contains(view.getAdvancedCriteria(), "TASK.flags") && !StringUtils.contains(view.getAdvancedCriteria(), "check_bits(")) {
					continue;
				}

				if (referenceReplacements != null && StringUtils.isNotBlank(view.getRawCriteria())) {
					view.setRawCriteria(RegexpUtils.replaceAllRegexpMatches(view.getRawCriteria(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
				}
				// The predicate decides create versus update. Owner and creation time are only set
				// on new views when resetOwner is true or no owner exists, so imported ownership
				// is kept otherwise.
				if (newObject.apply(view)) {
					if (resetOwner || view.getOwner() == null) {
						view.setCreatedAt(modifiedAt);
						view.setOwner(user);
						view.setLastModifiedBy(user);
					}
					trackerViewDao.create(view);
				} else {
					if (resetOwner || view.getLastModifiedBy() == null) {
						view.setLastModifiedBy(user);
					}
					trackerViewDao.update(view);
				}
			}
	
		// tracker global layout
		trackerLayoutDao.create(user, modifiedAt, trackerConfig);
	
		// permissions and default values
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific = trackerConfig.getDefaultsPerStatusAndField();
		if (statusSpecific != null && statusSpecific.size() > 0) {
			// The initial capacity assumes about 32 fields per status, for example 4 statuses give
			// 128. It only sizes the list and does not limit it.
			List<TrackerLayoutLabelDto> flatList = new ArrayList<TrackerLayoutLabelDto>(statusSpecific.size() * 32);
			for (Map<Integer, TrackerLayoutLabelDto> status : statusSpecific.values()) {
				if (status == null || status.size() <= 0) {
					continue;
				}
				for (TrackerLayoutLabelDto field : status.values()) {
					if (field == null || field.getId() == null) {
						continue;
					}
					// Read-only labels still go into the flat list, but their default value and
					// filter are not rewritten.
					if (referenceReplacements != null && !(field instanceof ReadOnlyDto)) {
						if (StringUtils.isNotBlank(field.getDefaultValue())) {
							field.setDefaultValue(RegexpUtils.replaceAllRegexpMatches(field.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
						}
						if (StringUtils.isNotBlank(field.getFilter())) {
							field.setFilter(RegexpUtils.replaceAllRegexpMatches(field.getFilter(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
						}
					}
					flatList.add(field);
				}
			}
			// Permissions are written before default values, both from the same flattened list of
			// every status and field label.
			trackerLayoutDao.setPermissions(transaction, user, tracker, flatList);
			trackerLayoutDao.setDefaultValues(transaction, user, tracker, trackerConfig, flatList);
		}
	
		// field choice values
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldOptions = trackerConfig.getChoiceFieldValues();
		if (choiceFieldOptions != null && choiceFieldOptions.size() > 0) {
			for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> choices : choiceFieldOptions.entrySet()) {
				TrackerLayoutLabelDto field = trackerConfig.getField(choices.getKey());
				Map<Object, TrackerChoiceOptionDto> fieldChoices = choices.getValue();
				if (field == null || fieldChoices == null || fieldChoices.size() <= 0) {
					continue;
				}
				trackerLayoutDao.setTrackerFieldChoices(user, modifiedAt, field, fieldChoices.values());
			}
		}
	
		// field value combinations
		Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations = trackerConfig.getFieldValueCombinations();
		if (fieldValueCombinations != null && fieldValueCombinations.size() > 0) {
			// Dependency chains are computed once for the whole configuration; each field's chain
			// is looked up by its id, and a field with no chain passes null to the DAO.
			Map<Integer, List<Integer>> fieldDependencies= new DependsOnHierarchy(trackerConfig).getDependencyChains();
			for (Map.Entry<Integer, Set<Map<Integer, String>>> combinedField : fieldValueCombinations.entrySet()) {
				Set<Map<Integer, String>> valueCombinations = combinedField.getValue();
				if (referenceReplacements != null && valueCombinations != null && valueCombinations.size() > 0) {
					for (Map<Integer, String> valueCombination : valueCombinations) {
						if (valueCombination == null || valueCombination.size() <= 0) {
							continue;
						}
						// The rewrite covers the whole combination; if its map rejects setValue,
						// the loop stops at the first entry and that combination keeps its
						// remaining original values, while the rest are still processed.
						try {
							for (Map.Entry<Integer, String> field : valueCombination.entrySet()) {
								field.setValue(RegexpUtils.replaceAllRegexpMatches(field.getValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
							}
						}
						catch (UnsupportedOperationException e) {
							// the map may be unmodifiable, just ignore it
						}
					}
				}
				// Value combinations are stored even when no reference replacements are given; the
				// replacement only rewrites them beforehand.
				trackerFieldDao.setValueCombinations(user, trackerConfig, fieldDependencies.get(combinedField.getKey()), valueCombinations);
			}
		}
	
		// status transitions
		List<WorkflowTransitionDto> transitions = trackerConfig.getTransitions();
		if (transitions != null && transitions.size() > 0) {
			for (WorkflowTransitionDto transition : transitions) {
				if (transition == null || transition instanceof ReadOnlyDto) {
					continue;
				}
				if (resetOwner || transition.getOwner() == null) {
					transition.setCreatedAt(modifiedAt);
					transition.setOwner(user);
					transition.setLastModifiedBy(user);
				}
				List<WorkflowActionDto> actions = transition.getActions();
				if (referenceReplacements != null && actions != null && actions.size() > 0) {
					for (WorkflowActionDto action : actions) {
						if (action == null || action instanceof ReadOnlyDto) {
							continue;
						}
						Map<String, Object> attributes = action.getAttributes();
						if (attributes != null && attributes.size() > 0) {
							// The attribute names are copied into a sorted set before setAttribute
							// is called, so the attribute map is never changed while its key set
							// is iterated, and names are handled in a fixed order.
							Set<String> names = new TreeSet<String>(attributes.keySet());
							for (String name : names) {
								Object value = action.getAttribute(name);
								if (value instanceof String) {
									action.setAttribute(name, RegexpUtils.replaceAllRegexpMatches((String)value, ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
								}
							}
						}
	
						List<TrackerLayoutLabelDto> parameters = action.getParameters();
						if (parameters != null && parameters.size() > 0) {
							for (TrackerLayoutLabelDto parameter : parameters) {
								// Parameters and field updates with a null default value are
								// skipped, since there is nothing to rewrite.
								if (parameter == null || parameter.getDefaultValue() == null || parameter instanceof ReadOnlyDto) {
									continue;
								}
								parameter.setDefaultValue(RegexpUtils.replaceAllRegexpMatches(parameter.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
							}
						}
						List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
						if (updates != null && updates.size() > 0) {
							for (TrackerLayoutLabelDto update : updates) {
								if (update == null || update.getDefaultValue() == null || update instanceof ReadOnlyDto) {
									continue;
								}
								update.setDefaultValue(RegexpUtils.replaceAllRegexpMatches(update.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
							}
						}
					}
				}
			}
			// All transitions are stored, including read-only ones that were skipped during
			// rewriting.
			workflowTransitionDao.setStateTransitions(user, modifiedAt, tracker, transitions);
		}
	
		// workflow escalation rules
		Map<String, List<TrackerItemEscalationRuleDto>> escalations = trackerConfig.getEscalationRules();
		if (escalations != null && escalations.size() > 0) {
			trackerItemEscalationDao.setEscalationRules(user, tracker, escalations);
		}
	
		// notification configuration
		Collection<TrackerNotificationDto> notifications = trackerConfig.getNotifications();
		if (notifications != null && notifications.size() > 0) {
			// Notifications are only replaced when the configuration has some; an empty or null
			// collection leaves the existing ones as they are.
			trackerDao.setTrackerNotificationConfig(tracker.getId(), null, notifications);
		}
	}

	public void setTrackerItemCustomFields(ReferenceReplacements referenceReplacements, Object trackerItems) {
		// Item custom fields are rewritten in place and nothing is persisted here; any argument
		// that is not a collection is ignored.
		if (referenceReplacements != null && trackerItems instanceof Collection<?>) {
			Collection<TrackerItemDto> items = (Collection<TrackerItemDto>)trackerItems;
			if (items.size() > 0) {
				for (TrackerItemDto item : items) {
					if (item == null || item instanceof ReadOnlyDto) {
						continue;
					}
					Map<Integer, String> customFields = item.getCustomFields();
					if (customFields != null && customFields.size() > 0) {
						for (Map.Entry<Integer, String> field : customFields.entrySet()) {
							field.setValue(RegexpUtils.replaceAllRegexpMatches(field.getValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
						}
					}
				}
			}
		}
	}

	public WorkTimeCalendar getWorkTimeCalender(UserDto user, Integer trackerId) {
		TrackerDto tracker = findById(user, trackerId);

		// Returns null when the tracker is not found.
		return tracker != null
				? projectManager.getWorkTimeCalender(user, tracker.getProject().getId())
				: null;
	}

	public TrackerItemsWithFieldValuesDto countTrackerItemsWithFieldValues(UserDto user, Integer trackerId, Collection<?> fields, int resultItemLimit) {
		// Stays null when the tracker id or the fields are null.
		TrackerItemsWithFieldValuesDto result = null;
		if (trackerId != null && fields != null) {
			List<Integer> trackerIds = null;
			NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
			// For a tracker with derived trackers, items are counted across the whole subtree; the
			// collector's second argument includes the tracker itself. Otherwise only the tracker
			// itself is counted.
			if (node != null && node.hasChildren()) {
				NodeHierarchy.NodeIdCollector derivedTrackerIds = new NodeHierarchy.NodeIdCollector();
				node.traverseDown(derivedTrackerIds, true);
				trackerIds = derivedTrackerIds;
			} else {
				trackerIds = Collections.singletonList(trackerId);
			}
			result = trackerItemManager.getTrackerItemDao().countTrackerItemsWithFieldValues(user, trackerIds, fields, resultItemLimit);
		}
		return result;
	}

	protected void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, Date date, List<TrackerLayoutDto> layouts) throws RejectedExecutionException, TimeoutException {
		if (layouts != null && !layouts.isEmpty()) {
			for (TrackerLayoutDto layout : layouts) {
				trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, date, layout.getTracker(), layout, null);
			}
		}
	}

	/**
	 * Rebase the child trackers of the given trackers, which are not removed themselves, onto the nearest remaining template.
	 * 
	 * @param trackerIds ids of the removed trackers, collected from the given trackers if null
	 * @param templates trackers which are removed
	 * @return original layout settings of the trackers before the reset took place
	 * @throws Exception when resetting layout fails
	 */
	protected List<TrackerLayoutDto> removeTemplates(TransactionStatus transaction, UserDto user, Collection<Integer> trackerIds, List<TrackerDto> templates) throws Exception {
		List<TrackerLayoutDto> affectedLayouts = Collections.emptyList();
		if (templates != null && templates.size() > 0) {
			affectedLayouts = new ArrayList<TrackerLayoutDto>();
			if (trackerIds == null) {
				// With no ids given, only the templates in this call count as removed; a caller
				// removing more trackers must pass all their ids, or children could be rebased
				// onto a template that is also going away.
				trackerIds = PersistenceUtils.grabIdSet(templates);
			}
			for (TrackerDto tracker : templates) {
				NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
				if (node == null || !node.hasChildren()) {
					continue;
				}
				Set<Integer> childIds = PersistenceUtils.grabIdSet(node.getChildren());
				// Children that are themselves being removed are dropped here, so only surviving
				// children are rebased.
				childIds.removeAll(trackerIds);
				if (childIds.size() > 0) {
					// The ancestor path minus the removed trackers gives the candidate templates,
					// and the first remaining one is used; if all are removed, children are
					// rebased onto a null template.
					List<Integer> templateIds = PersistenceUtils.grabIds(node.getPath());
					templateIds.removeAll(trackerIds);
					affectedLayouts.addAll(resetTrackerTemplate(transaction, user, childIds, templateIds.size() > 0 ? templateIds.get(0) : null));
				}
				
			}
		}
		return affectedLayouts;
	}

	/**
	 * Reset (update) tracker layout settings of a collection of trackers so that the given template is used as per tracker configuration instead of the original one.
	 * 
	 * @return original layout settings of the trackers before the reset took place
	 */
	protected List<TrackerLayoutDto> resetTrackerTemplate(TransactionStatus transaction, UserDto user, Collection<Integer> trackerIds, Integer templateId) {
		List<TrackerLayoutDto> result = Collections.emptyList();
		List<TrackerDto> trackers = trackerDao.findById(trackerIds);
		if (trackers != null && trackers.size() > 0) {
			result = new ArrayList<TrackerLayoutDto>(trackers.size());
			for (TrackerDto tracker : trackers) {
				// Trackers already using the requested template are skipped, as are those with a
				// deleted level of 9999 or more; compareInteger also lets a null template id match
				// a tracker that has none.
				if (tracker == null || tracker.getDeletedLevel() >= 9999 || IdentifiableDto.compareInteger(tracker.getTemplateId(), templateId) == 0) {
					continue;
				}
				TrackerLayoutDto oldLayout = rebaseTrackerSettings(transaction, user, tracker, templateId);
				if (oldLayout != null) {
					result.add(oldLayout);
				}
			}
		}
		return result;
	}

	protected TrackerLayoutDto rebaseTrackerSettings(TransactionStatus transaction, UserDto user, TrackerDto tracker, Integer templateId) {
		NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
		// A tracker with no parent in the hierarchy is not rebased and yields null, and
		// resetTrackerTemplate then leaves it out of its result.
		if (node == null || node.getParentId() == null) {
			return null;
		}
		
		// All current settings are read before the tracker is updated, because the update and the
		// layout copy below replace them; the captured values are then written back onto the
		// rebased tracker.
		BasicLayoutDto layout = getBasicLayout(tracker.getId());
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true);
		Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
		Map<List<Integer>, Set<Map<Integer, String>>> fieldValueCombis = trackerFieldDao.getFieldValueCombinations(layout);
		List<AccessPermissionDto> nodePerms = artifactManager.getAccessPermissions(tracker.getId());
		Collection<TrackerNotificationDto> notifications = trackerDao.getTrackerNotificationConfig(tracker.getId(), null);
		List<TrackerViewDto> views = trackerViewDao.getTrackerViews(null, tracker);
		
		// change the tracker being overwritten
		tracker = (TrackerDto)tracker.clone();
		tracker.setTemplateId(templateId);
		tracker.setLastModifiedBy(user);
		tracker.setLastModifiedAt(new Date());
		tracker.setComment(null);
		trackerDao.update(tracker);
		
		// re-use exported tracker layout data to create the new layout
		trackerLayoutDao.copyLayoutData(user, tracker, tracker, layout, choices, fieldValueCombis);
		
		// set tracker views again
		trackerViewDao.setTrackerViews(user, tracker, views);
		
		// set back whatever was removed because the reset and which makes sense to be preserved
		workflowTransitionDao.setStateTransitions(user, tracker.getLastModifiedAt(), tracker, transitions);
		trackerItemEscalationDao.setEscalationRules(user, tracker, escalationRules);

		// restore access permissions
		artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, nodePerms);

		// restore tracker notification configuration
		trackerDao.setTrackerNotificationConfig(tracker.getId(), null, notifications);
		
		// The returned layout is the one read before the rebase, so callers get the settings as
		// they were before the reset.
		return layout;
	}

	/**
	 * Reset only special fields of the tracker such as workflow, layout, status, pickup fields configuration.
	 * @throws AccessRightsException
	 */
	public void reset(UserDto user, final TrackerDto tracker, boolean resetWorkflow, final boolean resetLayout, final boolean resetStatus, final boolean resetChoices) throws IllegalArgumentException, AccessRightsException {
		// Returns without doing anything when the user is not an administrator of the tracker.
		if (isUserAdministrator(user, tracker) == null) {
			return;
		}
		// The audit fields are set on the caller's tracker before the transaction, so they are
		// changed even if the reset then fails.
		tracker.setLastModifiedAt(new Date());
		tracker.setLastModifiedBy(user);
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				resetConfiguration(user, tracker, resetWorkflow, resetLayout, resetStatus, resetChoices);
				return null;
			}
		});
	}

	protected void resetConfiguration(UserDto user, TrackerDto tracker, boolean resetWorkflow, boolean resetLayout, boolean resetStatus, boolean resetChoices) throws Exception {
		if (resetWorkflow || resetLayout || resetStatus || resetChoices) {
			// The DAO takes its flags in a different order from this method: layout, status,
			// choices, then workflow.
			trackerDao.reset(tracker, resetLayout, resetStatus, resetChoices, resetWorkflow);
		}
		// After a workflow reset, each target state without its own field permissions receives the
		// tracker's default permissions; states that already have some keep them. Categories are
		// excluded.
		if (resetWorkflow && !tracker.isCategory()) {
			Set<Integer> statusIds = getTransitionTargetStates(tracker);
			if (statusIds != null && statusIds.size() > 0) {
				Collection<TrackerLayoutLabelDto> defaultFieldPermissions = trackerLayoutDao.findPermissionsByTracker(tracker.getId(), null);
				if (defaultFieldPermissions != null && defaultFieldPermissions.size() > 0) {
					Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> existing = trackerLayoutDao.getFieldPermissions(tracker.getId());
					for (Integer statusId : statusIds) {
						Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> statusFieldPermissions = existing.get(statusId);
						if (statusFieldPermissions != null && !statusFieldPermissions.isEmpty()) {
							continue;
						}
						trackerLayoutDao.setPermissions(user, tracker, statusId, defaultFieldPermissions);
					}
				}
			}
		}
	}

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
				TrackerNotificationDto notification = it.next();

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

	/**
	 * Returns the trackers in the project (all projects when null) where the user can add items
	 * and may write the Supervisor field. When a supervisor is given, only trackers that
	 * supervisor can also see are kept. Pull request trackers are dropped from the result.
	 */
	public List<TrackerDto> findTrackersWithWritableSupervisor(UserDto user, ProjectDto project, UserDto supervisor) {
		Set<TrackerTypeDto.Kind> type = EnumSet.of(TrackerTypeDto.Kind.Tracker);
		// Only plain trackers are considered, and the user must hold issue_add on them; the result
		// is narrowed in place by the two retainAll calls below.
		Set<Integer> trackerIds = this.findTrackerIdsWhereUserHasAccess(user, project != null ? project.getId() : null,
																		type, null, null, TrackerPermission.issue_add.bit());

		if (trackerIds != null && trackerIds.size() > 0) {
			if (supervisor != null) {
				Set<Integer> trackersWhereSupervisorCanSeeItems = this.findTrackerIdsByUserAndProject(supervisor, project, type, null, null);
				trackerIds.retainAll(trackersWhereSupervisorCanSeeItems);
			}

			// Skips the field access query once the supervisor filter has emptied the set.
			if (trackerIds.size() > 0) {
				// Both Boolean.TRUE flags ask for field access; the intersection leaves only
				// trackers where the Supervisor field is also open to the user.
				Set<Integer> trackersWithWritableSupervisor = this.findTrackerIdsWhereUserHasFieldAccess(user, project != null ? project.getId() : null,
																										 TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, null, Boolean.TRUE, Boolean.TRUE);
				trackerIds.retainAll(trackersWithWritableSupervisor);
			}

		}

		return this.onlyNotPullRequestTrackers(trackerDao.findById(user, trackerIds));
	}

	/**
	 * Finds the trackers that has a Reference filter set on tracker items.
	 *
	 * @param user
	 *            the user who is running the query.
	 * @param trackerId
	 *            the referenced tracker.
	 * @param fieldPredicate
	 *            to filter the reference fields if any
	 * @return trackers which contain a Reference filter referencing the specified tracker. The field name
	 * is the key in the result map and the trackers are the values.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Integer trackerId, org.apache.commons.collections.Predicate fieldPredicate) {
		// A null tracker id yields an empty immutable map and no query is run.
		return trackerId != null ? findReferencingTrackers(user, Collections.singletonList(trackerId), null, false, fieldPredicate) : Collections.<String, List<TrackerDto>>emptyMap();
	}

	/**
	 * Finds the trackers that has a Reference filter set on tracker items.
	 *
	 * @param user
	 *            the user who is running the query.
	 * @param trackerId
	 *            the referenced tracker.
	 * @param special
	 *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
	 * @return trackers which contain a Reference filter referencing the specified tracker. The field name
	 *         is the key in the result map and the trackers are the values.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(final UserDto user, final Integer trackerId, final Set<SpecialTrackerFilter> special,
			boolean forInsert) {

		return trackerId != null
				? findReferencingTrackers(user, Collections.singletonList(trackerId), special, forInsert,
						null)
				: Collections.<String, List<TrackerDto>> emptyMap();

	}


	/**
	 * Finds the trackers that has a Reference filter set on tracker items.
	 *
	 * @param user
	 *            the user who is running the query.
	 * @param trackerIds
	 *            the trackers to check references.
	 * @param special
	 *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
	 *
	 * @return trackers which contain a Reference filter referencing the specified tracker. The field name
	 *         is the key in the result map and the trackers are the values.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, Set<SpecialTrackerFilter> special, boolean forInsert) {
		return findReferencingTrackers(user, trackerIds, special, forInsert, null);
	}

	/**
	 * Like findReferencingTrackers, but splits each reference's trackers by whether the user may
	 * set the referring field on a new item. TRUE holds trackers with access and FALSE those
	 * without. Trackers whose referring fields are all hidden, or whose reference filters reject
	 * the target's tracker, are left out. A reference whose trackers were all left out is absent
	 * from the result.
	 */
	public Map<String, Map<Boolean, List<TrackerDto>>> findReferencingTrackersForCreation(UserDto user, Integer trackerId, Set<SpecialTrackerFilter> special, boolean forInsert,
			TrackerItemDto targetTrackerItem) {

		if (null == trackerId) {
			return Collections.emptyMap();
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		final Map<String, Map<Boolean, List<TrackerDto>>> result = new HashMap<>();

		final Map<String, List<TrackerDto>> referencingTrackers = findReferencingTrackers(user, Collections.singletonList(trackerId),
				special, forInsert, null);

		// Inverts field id -> tracker ids into tracker id -> referring field ids, so each
		// referencing tracker can test every field that points at trackerId.
		final Map<String, Map<Integer, List<Integer>>> trackerReferenceFields = trackerLayoutDao.findReferencingFields(trackerId);
		final Map<Integer, List<Integer>> trackerIdReferringFieldIdsMap = new HashMap<>();
		for (final Map<Integer, List<Integer>> referringFieldIdTrackerIdsPair : trackerReferenceFields.values()) {
			for (final Map.Entry<Integer, List<Integer>> entrySet : referringFieldIdTrackerIdsPair.entrySet()) {
				Integer referringFieldId = entrySet.getKey();
				List<Integer> trackerIds = entrySet.getValue();

				for (final Integer currentTrackerId : trackerIds) {
					if (trackerIdReferringFieldIdsMap.get(currentTrackerId) == null) {
						trackerIdReferringFieldIdsMap.put(currentTrackerId, new ArrayList<>());
					}
					trackerIdReferringFieldIdsMap.get(currentTrackerId).add(referringFieldId);
				}

			}
		}

		for (final Map.Entry<String, List<TrackerDto>> entrySet : referencingTrackers.entrySet()) {

			final String referencingTrackersKey = entrySet.getKey();
			final List<TrackerDto> trackerDtos = entrySet.getValue();

			final Map<Boolean, List<TrackerDto>> resultPart = new HashMap<Boolean, List<TrackerDto>>();
			for (final TrackerDto tracker : trackerDtos) {

				// Assumes every tracker returned above also appears in this map; a tracker missing
				// from it would make the loop below throw.
				final List<Integer> referringFieldIds = trackerIdReferringFieldIdsMap.get(tracker.getId());
				// Access is OR-ed over all referring fields, so one writable field is enough.
				// hidden stays true only when every referring field is hidden.
				boolean hasReferringAccess = false;
				boolean hidden = true;
				boolean matchesReferenceFilter = true;
				for (final Integer referringFieldId : referringFieldIds) {

					// A transient item stands in for a new item in this tracker; access is tested
					// against it rather than against a stored item.
					TrackerItemDto accessTestTrackerItem = new TrackerItemDto();

					accessTestTrackerItem.setTracker(tracker);

					WorkflowTransitionDto transition = null;
					TrackerLayoutDto layout = null;

					if (tracker.isUsingWorkflow()) {
						// see if we can find a transition for the new item to get the initial status and so the layout
						List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(null, user, accessTestTrackerItem);
						// A single initial transition fixes the new item's status, and that status
						// selects the layout. With several transitions the tracker's default
						// layout is used instead.
						if (null != initialTransitions && initialTransitions.size() == 1) {
							transition = initialTransitions.get(0);
						} else if (null != initialTransitions && initialTransitions.isEmpty()) {
							// no initial transition: no item can be created in this tracker
							hasReferringAccess = false;
						}
					}

					if (null != transition) {
						accessTestTrackerItem.setStatus(transition.getToStatus());
						layout = resolver.getItemLayout(accessTestTrackerItem);
					} else {
						// This is the fallback when there is no workflow or no single initial
						// transition. A null layout here would fail on getField below.
						layout = this.findTrackerLayoutByTracker(user, tracker.getId());
					}

					TrackerLayoutLabelDto referringField = layout.getField(referringFieldId);
					// The level 2 passed here is the access level tested on the new item's
					// referring field.
					final boolean hasAccess = resolver.hasAccess(accessTestTrackerItem, layout, referringField, 2);
					if (hasAccess) {
						hasReferringAccess = true;
					}
					// A null hidden flag counts as visible.
					if (referringField.getHidden() == null || !referringField.getHidden()) {
						hidden = false;
					}

					// Without a target item only access and visibility decide, and reference
					// filters are not evaluated.
					if (null != targetTrackerItem) {
						// only resolve reference filters if we have a target tracker item
						if (hasReferringAccess) {
							BasicLayoutDto referrerLayout = resolver.getBasicLayout(tracker.getId());
							if (null != referrerLayout) {
								// if we have a layout for this tracker with the referring field
								TrackerLayoutLabelDto referrerField = referrerLayout.getField(referringFieldId);
								if (null != referrerField && referringField.getReferenceFilters() != null) {
									// and we have reference filters on the referring field, test them
									FilterPredicate<TrackerItemDto> predicate = trackerItemManager.getPredicate(referringField.getReferenceFilters(), true);
									// The item filter can revoke access already granted, so such a
									// tracker moves into the FALSE group.
									if (!predicate.apply(targetTrackerItem)) {
										hasReferringAccess = false;
									}
									// The tracker level filter instead drops the tracker from the
									// result entirely, whatever its access.
									FilterPredicate<TrackerDto> trackerPredicate = getPredicate(referringField.getReferenceFilters(), true);
									if (!trackerPredicate.apply(targetTrackerItem.getTracker())) {
										matchesReferenceFilter = false;
									}
								}
							}
						}
					}
				}
				if (!hidden && matchesReferenceFilter) {
					if (hasReferringAccess) {
						if (resultPart.get(Boolean.TRUE) == null) {
							resultPart.put(Boolean.TRUE, new ArrayList<TrackerDto>());
						}
						resultPart.get(Boolean.TRUE).add(tracker);
					} else {
						if (resultPart.get(Boolean.FALSE) == null) {
							resultPart.put(Boolean.FALSE, new ArrayList<TrackerDto>());
						}
						resultPart.get(Boolean.FALSE).add(tracker);
					}
				}
			}
			// A reference key is only added when at least one of its trackers survived.
			if (!resultPart.keySet().isEmpty()) {
				result.put(referencingTrackersKey, resultPart);
			}
		}

		return result;
	}

	/**
	 * Finds the trackers that has a Reference filter set on tracker items.
	 * The referencing fields are loaded with a single call.
	 *
	 * @param user
	 *            the user who is running the query
	 * @param trackerIds
	 *            the trackers to check references.
	 * @param special
	 *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
	 * @param fieldPredicate
	 *            to filter the reference fields if any
	 * @return trackers which contain a Reference filter referencing the specified tracker. The field name
	 *         is the key in the result map and the trackers are the values.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, Set<SpecialTrackerFilter> special, boolean forInsert, org.apache.commons.collections.Predicate fieldPredicate) {
		return findReferencingTrackers(user, trackerIds, special, forInsert, fieldPredicate, null);
	}

	/**
	 * Finds the trackers that has a Reference filter set on tracker items.
	 * The referencing fields are loaded with a single call.
	 *
	 * @param user
	 *            the user who is running the query
	 * @param trackerIds
	 *            the trackers to check references.
	 * @param special
	 *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
	 * @param fieldPredicate
	 *            to filter the reference fields if any
	 * @param targetItem
	 *            the prospective target of the reference (can be null)
	 * @return trackers which contain a Reference filter referencing the specified tracker. The field name
	 *         is the key in the result map and the trackers are the values.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, Set<SpecialTrackerFilter> special, boolean forInsert, org.apache.commons.collections.Predicate fieldPredicate, TrackerItemDto targetItem) {
		// Returns the immutable empty map when no referencing fields exist or everything is
		// filtered out; otherwise a TreeMap sorted by reference name.
		Map<String, List<TrackerDto>> result = Collections.emptyMap();
		Map<String, Map<Integer, List<Integer>>> m = this.trackerLayoutDao.findReferencingFields(trackerIds);
		if (m != null && m.size() > 0) {
			Map<String, Set<Integer>> trackerIdsPerReference = new HashMap<String, Set<Integer>>(m.size());
			Set<Integer> allTrackerIds = new TreeSet<Integer>();

			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			for (Map.Entry<String, Map<Integer, List<Integer>>> entry : m.entrySet()) {
				Set<Integer> refTrackerIds = new TreeSet<Integer>();
				for (Map.Entry<Integer, List<Integer>> entry2 : entry.getValue().entrySet()) {
					Integer fieldId = entry2.getKey();
					List<Integer> trackerIdsPerField = entry2.getValue();
					if (trackerIdsPerField != null && trackerIdsPerField.size() > 0) {
						// The common true predicate is skipped to avoid loading a layout per
						// tracker. The list is copied first so the DAO's list is not changed by
						// remove.
						if (fieldPredicate != null && fieldPredicate != PredicateUtils.truePredicate()) {
							trackerIdsPerField = new ArrayList<>(trackerIdsPerField);
							Iterator<Integer> iterator = trackerIdsPerField.iterator();
							while (iterator.hasNext()) {
								if (!fieldPredicate.evaluate(resolver.getTrackerLayout(iterator.next()).getField(fieldId))) {
									iterator.remove();
								}
							}
						}
						allTrackerIds.addAll(trackerIdsPerField);
						refTrackerIds.addAll(trackerIdsPerField);
					}
				}
				if (refTrackerIds.size() > 0) {
					trackerIdsPerReference.put(entry.getKey(), refTrackerIds);
				}
			}
			// Null means no special categories are kept; an empty set makes every contains check
			// below false.
			if (special == null) {
				special = EnumSet.noneOf(SpecialTrackerFilter.class);
			} else if (special.contains(SpecialTrackerFilter.Children)) {
				// With Children requested, the queried trackers themselves are listed under the
				// Parent reference, merged with any existing Parent entry.
				Set<Integer> childTrackerIds = PersistenceUtils.grabIdSet(new Collection[] { trackerIds });
				Set<Integer> refTrackerIds = trackerIdsPerReference.get("Parent");
				if (refTrackerIds != null) {
					refTrackerIds.addAll(childTrackerIds);
				} else {
					trackerIdsPerReference.put("Parent", childTrackerIds);
				}
				allTrackerIds.addAll(childTrackerIds);
			}
			if (trackerIdsPerReference.size() > 0) {
				// all is true only when every special category is requested; then, for an
				// anonymous user, the per tracker filtering is skipped.
				final boolean all = EnumSet.allOf(SpecialTrackerFilter.class).equals(special);
				final EntityCache cache = EntityCache.getInstance(user);
				// Loads all trackers in one batch so the per reference lookups below read from the
				// cache.
				cache.load(EntityCache.TRACKER_TYPE, allTrackerIds);
				result = new TreeMap<String, List<TrackerDto>>();
				for (Map.Entry<String, Set<Integer>> entry : trackerIdsPerReference.entrySet()) {
					List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, entry.getValue());
					if (trackers != null && trackers.size() > 0) {
						if (user != null || !all) {
							for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
								TrackerDto tracker = it.next();
								try{
									if(forInsert){
										// For inserts a license veto throws ChangeVetoedException,
										// which removes the tracker below.
										checkUserLicense(null, user, tracker, 1);
									}
									// A tracker is dropped when any of these holds: the user lacks
									// issue_add for an insert, or it is invisible and neither
									// Invisible nor Branch was asked for, or it is a worklog, test
									// run or repository tracker whose category was not asked for.
									if ((user != null && forInsert && !cache.hasAccess(tracker, TrackerPermission.issue_add.bit())) || (Boolean.FALSE.equals(tracker.getVisible()) && !special.contains(SpecialTrackerFilter.Invisible) && !special.contains(SpecialTrackerFilter.Branch)) || (TrackerTypeDto.WORKLOG.isInstance(tracker) && !special.contains(SpecialTrackerFilter.Worklog)) || (TrackerTypeDto.TESTRUN.isInstance(tracker) && !special.contains(SpecialTrackerFilter.Testruns))
											|| (TrackerTypeDto.isRepositoryType(tracker.getType()) && !special.contains(SpecialTrackerFilter.Repositories))) {
										it.remove();
									}
								} catch (ChangeVetoedException ex) {
									it.remove();
								}
							}
						}

						if (trackers.size() > 0) {
							result.put(entry.getKey(), trackers);
						}
					}
				}
			}

		}

		return result;
	}

	/**
	 * Extracts all DIRECTLY referenced Tracker DTOs specified with {@link ReferenceFilterDto filters} on the provided {@link TrackerLayoutLabelDto tracker field}.
	 * A tracker filter yields that tracker, a project filter yields the trackers of that project matching the filter name.
	 *
	 * @param field the tracker field whose {@link TrackerLayoutLabelDto#getReferenceFilters()} considered
	 * @return the referenced Tracker DTOs or an empty collection (never <code>null</code>)
	 */
	public Collection<TrackerDto> getOutgoingReferencedTrackers(final UserDto user, final TrackerLayoutLabelDto field) {
		// Returns trackers the field's filters point to directly, never null. Only filters on
		// tracker items count. A tracker filter adds that tracker, and a project filter adds the
		// project's trackers matching the filter name.
		final Collection<TrackerDto> targets = new ArrayList<TrackerDto>(0);
		final Collection<? extends ReferenceFilterDto> filters = field.getReferenceFilters();
		if (filters != null && filters.size() > 0) {
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null) {
					if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
						final TrackerDto tracker = this.findById(user, filter.getReference().getId());
						if (tracker != null) {
							targets.add(tracker);
						}
					} else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						targets.addAll(this.findTrackers(user, filter.getReference().getId(), filter.getName()));
					}
				}
			}
		} else if (field.getId().intValue() == 76) {
			// without filters, field 76 references its own tracker
			targets.add(this.findById(user, field.getTrackerId()));
		}
		// Removes any null left by lookups, such as a failed findById for field 76's own tracker.
		Iterators.removeIf(targets.iterator(), Predicates.<TrackerDto>isNull());
		return targets;
	}

	/**
	 * Returns all directly referenced Trackers of a tracker grouped by tracker fields
	 *
	 * @param trackerId the tracker whose referenced trackers considered
	 * @return the referenced trackers or an empty map (never <code>null</code>)
	 */
	public Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> getOutgoingReferenceFields(final UserDto user, final Integer trackerId) {
		// Groups each field's outgoing targets by tracker type; fields with no targets are not
		// keys in the map.
		if (trackerId == null) {
			return Collections.emptyMap();
		}

		final Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> targetsPerFieldAndType = new HashMap<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>>();
		// The tracker must have a basic layout; a null layout would fail on getFields.
		final TrackerLayoutDto layout = getBasicLayout(trackerId);

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			final Collection<TrackerDto> targets = this.getOutgoingReferencedTrackers(user, field);
			if (targets != null && targets.size() > 0) {
				Map<TrackerTypeDto, Set<TrackerDto>> targetsPerType = targetsPerFieldAndType.get(field);
				if (targetsPerType == null) {
					targetsPerFieldAndType.put(field, targetsPerType = new HashMap<TrackerTypeDto, Set<TrackerDto>>(8));
				}
				for (TrackerDto target : targets) {
					if (target != null) {
						Set<TrackerDto> targetGroup = targetsPerType.get(target.getType());
						if (targetGroup == null) {
							targetsPerType.put(target.getType(), targetGroup = new HashSet<TrackerDto>());
						}
						targetGroup.add(target);
					}
				}
			}
		}
		return targetsPerFieldAndType;
	}

	/**
	 * Uses the artifact scope as the path. When it is blank, a localized default is used instead,
	 * chosen by whether the tracker is a repository.
	 */
	public String getPath(Locale locale, TrackerDto tracker) {
		String path = artifactManager.getScope(tracker);
		if (tracker != null && StringUtils.isBlank(path)) {
			if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
				path = this.getText(locale, "SCM Repositories", "SCM Repositories");
			} else {
				path = this.getText(locale, "Trackers", "Trackers");
			}
		}
		return path;
	}

	/**
	 * Non repository tracker names are looked up as the message key tracker.<name>.label, with the
	 * trimmed name as fallback. A blank name gives null.
	 */
	public String getName(Locale locale, TrackerDto tracker) {
		String name = tracker != null ? StringUtils.trimToNull(tracker.getName()) : null;
		if (name != null && !TrackerTypeDto.isRepositoryType(tracker.getType())) {
			name = this.getText(locale, "tracker." + tracker.getName() + ".label", name);
		}
		return name;
	}

	/**
	 * An explicit description wins. Otherwise non repository trackers get the
	 * tracker.<name>.tooltip message, which falls back to an empty string.
	 */
	public String getDescription(Locale locale, TrackerDto tracker) {
		String name = tracker != null ? StringUtils.trimToNull(tracker.getName()) : null;
		String desc = tracker != null ? StringUtils.trimToNull(tracker.getDescription()) : null;
		if (desc == null && name != null && !TrackerTypeDto.isRepositoryType(tracker.getType())) {
			desc = this.getText(locale, "tracker." + tracker.getName() + ".tooltip", "");
		}
		return desc;
	}

	/**
	 * Works on a clone so the passed DTO, which may be shared, is not altered. A null locale or
	 * tracker is returned unchanged.
	 */
	public TrackerDto localize(Locale locale, TrackerDto tracker) {
		if (locale != null && tracker != null) {
			// getName and getDescription read the clone's original name, so setName must stay
			// after the path and before the description only with that in mind.
			tracker = (TrackerDto) tracker.clone();
			tracker.setScopeName(getPath(locale, tracker));
			tracker.setName(getName(locale, tracker));
			tracker.setDescription(getDescription(locale, tracker));
		}
		return tracker;
	}

	/**
	 * Trackers equal under the comparator, that is the same project name and path, collapse into
	 * one entry. Null trackers are skipped.
	 */
	public TreeSet<TrackerDto> getLocalizedTrackerSet(Collection<? extends TrackerDto> trackers, Locale locale, TrackerComparator comparator) {
		TreeSet<TrackerDto> result = new TreeSet<TrackerDto>(comparator);
		if (trackers != null && trackers.size() > 0) {
			for (TrackerDto tracker : trackers) {
				if (tracker != null) {
					result.add(this.localize(locale, tracker));
				}
			}
		}
		return result;
	}

	/**
	 * Returns a collection of possible reference types for the given {@link TrackerDto} instances. The keys
	 * in the resulting {@link Map} are {@link LabelValueBean} instances used to select one of the reference
	 * types. The value-parts of {@link LabelValueBean}s contain encoded information used by the calling
	 * Javascript code; - examples: "", "1089|", "upstream_revision_id|3053". The values in the resulting
	 * {@link Map} are sets of {@link TrackerDto} instances that satisfy the given reference type.
	 *
	 * @param user user to use when selecting linked trackers
	 * @param locale locale to use for building reference type descriptions
	 * @param trackers list of source {@link TrackerDto} instances whose references we are looking for
	 * @param outgoing if {@code true} and exactly one tracker is given, include its outgoing references
	 * @param incoming special tracker filters for incoming references, or {@code null} to skip incoming references
	 * @param itemsLabel description to use for tracker item references that use direct
	 *        tracker reference fields; e.g. {@code "tracker.type.Issue.plural"} resulting labels to describe
	 *        references like "Issues". If this parameter is {@code null}, no combined entries are added.
	 *
	 * @return a {@link Map} containing entries of a single or more {@link LabelValueBean}-s and their set
	 *         of referenced {@link TrackerDto} instances; or an empty {@link Map} if none were found
	 */
	public Map<LabelValueBean, Set<TrackerDto>> getReferenceTypes(final UserDto user,
			final Locale locale, final Collection<?> trackers, final boolean outgoing,
			final Set<SpecialTrackerFilter> incoming, final String itemsLabel) {
		// Stays an immutable empty map when no ids or no field labels are found, so callers must
		// not add to it.
		Map<LabelValueBean, Set<TrackerDto>> result = Collections.emptyMap();
		final List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			final Collator collator = Collator.getInstance(locale);
			final TrackerComparator comparator = new TrackerComparator(collator);
			final Map<String, String> fieldLabels = new HashMap<String, String>();
			final Set<TrackerTypeDto> trackerTypes = new HashSet<TrackerTypeDto>();

			// Resolve outgoing references for a single source tracker
			Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> targetsPerFieldAndType = Collections.emptyMap();
			// Outgoing references are only resolved for a single source tracker; with several
			// trackers the flag is ignored.
			if (outgoing && trackerIds.size() == 1) {
				targetsPerFieldAndType = getOutgoingReferenceFields(user, trackerIds.get(0));
				for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outref : targetsPerFieldAndType.entrySet()) {
					trackerTypes.addAll(outref.getValue().keySet());
					final TrackerLayoutLabelDto field = outref.getKey();
					// Field labels are keyed by the field label, so outgoing and incoming fields
					// with the same name share one localized label.
					fieldLabels.put(field.getLabel(), getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
				}
			}

			// Incoming references from referencing trackers
			Set<TrackerTypeDto> sourceTypes = Collections.emptySet();
			Map<String, Map<TrackerTypeDto, Set<TrackerDto>>> sourcesPerFldNameAndType = Collections.emptyMap();
			if (incoming != null) {
				final Map<String, List<TrackerDto>> referencingTrackers = findReferencingTrackers(user, trackerIds, incoming, false, null);
				if (referencingTrackers != null && referencingTrackers.size() > 0) {
					sourcesPerFldNameAndType = new HashMap<String, Map<TrackerTypeDto, Set<TrackerDto>>>(referencingTrackers.size());
					sourceTypes = new HashSet<TrackerTypeDto>();
					for (Map.Entry<String, List<TrackerDto>> refField : referencingTrackers.entrySet()) {
						final Map<TrackerTypeDto, Set<TrackerDto>> sourcesPerType = new HashMap<TrackerTypeDto, Set<TrackerDto>>(8);
						for (TrackerDto source : refField.getValue()) {
							Set<TrackerDto> sourceGroup = sourcesPerType.get(source.getType());
							if (sourceGroup == null) {
								sourceTypes.add(source.getType());
								trackerTypes.add(source.getType());
								// One set per tracker type is created the first time that type is
								// seen for this field; the same check also records the type in
								// sourceTypes and trackerTypes.
								sourcesPerType.put(source.getType(), sourceGroup = new HashSet<TrackerDto>(refField.getValue().size()));
							}
							sourceGroup.add(source);
						}
						fieldLabels.put(refField.getKey(), getText(locale, "tracker.field." + refField.getKey() + ".label", refField.getKey()));
						sourcesPerFldNameAndType.put(refField.getKey(), sourcesPerType);
					}
				}
			}

			// Construct the map of interest to return
			if (fieldLabels.size() > 0) {
				result = new LinkedHashMap<LabelValueBean, Set<TrackerDto>>(32);

				// Add the "Any" entry, if item references are enabled
				if (itemsLabel != null) {
					// LinkedHashMap keeps insertion order, so this "Any" entry comes first and the
					// order of the puts below is the order shown to the caller.
					result.put(new LabelValueBean(getText(locale, "tracker.filter.Any.label", "Any"), ""), Collections.EMPTY_SET);
				}

				// Order reference fields by their localized labels
				final List<String> orderedFields = new ArrayList<String>(fieldLabels.keySet());
				if (orderedFields.size() > 0) {
					Collections.sort(orderedFields, new Comparator<String>() {
						@Override
						public int compare(String fldName1, String fldName2) {
							// Sorts field names by their localized labels, not by the raw names.
							return collator.compare(fieldLabels.get(fldName1), fieldLabels.get(fldName2));
						}
					});
				}

				// Localized plural type names, sorted by the collator
				final TreeMap<String, TrackerTypeDto> localizedTypes = new TreeMap<String, TrackerTypeDto>(collator);
				for (TrackerTypeDto trackerType : trackerTypes) {
					localizedTypes.put(getText(locale, "tracker.type." + trackerType.getName() + ".plural", trackerType.getName() + "s"), trackerType);
				}

				if (targetsPerFieldAndType.size() > 0) {
					for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> field : targetsPerFieldAndType.entrySet()) {
						boolean first = true;
						for (Map.Entry<String, TrackerTypeDto> localizedType : localizedTypes.entrySet()) {
							final TrackerTypeDto trackerType = localizedType.getValue();
							final Set<TrackerDto> targets = field.getValue().get(trackerType);
							if (targets != null) {
								String label = fieldLabels.get(field.getKey().getLabel());
								String value = field.getKey().getId() + "|";
								if (first) {
									first = false;
									// Add single reference type for the single source tracker
									if (itemsLabel != null && field.getValue().size() > 1) {
										result.put(new LabelValueBean(label, value), targets);
									}
								}
								// The tracker type id appended to the value restricts the reference to items of that type
								label = getText(locale, "issue.references.via.field.of.type", "{0} ({1})", label, localizedType.getKey());
								// Worked example: field id 1089 and type id 3 give the value
								// "1089|3".
								value = value + trackerType.getId();
								result.put(new LabelValueBean(label, value), getLocalizedTrackerSet(targets, locale, comparator));
							}
						}
					}
				}

				// Incoming references
				if (sourcesPerFldNameAndType.size() > 0) {
					if (itemsLabel != null) {
						// Same key as the earlier "Any" entry, so this put replaces its value and
						// keeps its first position.
						result.put(new LabelValueBean(getText(locale, "tracker.filter.Any.label", "Any"), ""), Collections.EMPTY_SET);
						// With more than one source type, add combined entries per field
						if (sourceTypes.size() > 1) {
							String issues = getText(locale, StringUtils.defaultIfEmpty(itemsLabel, "tracker.type.Issue.plural"), "Issues");
							result.put(new LabelValueBean(issues, "|"), Collections.EMPTY_SET);
							for (String fldName : orderedFields) {
								final Map<TrackerTypeDto, Set<TrackerDto>> sourceGroups = sourcesPerFldNameAndType.get(fldName);
								if (sourceGroups != null && sourceGroups.size() > 1) {
									final String label = getText(locale, "issue.references.from.type.with.field", "{0} with {1}", issues, fieldLabels.get(fldName));
									final String value = fldName + "|";
									final Set<TrackerDto> sources = new HashSet<TrackerDto>(32);
									for (Set<TrackerDto> sourceGroup : sourceGroups.values()) {
										sources.addAll(sourceGroup);
									}
									result.put(new LabelValueBean(label, value), getLocalizedTrackerSet(sources, locale, comparator));
								}
							}
						}
					}

					for (Map.Entry<String, TrackerTypeDto> localizedType : localizedTypes.entrySet()) {
						final TrackerTypeDto trackerType = localizedType.getValue();
						for (String fldName : orderedFields) {
							final Map<TrackerTypeDto, Set<TrackerDto>> sourceGroups = sourcesPerFldNameAndType.get(fldName);
							if (sourceGroups != null) {
								final Set<TrackerDto> sources = sourceGroups.get(trackerType);
								if (sources != null) {
									final TreeSet<TrackerDto> trackerSet = getLocalizedTrackerSet(sources, locale, comparator);
									final String label = getText(locale, "issue.references.from.type.with.field", "{0} for {1}", localizedType.getKey(), fieldLabels.get(fldName));
									// Example: field "upstream_revision_id" with type id 3053
									// gives "upstream_revision_id|3053".
									final String value = fldName + "|" + trackerType.getId();
									final String title = getText(locale, "issue.references.from.type.with.field.title",
											"Tracker <b>{0}</b> for field <b>{1}</b>", trackerSet.first().getName(), fldName);
									result.put(new LabelValueBean(label, value, title), trackerSet);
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
	 * Returns a collection of possible reference types for the given {@link TrackerDto} instance. The keys
	 * in the resulting {@link Map} are {@link LabelValueBean} instances used to select one of the reference
	 * types. The value-parts of {@link LabelValueBean}s contain encoded information used by the calling
	 * Javascript code; - examples: "", "1089|", "upstream_revision_id|3053". The values in the resulting
	 * {@link Map} are sets of {@link TrackerDto} instances that satisfy the given reference type.
	 *
	 * @param user user to use when selecting linked trackers
	 * @param locale locale to use for building reference type descriptions
	 * @param trackerId id of the source {@link TrackerDto} instance whose references we are looking for
	 * @param outgoing if {@code true}, include outgoing references
	 * @param incoming special tracker filters for incoming references, or {@code null} to skip incoming references
	 * @param itemsLabel description to use for tracker item references that use direct
	 *        tracker reference fields; e.g. {@code "tracker.type.Issue.plural"} resulting labels to describe
	 *        references like "Issues". If this parameter is {@code null}, no combined entries are added.
	 *
	 * @return a {@link Map} containing entries of a single or more {@link LabelValueBean}-s and their set
	 *         of referenced {@link TrackerDto} instances; or an empty {@link Map} if none were found
	 */
	public Map<LabelValueBean, Set<TrackerDto>> getReferenceTypes(final UserDto user,
			final Locale locale, final Integer trackerId, final boolean outgoing,
			final Set<SpecialTrackerFilter> incoming, final String itemsLabel) {
		// A null id yields an empty map instead of a lookup.
		return trackerId != null ? getReferenceTypes(user, locale, Collections.singletonList(trackerId), outgoing, incoming, itemsLabel) : Collections.<LabelValueBean, Set<TrackerDto>>emptyMap();
	}

	/**
	 * Given that {@code field1} and {@code field2} are item reference fields, return the tracker reference
	 * types that exist among the trackers referenced by {@code field1} and trackers referenced by field
	 * {@code field2}.
	 *
	 * @param user user to use for evaluating field references
	 * @param locale locale to use for constructing localized names from i18n bundle resources
	 * @param field1 {@link TrackerLayoutLabelDto} item reference field to use as a source tracker reference
	 *        when looking for incoming references
	 * @param field2 {@link TrackerLayoutLabelDto} item reference field to use as a target tracker reference
	 *        when looking for incoming references
	 *
	 * @return a {@link Map} containing source trackers as keys to reference type names as {link
	 *         LabelValueBean}-s including values encoded for the Javascript calling code and target
	 *         {@link TrackerDto}-s found as a {@link Set} in the reference type name
	 */
	public Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> getReferencesBetweenTrackerItemReferenceFields(
			final UserDto user, final Locale locale, final TrackerLayoutLabelDto field1, final TrackerLayoutLabelDto field2) {
		Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> result = Collections.emptyMap();
		if (field1 != null && EntityCache.TRACKER_ITEM_TYPE.equals(field1.getReferenceType())
				&& field2 != null && EntityCache.TRACKER_ITEM_TYPE.equals(field2.getReferenceType()) && !IdentifiableDto.equals(field1, field2)) {
			final Collection<TrackerDto> trackers1 = evaluate(user, field1.getReferenceFilters(), null);
			if (trackers1 != null && trackers1.size() > 0) {
				final List<TrackerDto> trackers2 = evaluate(user, field2.getReferenceFilters(), null);
				if (trackers2 != null && trackers2.size() > 0) {
					result = new LinkedHashMap<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>>(trackers1.size());
					for (TrackerDto tracker : trackers1) {
						// Called with itemsLabel null, so no "Any" or combined entries appear;
						// each reference set is narrowed below.
						final Map<LabelValueBean, Set<TrackerDto>> references = getReferenceTypes(user, locale, tracker.getId(), true, EnumSet.allOf(SpecialTrackerFilter.class), null);
						if (references != null && references.size() > 0) {
							for (final Iterator<Map.Entry<LabelValueBean, Set<TrackerDto>>> it = references.entrySet().iterator(); it.hasNext();) {
								final Map.Entry<LabelValueBean, Set<TrackerDto>> reference = it.next();
								// This narrows the returned sets in place, so each entry then
								// holds only trackers also referenced by field2.
								reference.getValue().retainAll(trackers2);
								if (reference.getValue().isEmpty()) {
									// Entries with no target left in field2 are dropped, and a
									// tracker with no remaining references is left out of the
									// result.
									it.remove();
								}
							}
							if (references.size() > 0) {
								result.put(tracker, references);
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public Integer getEntityTypeId() {
		return EntityCache.TRACKER_TYPE;
	}

	@Override
	public List<TrackerDto> evaluate(final UserDto user, final ReferenceFilterDto filter, final LocalString pattern) {
		// A filter of another entity type yields an empty list rather than an error.
		return filter != null && getEntityTypeId().equals(filter.getTypeId()) ?
				evaluate(user, Collections.singletonList(filter), pattern) : Collections.<TrackerDto>emptyList();
	}

	@Override
	public List<TrackerDto> evaluate(final UserDto user, final Collection<? extends ReferenceFilterDto> filters, final LocalString pattern) {
		List<TrackerDto> result = Collections.emptyList();
		if (filters != null && filters.size() > 0) {
			final Set<Integer> trackerIds = new TreeSet<Integer>();
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && (getEntityTypeId().equals(filter.getTypeId()) ||
						EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null)) {
					// A filter with no reference or a project reference is a name/type query; a
					// tracker reference contributes its id directly.
					if (filter.getReference() == null || EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						final List<TrackerDto> found = findTrackers(user, filter.getReference() != null ? filter.getReference().getId() : null, filter.getName());
						if (found != null && found.size() > 0) {
							trackerIds.addAll(PersistenceUtils.grabIds(found));
						}
					} else if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId()) && filter.getReference().getId() != null) {
						trackerIds.add(filter.getReference().getId());
					}
				}
			}
			// The TreeSet merges duplicate ids from several filters and keeps them in ascending id
			// order for the lookup.
			result = findById(user, trackerIds);
			// The pattern filter needs a locale and non-blank text; a name matches if it contains
			// the pattern text, ignoring case.
			if (pattern != null && pattern.getLocale() != null && StringUtils.isNotBlank(pattern.toString()) && result.size() > 0) {
				final List<TrackerDto> matching = new ArrayList<TrackerDto>(result.size());
				for (TrackerDto tracker : result) {
					if (tracker != null && StringUtils.containsIgnoreCase(getName(pattern.getLocale(), tracker), pattern.getString())) {
						matching.add(tracker);
					}
				}
				result = matching;
			}
		}
		return result;
	}

	@Override
	public PaginatedDtoList<TrackerDto> evaluate(final UserDto user, final Collection<? extends ReferenceFilterDto> filters,
			final LocalString pattern, final PaginatedDtoList<?> page) {
		return PaginatedDtoList.getPage(evaluate(user, filters, pattern), page);
	}

	@Override
	public FilterPredicate<TrackerDto> getPredicate(final Collection<? extends ReferenceFilterDto> filters) {
		return getPredicate(filters, false);
	}

	public FilterPredicate<TrackerDto> getPredicate(final Collection<? extends ReferenceFilterDto> filters, final boolean checkBranchrestrictions) {
		// With no usable filters the predicate matches nothing.
		FilterPredicate<TrackerDto> result = FilterPredicates.alwaysFalse();
		if (filters != null && filters.size() > 0) {
			final List<FilterPredicate<TrackerDto>> predicates = new ArrayList<FilterPredicate<TrackerDto>>(filters.size());
			final Set<Integer> trackerIds = new TreeSet<Integer>();
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && (getEntityTypeId().equals(filter.getTypeId()) ||
						EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null)) {
					if (filter.getReference() == null || EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						final TrackerPredicate predicate = new TrackerPredicate(filter.getReference() != null ? filter.getReference().getId() : null, filter.getName());
						predicate.setCheckBranchrestrictions(checkBranchrestrictions);
						predicates.add(predicate);
					} else if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId()) && filter.getReference().getId() != null) {
						trackerIds.add(filter.getReference().getId());
					}
				}
			}
			if (trackerIds.size() > 0) {
				// Explicit tracker ids are gathered into one predicate placed first in the OR
				// chain.
				predicates.add(0, new TrackerPredicate(trackerIds));
			}
			// A single predicate is used as is; two or more are combined with OR.
			if (predicates.size() > 1) {
				result = FilterPredicates.or(predicates);
			} else if (predicates.size() > 0) {
				result = predicates.get(0);
			}
		}
		return result;
	}

	/**
	 * Find a list of trackers that match the conditions given in <code>qualifier</code>,
	 * which is a comma separated list of terms which can be:
	 * <ul>
	 *   <li><strong>tracker type name</strong>: {@link TrackerTypeDto}</li>
	 *   <li><strong>permission name</strong>: {@link TrackerPermission} (for the requesting user)</li>
	 * </ul>
	 * @param user to return trackers for
	 * @param projectId is an optional parameter, which may restrict the search to the given project.
	 * @param qualifier comma separated list of tracker type and permission names
	 * @return list of {@link TrackerDto}
	 */
	public List<TrackerDto> findTrackers(final UserDto user, final Integer projectId, final String qualifier) {
		final EnumSet<TrackerPermission> permissions = EnumSet.noneOf(TrackerPermission.class);
		Set<Integer> typeIds = null;

		List<TrackerDto> result = Collections.emptyList();
		if (StringUtils.isNotBlank(qualifier)) {
			final StringTokenizer parser = new StringTokenizer(qualifier, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					final TrackerTypeDto type = TrackerTypeDto.valueOf(token);
					if (type != null) {
						if (typeIds == null) {
							typeIds = new TreeSet<Integer>();
						}
						typeIds.add(type.getId());
						continue;
					}
					if (user != null && user.getId() != null) {
						try {
							permissions.add(TrackerPermission.valueOf(token));
						} catch (Throwable t) {
							// Ignore
						}
					}
				}
			}
			// Returns the empty result here, so a non-blank qualifier that yields no type and no
			// permission never falls through to findAll.
			if (permissions.isEmpty() && (typeIds == null || typeIds.isEmpty())) {
				return result;
			}
		}

		if (permissions.size() > 0) {
			// Permission lookup already filters by project and types, so typeIds is cleared to
			// skip the type filter below.
			result = trackerDao.findById(user, findTrackerIdsWhereUserHasAccess(user, projectId, typeIds, null, null, (int) EnumSetHandler.encode(permissions)));
			// Remove already finished filtering
			typeIds = null;
		} else if (projectId != null) {
			result = findByProjectAndTypes(user, projectId, typeIds);
			// Remove already finished filtering
			typeIds = null;
		} else if (user != null && user.getId() != null) {
			result = findAll(user);
		}
		// Only the findAll branch (or a blank qualifier) leaves typeIds set, so this filter runs
		// only on results not already narrowed by type.
		if (result != null && result.size() > 0 && typeIds != null) {
			// We need mutable type
			result = new ArrayList<TrackerDto>(result);
			final Iterator<TrackerDto> it = result.iterator();
			while (it.hasNext()) {
				if (!typeIds.contains(it.next().getIssueTypeId())) {
					it.remove();
				}
			}
		}

		return result;
	}

	public boolean hasOutline(Integer trackerId) {
		return trackerDao.hasOutline(trackerDao.findById(trackerId));
	}

	public boolean isDoceditViewAvailable(Integer trackerId) {
		TrackerDto tracker = trackerDao.findById(trackerId);
		// Null when no tracker exists for the id, so the type is read only for a found tracker.
		return tracker != null && tracker.getType().isDocEditView();
	}


	public BasicLayoutDto getBasicLayout(final Integer trackerId) {
		return trackerLayoutDao.getBasicLayout(trackerId);
	}


	public BasicLayoutDto getBasicLayout(final ArtifactRevision<TrackerDto> tracker) {
		return trackerLayoutDao.getBasicLayout(tracker);
	}

	/**
	 * Get the default layout of a tracker.
	 * @param user
	 * @param trackerId
	 * @return default layout of the given tracker or <code>null</code> if not found
	 */
	public TrackerLayoutDto findTrackerLayoutByTracker(UserDto user, Integer trackerId) {
		return findTrackerLayoutByTrackerAndStatus(user, trackerId, null);
	}

	/**
	 * Get the layout of a tracker based on a status.
	 *
	 * @param user
	 * @param trackerId
	 * @param statusId
	 * @return layout of the given tracker for the given status or <code>null</code> if not found
	 */
	public TrackerLayoutDto findTrackerLayoutByTrackerAndStatus(UserDto user, Integer trackerId, Integer statusId) {
		final TrackerDto tracker = findById(user, trackerId);
		// The layout is looked up only when the tracker is found for this user; a statusId of null
		// asks for the default layout.
		return (tracker != null ? getBasicLayout(trackerId).getStatusLayout(statusId) : null);
	}


	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerRevisionChoiceOptions(ArtifactRevision<TrackerDto> tracker) {
		return trackerLayoutDao.getTrackerRevisionChoiceOptions(tracker);
	}


	/**
	 * Find all choice field options for a specific tracker.
	 *
	 * @param tracker
	 *            the tracker.
	 * @param fieldId
	 *            the field identifier.
	 * @return a map the variation key as key and the tracker choice option as value.
	 */
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(final ArtifactRevision<TrackerDto> tracker, final Integer fieldId) {
		return trackerLayoutDao.getFieldChoiceOptions(tracker, fieldId);
	}


	/**
	 * Get the status options of a tracker, optionally filtered by a predicate.
	 *
	 * @param tracker
	 *            the tracker
	 * @param predicate
	 *            the predicate used to filter status options
	 * @return a list of status options extracted from the specified tracker
	 */
	public List<TrackerStatusOptionDto> getStatusOptions(final TrackerDto tracker, final org.apache.commons.collections.Predicate predicate) {
		List<TrackerStatusOptionDto> result = Collections.emptyList();
		final Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusOptions != null) {
			for (Map.Entry<Object, TrackerChoiceOptionDto> option : statusOptions.entrySet()) {
				// Only Integer keys holding status options are kept; other keys in the same map
				// are skipped.
				if (option.getKey() instanceof Integer && option.getValue() instanceof TrackerStatusOptionDto) {
					final TrackerStatusOptionDto status = (TrackerStatusOptionDto) option.getValue();
					if (predicate == null || predicate.evaluate(status) == true) {
						// The first match swaps the shared immutable empty list for a mutable one;
						// with no match the caller gets the immutable empty list.
						if (result.isEmpty()) {
							// Capacity is half the map size, an estimate for a map that holds more
							// than one key per status.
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
	 * @param tracker
	 *            the tracker to query
	 * @return new modifiable list of status options for the given tracker
	 */
	public List<TrackerStatusOptionDto> getFlaggedStatusOptions(final TrackerDto tracker, final TrackerItemDto.Flag flag) {
		return getStatusOptions(tracker, new org.apache.commons.collections.Predicate() {
			@Override
			public boolean evaluate(Object object) {
				return flag.check(((TrackerStatusOptionDto) object).getFlags());
			}
		});
	}

	/**
	 * @param tracker
	 *            the tracker containing the options
	 * @return map of values to choice-options for each Choice-type field. The returned Map and the
	 *         inner Maps are all unmodifiable, but the choice options are not really protected
	 *         against modifcation.
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(final TrackerDto tracker) {
		return trackerLayoutDao.getTrackerChoiceOptions(tracker);
	}

	public List<TrackerChoiceOptionDto> findTrackerChoiceOptionsByTrackerAndLabel(TrackerDto tracker, Integer labelId) {
		return trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), labelId);
	}

	public List<TrackerChoiceOptionDto> findTrackerRevisionFieldChoiceOptions(ArtifactRevision<TrackerDto> tracker, Integer fieldId) {
		return trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker, fieldId);
	}

	/**
	 * @param trackerChoiceOptions
	 *            the options to set
	 * @throws AccessRightsException
	 */
	public void setTrackerChoiceOptions(UserDto user, Collection<? extends TrackerChoiceOptionDto> trackerChoiceOptions)
			throws AccessRightsException {

		// A null or empty collection is a no-op: no permission check is made and nothing is
		// written.
		if (trackerChoiceOptions != null && trackerChoiceOptions.size() > 0) {
			Map<TrackerDto, Set<Integer>> modifiedTrackerChoiceFields = new HashMap<TrackerDto, Set<Integer>>();
			Map<TrackerDto, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> oldTrackerChoiceOptionMap
					= new HashMap<TrackerDto, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>();

			for (TrackerChoiceOptionDto trackerChoiceOption : trackerChoiceOptions) {
				// prevent NPE if no options are defined, or no need to update, if the fieldId is
				// missing
				if (trackerChoiceOption != null && trackerChoiceOption.getTracker() != null
						&& trackerChoiceOption.getLabelId() != null) {
					Set<Integer> fields = modifiedTrackerChoiceFields.get(trackerChoiceOption.getTracker());
					if (fields == null) {
						// The key is the tracker returned by the admin check, not the one on the
						// option. The lookup above uses the option's tracker, so this relies on
						// TrackerDto equality matching on identity; otherwise each option of the
						// same tracker would trigger a fresh check and reload.
						TrackerDto tracker = isUserAdministrator(user, trackerChoiceOption.getTracker());
						modifiedTrackerChoiceFields.put(tracker, fields = new HashSet<Integer>());
						oldTrackerChoiceOptionMap.put(tracker, trackerLayoutDao.getTrackerChoiceOptions(tracker));
					}

					fields.add(trackerChoiceOption.getLabelId());
				}
			}

			// Choice options are written only after every tracker in the batch has passed the
			// admin check, so one failing tracker throws AccessRightsException before anything is
			// stored. The old option maps are read first, because item updates below need the
			// values as they were before this write.
			trackerLayoutDao.setChoiceOptions(user, null, trackerChoiceOptions);

			for (Map.Entry<TrackerDto, Set<Integer>> entry : modifiedTrackerChoiceFields.entrySet()) {
				TrackerDto tracker = entry.getKey();
				Set<Integer> fields = entry.getValue();
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues = oldTrackerChoiceOptionMap.get(tracker);

				// A failure while updating items is logged and swallowed per tracker, so the
				// options stay saved and the other trackers are still processed; the items of the
				// failing tracker may then keep values from the old options.
				try {
					trackerItemManager.updateTrackerItemsAfterChoiceOptionChange(user, tracker, fields, oldValues);
				} catch (Throwable ex) {
					log.error("Updating items of " + tracker + " after choice option update failed", ex);
				}
			}
		}
	}

	/**
	 * Return the IDs of the trackers visible to both <code>user</code> and <code>subject</code>, where
	 * the <code>user</code> lacks permission to view items not owned by him.
	 * Set the <code>trackerIds</code> parameter with the IDs of the trackers visible to both.
	 *
	 * @param user the user to check for tracker view access
	 * @param subject the user who the access rights are checked for
	 * @param trackerIds (OUT) on return contains the tracker IDs visible to both users,
	 *        do not modify.
	 */
	@SuppressWarnings("unchecked")
	protected List<Integer> getViewRestrictions(UserDto user, UserDto subject, List<Integer> trackerIds) {
		// Null means no restriction was computed, as opposed to an empty list, which means every
		// shared tracker allows viewing items not owned by the user.
		List<Integer> restricted = null;
		if (user != null && subject != null &&
			!IdentifiableDto.equals(user, subject) && trackerIds != null && trackerIds.size() > 0) {
			// The inner lookup keeps the ids visible to subject, and the outer one keeps the
			// trackers of those that user can also see. Example: subject sees 1,2,3 and user sees
			// 2,3,4, so trackerIds becomes 2,3.
			List<TrackerDto> trackers = trackerDao.findById(user, trackerDao.findById(subject, trackerIds));
			// trackerIds is an out parameter and is cleared before refilling, so callers see an
			// empty list when no tracker is visible to both. It is left untouched when either user
			// is null, both are the same, or the list is empty.
			trackerIds.clear();
			if (trackers != null && trackers.size() > 0) {
				trackerIds.addAll(PersistenceUtils.grabIdSet(trackers));

				restricted = new ArrayList<Integer>(trackers.size());
				EntityCache cache = EntityCache.getInstance(user);
				for (TrackerDto tracker : trackers) {
					if (!cache.hasAccess(tracker, TrackerPermission.issue_view_not_own.bit())) {
						restricted.add(tracker.getId());
					}
				}
			}
		}
		return restricted;
	}

	/**
	 * Return the work items under trackers sttatistics.
	 * @param user as the user works in the tracker
	 * @param project As the project for the tracker
	 * @param trackerIds As the collection of tracker ids, passing <code>null</code> value means returning
	 * all accessible trackers statistical information but passing an empty list will get empty statistical
	 * information list;
	 * @param groupByProject Set true to get statistical information by project, false means only by
	 * tracker.
	 * @param includingAssignedTo Set true to include assignedTo information
	 * @param includingSubscribers Set true to include subscribers information
	 * @return The aggregated statistics data by tracker
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(
			UserDto user, ProjectDto project, Collection<?> trackerIds,
			boolean groupByProject, boolean includingAssignedTo, boolean includingSubscribers, boolean loadOnlyTotalAndOpened) {
		return getTrackerItemStatsByTracker(user, project, trackerIds, groupByProject, includingAssignedTo
				, includingSubscribers, null, Boolean.TRUE, loadOnlyTotalAndOpened);
	}

	/**
	 * Return the work items under trackers sttatistics.
	 * @param user as the user works in the tracker
	 * @param project As the project for the tracker
	 * @param trackerIds As the collection of tracker ids, passing <code>null</code> value means returning
	 * all accessible trackers statistical information but passing an empty list will get empty statistical
	 * information list;
	 * @param groupByProject Set true to get statistical information by project, false means only by
	 * tracker.
	 * @param includingAssignedTo Set true to include assignedTo information
	 * @param includingSubscribers Set true to include subscribers information
	 * @return The aggregated statistics data by tracker
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(
			UserDto user, ProjectDto project, Collection<?> trackerIds,
			boolean groupByProject, boolean includingAssignedTo,
			boolean includingSubscribers, Collection<?> types, Boolean visible,
			boolean loadOnlyTotalAndOpened) {
		return getTrackerItemStatsByTracker(user, false, project, trackerIds, groupByProject, includingAssignedTo
				,includingSubscribers, types, visible, loadOnlyTotalAndOpened);
	}

	/**
	 * Return the work items under trackers sttatistics.
	 * @param user as the user works in the tracker
	 * @param project As the project for the tracker
	 * @param trackerIds As the collection of tracker ids, passing <code>null</code> value means returning
	 * all accessible trackers statistical information but passing an empty list will get empty statistical
	 * information list;
	 * @param groupByProject Set true to get statistical information by project, false means only by
	 * tracker.
	 * @param includingAssignedTo Set true to include assignedTo information
	 * @param includingSubscribers Set true to include subscribers information
	 * @return The aggregated statistics data by tracker
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(
			UserDto user, boolean skipIssueNotOwnPermission, ProjectDto project, Collection<?> trackerIds,
			boolean groupByProject, boolean includingAssignedTo,
			boolean includingSubscribers, Collection<?> types, Boolean visible,
			boolean loadOnlyTotalAndOpened) {
		validateUser(user);

		List<Integer> trackerIdList = PersistenceUtils.grabIds(trackerIds);
		List<TrackerDto> trackers = null;

		// A null id collection selects every tracker of the project that matches types and
		// visible. An empty one leaves trackers null and trackerIdList empty, so the result is an
		// empty list.
		if (trackerIdList == null) {
			trackers = findByProject(user, project, types, visible,null);
		}
		else if (trackerIdList.size() > 0) {
			trackers = TrackerDto.select(findById(user, trackerIdList), types);
		}

		if (trackers != null) {
			// The ids are taken again from the found trackers, so ids the user cannot access, or
			// whose type is filtered out, drop out before the statistics query.
			trackerIdList = PersistenceUtils.grabIds(trackers);
		}

		return getTrackerItemStatsByTracker(user, skipIssueNotOwnPermission, trackerIdList, groupByProject,
				includingAssignedTo, includingSubscribers, loadOnlyTotalAndOpened);
	}

	/**
	 * Return the work items under trackers sttatistics.
	 * @param user as the user works in the tracker
	 * @param trackerIds As the list of tracker ids, passing <code>null</code> value means returning
	 * all accessible trackers statistical information but passing an empty list will get empty statistical
	 * information list;
	 * @param groupByProject Set true to get statistical information by project, false means only by
	 * tracker.
	 * @param includingAssignedTo Set true to include assignedTo information
	 * @param includingSubscribers Set true to include subscribers information
	 * @return The aggregated statistics data by tracker
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(
			UserDto user, List<Integer> trackerIds,
			boolean groupByProject, boolean includingAssignedTo,
			boolean includingSubscribers, boolean loadOnlyTotalAndOpened
			) {
		return getTrackerItemStatsByTracker(user, false, trackerIds, groupByProject, includingAssignedTo
				, includingSubscribers, loadOnlyTotalAndOpened);
	}

	/**
	 * Return the work items under trackers sttatistics.
	 * @param user as the user works in the tracker
	 * @param trackerIds As the list of tracker ids, passing <code>null</code> value means returning
	 * all accessible trackers statistical information but passing an empty list will get empty statistical
	 * information list;
	 * @param groupByProject Set true to get statistical information by project, false means only by
	 * tracker.
	 * @param includingAssignedTo Set true to include assignedTo information
	 * @param includingSubscribers Set true to include subscribers information
	 * @return The aggregated statistics data by tracker
	 */
	public List<TrackerStatsDto> getTrackerItemStatsByTracker(
			UserDto user, boolean skipIssueNotOwnPermission, List<Integer> trackerIds,
			boolean groupByProject, boolean includingAssignedTo,
			boolean includingSubscribers,
			boolean loadOnlyTotalAndOpened
			) {
		// Empty when the cache returns no accessible trackers, so callers never receive null.
		List<TrackerStatsDto> result = Collections.emptyList();

		// filter the trackers....
		EntityCache cache = EntityCache.getInstance(user);
		List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerIds);

		if (trackers != null && trackers.size() > 0) {

			// Holds trackers where the user may only see items he owns; the statistics DAO
			// receives these ids separately from the full tracker list. With
			// skipIssueNotOwnPermission it stays empty, so no tracker is restricted.
			List<Integer> restricted = new ArrayList<Integer>(trackers.size());
			if (!skipIssueNotOwnPermission) {
				for (TrackerDto tracker : trackers) {
					if (!cache.hasAccess(tracker, TrackerPermission.issue_view_not_own.bit())) {
						restricted.add(tracker.getId());
					}
				}
			}

			result = trackerItemStatisticsDao.getItemsStats(user, trackers, restricted,
					groupByProject, includingAssignedTo, includingSubscribers,
					loadOnlyTotalAndOpened);
		}

		return result;
	}

	/**
	 * Check if the given user is the administrator of the given tracker.
	 * 
	 * @param user
	 *            the user to check
	 * @param tracker
	 *            the tracker to check for
	 * @throws AccessRightsException
	 *             thrown if the user doesn't have administrator permission on the tracker
	 */
	public TrackerDto isUserAdministrator(UserDto user, TrackerDto tracker) throws AccessRightsException {
		validateUser(user);

		if (Config.isAnonymousUser(user)) {
			final String msg = "anonymous can never be project admin";
			log.warn(msg);
			throw new AccessRightsException(msg);
		}

		if (tracker == null) {
			final String msg = "Tracker must be provided";
			final IllegalArgumentException ex = new IllegalArgumentException(msg);
			log.warn("IllegalArgumentException",ex);
			throw ex;
		}

		if (tracker.getId() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			// Deleted trackers are found too while checking admin rights. The previous options are
			// restored in finally, so the cache setting does not leak even when the check throws.
			EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
			try {
				TrackerDto check = findById(user, tracker.getId());
				// A null here means the tracker is missing or not visible to the user; both are
				// reported as missing permission.
				if (check == null) {
					final String msg = "No permission on tracker (id: " + tracker.getId() + ")";
					final AccessRightsException ex = new AccessRightsException(msg);
					log.warn("AccessRightsException",ex);
					throw ex;
				}
				// Later checks use the stored tracker, not the caller's copy, so the project and
				// type cannot be taken from unsaved input. A tracker without id is checked as
				// passed in.
				tracker = check;
			} finally {
				cache.setOptions(EntityCache.TRACKER_TYPE, options, false);
			}
		}

		// Trackers without a project, or whose project has no id, are rejected as an illegal
		// argument instead of an access error.
		if (tracker.getProject() != null && tracker.getProject().getId() != null) {
			ProjectPermission permission = null;
			if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
				// A repository created from a template needs only scm_view for its own creator;
				// everyone else needs scm_admin.
				if (tracker.getTemplateId() != null && IdentifiableDto.equals(user, tracker.getCreatedBy())) {
					permission = ProjectPermission.scm_view;
				} else {
					permission = ProjectPermission.scm_admin;
				}
			} else if (tracker.isBranch()) {
				permission = ProjectPermission.branch_admin;
			} else if (TrackerTypeDto.isCategoryType(tracker.getType())) {
				permission = ProjectPermission.cmdb_admin;
			} else {
				permission = ProjectPermission.tracker_admin;
			}

			if (!EntityCache.getInstance(user).hasPermission(tracker.getProject(), permission)) {
				final String msg = "User " + user + " doesn't have permission " + permission + " on project " + tracker.getProject();
				throw new AccessRightsException(msg);
			}
			return tracker;
		} else {
			final String msg = "Project must be provided";
			final IllegalArgumentException ex = new IllegalArgumentException(msg);
			log.warn("IllegalArgumentException",ex);
			throw ex;
		}

	}

	/**
	 * Get the set of transition "target" states for a tracker.
	 *
	 * @param tracker tracker
	 * @return a set of ids, never a <code>null</code> value.
	 */
	public Set<Integer> getTransitionTargetStates(TrackerDto tracker) {
		// The shared empty set is immutable; a modifiable TreeSet is created only when transitions
		// exist. The TreeSet keeps ids sorted with no duplicates.
		Set<Integer> targetStates = Collections.<Integer> emptySet();
		if (tracker != null && tracker.isUsingWorkflow()) {
			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
			if (transitions != null && !transitions.isEmpty()) {
				targetStates = new TreeSet<Integer>();
				for (WorkflowTransitionDto trans : transitions) {
					if (trans != null && trans.getToStatusId() != null) {
						targetStates.add(trans.getToStatusId());
					}
				}
			}
		}
		return targetStates;
	}

	protected List<TrackerStatusOptionDto> getStatusList(TrackerDto tracker) {
		List<TrackerStatusOptionDto> statusList = new ArrayList<TrackerStatusOptionDto>();

		// add --
		statusList.add(new TrackerStatusOptionDto(tracker, null, "--", Integer.valueOf(0), 0));

		if (tracker != null) {
			Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (statusMap != null && !statusMap.isEmpty()) {
				// With a workflow only statuses some transition leads to are listed, and these
				// show even when not visible. Without a workflow all statuses are candidates but
				// invisible ones are skipped.
				Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;

				for (Map.Entry<Object, TrackerChoiceOptionDto> e : statusMap.entrySet()) {
					// Only Integer keys are status ids; other key types in the map are ignored.
					if (e.getKey() instanceof Integer) {
						if (usedStates == null || usedStates.contains(e.getKey())) {
							TrackerStatusOptionDto status = (TrackerStatusOptionDto) e.getValue();
							if (usedStates != null || status.isVisible()) {
								statusList.add(status);
							}
						}
					}
				}
			}
		}

		return statusList;
	}

	public List<TrackerStatusOptionDto> getStatusChoiceList(Integer trackerId) {
		List<TrackerStatusOptionDto> statusList = new ArrayList<TrackerStatusOptionDto>();
		// The lookup is done without a user. Unlike getStatusList, there is no "--" entry and
		// invisible statuses are kept.
		TrackerDto tracker = findById(null, trackerId);
		if (tracker != null) {
			Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (statusMap != null && !statusMap.isEmpty()) {
				Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;

				for (Map.Entry<Object, TrackerChoiceOptionDto> e : statusMap.entrySet()) {
					if (e.getKey() instanceof Integer) {
						if (usedStates == null || usedStates.contains(e.getKey())) {
							TrackerStatusOptionDto status = (TrackerStatusOptionDto) e.getValue();
							statusList.add(status);
						}
					}
				}
			}
		}

		return statusList;
	}

	/**
	 * Find the tracker types supported by the server, except the first entry of the type list.
	 *
	 * @param category if not <code>null</code>, only the types whose category flag matches it are returned;
	 * if <code>null</code>, the tracker and category types are returned.
	 *
	 * @return The <code>List</code> of TrackerTypeDto
	 */
	public List<TrackerTypeDto> findTrackerTypes(Boolean category) {
		// The first entry of TYPES is always left out, which is also why the list starts at index
		// 1.
		List<TrackerTypeDto> allTypes = TrackerTypeDto.TYPES.subList(1, TrackerTypeDto.TYPES.size());
		List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>(allTypes.size());

		for (TrackerTypeDto type : allTypes) {
			// With a category flag only types matching it are returned; with null both tracker and
			// category types are returned, and other kinds such as repositories are left out.
			if ((category != null && TrackerTypeDto.isA(type, category.booleanValue()))
					|| (category == null && (TrackerTypeDto.isTrackerType(type)
							|| TrackerTypeDto.isCategoryType(type)))) {
				result.add(type);
			}
		}

		return result;
	}

	public void checkUserLicense(HttpServletRequest request, UserDto user, TrackerDto tracker, int action) throws ChangeVetoedException {
		if (tracker != null) {
			// With only a reviewer license, only work log trackers may be changed.
			if (!licenseCode.hasProductLicenseOtherThan("RH")
					&& !tracker.isA(TrackerTypeDto.WORKLOG)) {
				TrackerTypeDto type = tracker.getType();
				throw new ChangeVetoedException(
						getText(request, "issue.modification.insufficient.license",
								"Sorry, you cannot {0} {1} with only a {2} license",
								getLocalActionName(request, action),
								getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
								getText(request, "sysadmin.license.product.DR.tooltip", "Reviewer"))
				);
			}
			// With only a Service Desk license, only bug, change and work log trackers may be
			// changed.
			if (!licenseCode.hasProductLicenseOtherThan("SD")                   // no Service Desk license
					&& !tracker.isA(TrackerTypeDto.BUG, TrackerTypeDto.CHANGE, TrackerTypeDto.WORKLOG)) {
				TrackerTypeDto type = tracker.getType();
				throw new ChangeVetoedException(
						getText(request, "issue.modification.insufficient.license",
								"Sorry, you cannot {0} {1} with only a {2} license",
								getLocalActionName(request, action),
								getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
								getText(request, "sysadmin.license.product.SD.tooltip", "Service Desk"))
				);
			}
			// By operator precedence this reads: issue trackers, or bug trackers when there is no
			// SD license, are refused when nothing beyond RM, RH or SD is licensed.
			if (!licenseCode.hasProductLicenseOtherThan("RM", "RH", "SD")       // no license other than RM, RH or SD
					&& (tracker.isA(TrackerTypeDto.ISSUE)
							|| tracker.isA(TrackerTypeDto.BUG)                  // and no SD license
									&& !licenseCode.hasProductLicense("SD"))) {
				throw new ChangeVetoedException("Insufficient license");
			}
			// Requirement-like and risk trackers only need the RM feature, in the else branch
			// below; every other type is checked by its own feature.
			if (!tracker.isRequirementLike()
					&& !tracker.isA(TrackerTypeDto.RISK)) {
				// Team trackers need an ALM or AG product license, checked separately from the
				// feature chain below, so a team tracker that is also a test type is checked
				// twice.
				if (tracker.isA(TrackerTypeDto.TEAM)
						&& !licenseCode.hasProductLicense("ALM", "AG")) {
					throw new ChangeVetoedException("Insufficient license");
				}
				if (tracker.isA(TrackerTypeDto.TESTCASE)) {
					if (!licenseCode.isEnabled("TM")) {
						throw new ChangeVetoedException(
								getText(request, "issue.modification.requires.license",
										"Sorry, to {0} {1} you need a license that includes {2}",
										getLocalActionName(request, action),
										getText(request, "tracker.type.Testcase.plural", "Test cases"),
										getText(request, "cb.feature.TM", "Test Management"))
						);
					}
				} else if (tracker.isA(TrackerTypeDto.TESTCONF)
								|| tracker.isA(TrackerTypeDto.TESTSET)
								|| tracker.isA(TrackerTypeDto.TESTRUN)) {
					if (!licenseCode.isEnabled("TM")) {
						TrackerTypeDto type = tracker.getType();
						throw new ChangeVetoedException(
								getText(request, "issue.modification.requires.license",
										"Sorry, to {0} {1} you need a license that includes {2}",
										getLocalActionName(request, action),
										getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
										getText(request, "cb.feature.TM", "Test Management"))
						);
					}
				} else if (TrackerTypeDto.isCategoryType(tracker.getType())) {
					if (!licenseCode.isEnabled("CMDB")) {
						TrackerTypeDto type = tracker.getType();
						throw new ChangeVetoedException(
								getText(request, "issue.modification.requires.license",
										"Sorry, to {0} {1} you need a license that includes {2}",
										getLocalActionName(request, action),
										getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
										getText(request, "cb.feature.CMDB", "Configuration Item"))
						);
					}
				} else if (tracker.isA(TrackerTypeDto.USERSTORY)) {
					if (!licenseCode.isEnabled("Agile")) {
						TrackerTypeDto type = tracker.getType();
						throw new ChangeVetoedException(
								getText(request, "issue.modification.requires.license",
										"Sorry, to {0} {1} you need a license that includes {2}",
										getLocalActionName(request, action),
										getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
										getText(request, "cb.feature.CMDB", "Configuration Item"))
						);
					}
				}
			} else if (!licenseCode.isEnabled("RM")) {
				throw new ChangeVetoedException(
						getText(request, "issue.modification.requires.license",
								"Sorry, to {0} {1} you need a license that includes {2}",
								getLocalActionName(request, action),
								getText(request, "tracker.type.Requirement.plural", "Requirements"),
								getText(request, "cb.feature.RM", "Requirement Management"))
				);
			}
		}
	}

	public TrackerDto findDefaultRequirementTracker(UserDto user, ProjectDto project) {
		return findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.REQUIREMENT);
	}

	public TrackerDto findDefaultTestPlanTracker(UserDto user, TrackerDto requirementTracker) {
		return findDefaultRelatedTrackerForATracker(user, requirementTracker, Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC, TrackerTypeDto.RISK), TrackerTypeDto.TESTCASE);
	}

	public TrackerDto findDefaultReleaseTracker(UserDto user, TrackerDto requirementTracker) {
		// The meaning of 31 is not given here; it goes unchanged to the finder with the
		// requirement and release types.
		return findDefaultRelatedTrackerForATracker(user, requirementTracker, 31, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RELEASE);
	}

	public TrackerDto findDefaultTestPlanTrackerForTestSetTracker(UserDto user, TrackerDto testSetTracker) {
		return findDefaultRelatedTrackerForATracker(user, testSetTracker, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTCASE);
	}

	public TrackerDto findDefaultTestConfigurationTracker(UserDto user, TrackerDto requirementTracker) {
		// Both requirement and risk trackers can be the source for the default test configuration
		// tracker.
		List<TrackerTypeDto> accepted = Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RISK);
		return findDefaultRelatedTrackerForATracker(user, requirementTracker, accepted, TrackerTypeDto.TESTCONF);
	}

	public TrackerDto findDefaultTestSetTracker(UserDto user, TrackerDto testCaseTracker) {
		return findDefaultRelatedTrackerForATracker(user, testCaseTracker, TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTSET);
	}

	public TrackerDto findDefaultTestRunTracker(UserDto user, TrackerDto testSetTracker)  {
		return findDefaultRelatedTrackerForATracker(user, testSetTracker, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN);
	}

	/**
	 * This method determines the default related tracker of the target type for a given {@link TrackerDto},
	 * <p>
	 * The first visible tracker of the target type in the same project will be returned.
	 * <p>
	 * Hidden trackers will be ignored!
	 * 
	 * @param user the currently logged-in user
	 * @param tracker the given tracker, which must be of the expected type
	 * @param expectedTrackerType the expected type of the given tracker
	 * @param targetTrackerType the type of the related tracker
	 * @return the first tracker of the target type in the same project or NULL
	 */
	public TrackerDto findDefaultRelatedTrackerForATracker(UserDto user, TrackerDto tracker, TrackerTypeDto expectedTrackerType, TrackerTypeDto targetTrackerType) {
		// A tracker of the wrong type is a programming error, so the method throws AssertionError
		// rather than returning null. A null tracker throws NullPointerException here.
		if (!tracker.isA(expectedTrackerType)) {
			throw new AssertionError("Should be called with a " + expectedTrackerType + " tracker, but this is not:" + tracker);
		}
		return findDefaultRelatedTrackerOfType(user, tracker, targetTrackerType);
	}

	/**
	 * This method determines the default related tracker of the target type for a given {@link TrackerDto},
	 * <p>
	 * The first visible tracker of the target type in the same project will be returned.
	 * <p>
	 * Hidden trackers will be ignored!
	 * 
	 * @param user the currently logged-in user
	 * @param tracker the given tracker, which must be of one of the expected types
	 * @param expectedTrackerTypes the accepted types of the given tracker
	 * @param targetTrackerType the type of the related tracker
	 * @return the first tracker of the target type in the same project or NULL
	 */
	public TrackerDto findDefaultRelatedTrackerForATracker(UserDto user, TrackerDto tracker, List<TrackerTypeDto> expectedTrackerTypes, TrackerTypeDto targetTrackerType) {
		// The tracker is accepted when it matches at least one listed type. An empty list always
		// ends in the AssertionError.
		boolean isExpected = false;
		for (TrackerTypeDto expectedTrackerType : expectedTrackerTypes) {
			if (tracker.isA(expectedTrackerType)) {
				isExpected = true;
				break;
			}
		}
		if (!isExpected) {
			throw new AssertionError("Should be called with one of the following tracker types " + StringUtils.join(expectedTrackerTypes, ", ") + ", but this is not:" + tracker);
		}
		return findDefaultRelatedTrackerOfType(user, tracker, targetTrackerType);
	}

	/**
	 * Returns the visible trackers of the target type referenced by the given field of the tracker.
	 * <p>
	 * If the field does not reference any such tracker, the default tracker of the target type in the same project is returned.
	 *
	 * @param user The currently logged-in user.
	 * @param tracker The tracker the reference field is defined on.
	 * @param referenceFieldId The id of the reference field.
	 * @param expectedTrackerType The expected type of the tracker.
	 * @param targetTrackerType The type of the referenced trackers.
	 * @return The referenced trackers of the target type, or null if the tracker is null
	 **/
	public List<TrackerDto> findDefaultRelatedTrackersForATracker(UserDto user, TrackerDto tracker, int referenceFieldId, TrackerTypeDto expectedTrackerType, TrackerTypeDto targetTrackerType) {
		// Unlike the type-only variants, these field-based lookups return null for a null tracker
		// instead of throwing.
		if (tracker == null) {
			return null;
		}
		if (!tracker.isA(expectedTrackerType)) {
			throw new AssertionError("Should be called with a " + expectedTrackerType + " tracker, but this is not:" + tracker);
		}
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		BasicLayoutDto layout = handler.getBasicLayout(tracker.getId());
		if (layout != null) {
			TrackerLayoutLabelDto field = layout.getField(referenceFieldId);
			if (field != null) {
				// get the trackers referenced by the field
				Collection<TrackerDto> referenced = getOutgoingReferencedTrackers(user, field);
				if (referenced != null) {
					// This removes hidden or null trackers in place from the returned collection.
					// The collection therefore has to support removal through its iterator, or
					// this call throws.
					Iterators.removeIf(referenced.iterator(), HiddenTrackerPredicate);
					List<TrackerDto> result = new ArrayList<TrackerDto>();
					for (TrackerDto t : referenced) {
						if (targetTrackerType.isInstance(t)) {
							result.add(t);
						}
					}
					if (!result.isEmpty()) {
						return result;
					}
				}
			}
		}
		// If the field is missing, references nothing, or references no visible tracker of the
		// target type, the result falls back to the project default. The result is always a
		// one-element list, and that element may be null when the project has no visible tracker
		// of the type.
		return Collections.singletonList(findDefaultRelatedTrackerOfType(user, tracker, targetTrackerType));
	}

	/**
	 * Returns the first visible tracker of the target type referenced by the given field of the tracker.
	 * <p>
	 * If the field does not reference any such tracker, the default tracker of the target type in the same project is returned.
	 *
	 * @param user The currently logged-in user.
	 * @param tracker The tracker the reference field is defined on.
	 * @param referenceFieldId The id of the reference field.
	 * @param expectedTrackerType The expected type of the tracker.
	 * @param targetTrackerType The type of the referenced tracker.
	 * @return The referenced tracker of the target type, or null if the tracker is null
	 **/
	public TrackerDto findDefaultRelatedTrackerForATracker(UserDto user, TrackerDto tracker, int referenceFieldId, TrackerTypeDto expectedTrackerType, TrackerTypeDto targetTrackerType) {
		if (tracker == null) {
			return null;
		}
		if (!tracker.isA(expectedTrackerType)) {
			throw new AssertionError("Should be called with a " + expectedTrackerType + " tracker, but this is not:" + tracker);
		}
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		BasicLayoutDto layout = handler.getBasicLayout(tracker.getId());
		if (layout != null) {
			TrackerLayoutLabelDto field = layout.getField(referenceFieldId);
			if (field != null) {
				// get the trackers referenced by the field
				Collection<TrackerDto> referenced = getOutgoingReferencedTrackers(user, field);
				if (referenced != null) {
					// Hidden trackers are filtered out before the type check, so a hidden tracker
					// of the target type is never returned here, even if it is the only one
					// referenced.
					Iterators.removeIf(referenced.iterator(), HiddenTrackerPredicate);
					for (TrackerDto t : referenced) {
						if (targetTrackerType.isInstance(t)) {
							return t;
						}
					}
				}
			}
		}
		// This is the same fallback as the list variant: when no referenced tracker qualifies, the
		// first visible tracker of the target type in the tracker's project is used. It may be
		// null.
		return findDefaultRelatedTrackerOfType(user, tracker, targetTrackerType);
	}

	/**
	 * This method determines the default related tracker (of the given tracker type) for a given {@link TrackerDto},
	 * <p>
	 * The first tracker of the given type which is in the same project will be returned.
	 * <p>
	 * Hidden trackers will be ignored!
	 * 
	 * @param user the currently logged-in user
	 * @param otherTracker the given tracker (generally a Requirement)
	 * @param type the {@link TrackerTypeDto} of the related tracker
	 * @return the first tracker of the given type which is in the same project or NULL
	 */
	private TrackerDto findDefaultRelatedTrackerOfType(UserDto user, TrackerDto otherTracker, TrackerTypeDto type) {
		// The lookup is scoped to the given tracker's project. A tracker without a project throws
		// NullPointerException here.
		return findDefaultTrackerOfType(user, otherTracker.getProject().getId(), type);
	}

	/**
	 * This method determines the default tracker of a given type which is in a given project.
	 * <p>
	 * The first tracker of the given type which is in your project will be returned.
	 * <p>
	 * Hidden trackers will be ignored!
	 * 
	 * @param user the currently logged-in user
	 * @param projectId the given project
	 * @param type the {@link TrackerTypeDto} of the related tracker
	 * @return the oldest (first) tracker of the given type which is in the same project or NULL
	 */
	public TrackerDto findDefaultTrackerOfType(UserDto user, Integer projectId, TrackerTypeDto type) {
		if (log.isDebugEnabled()) {
			log.debug("Finding default tracker of type <" + type + "> in project: #" + projectId + ", user:" + user);
		}
		List<TrackerDto> trackersOfType = findTrackerOfType(user, projectId, type);
		// Hidden trackers are removed before choosing, so a hidden tracker is never the default.
		// The list returned by findByProjectAndTypes must allow removal through its iterator.
		Iterators.removeIf(trackersOfType.iterator(), HiddenTrackerPredicate);
		if (CollectionUtils.isEmpty(trackersOfType)) {
			return null;
		}
		// When several visible trackers qualify, index 0 is taken. Which one that is depends on
		// the order findByProjectAndTypes returns; the javadoc calls it the oldest.
		if (trackersOfType.size() > 1) {
			log.warn("Using the oldest tracker of multiple matching trackers:" + trackersOfType);
		}
		return trackersOfType.get(0);
	}


	/**
	 * Returns the tracker(s) of a specified type in the given project.
	 * 
	 * @param user the given user
	 * @param projectId the given project id
	 * @param trackerType the given type
	 * @return the list of tracker DTO-s
	 */
	private List<TrackerDto> findTrackerOfType(UserDto user, Integer projectId, TrackerTypeDto trackerType) {
		return findByProjectAndTypes(user, projectId, Collections.singletonList(trackerType.getId()));
	}

	/**
	 * Returns the localized action name.
	 * 
	 * @param request the current request
	 * @param action the change type
	 * @return the localized action name
	 */
	public String getLocalActionName(HttpServletRequest request, int action) {
		String actionName = null;
		switch (action) {
			case 1:
				actionName = "Create";
			case 3:
				actionName = "Delete";
				break;
			default:
				break;
		}
		actionName = "Edit";
		// The message key is built from the lowercased action name, for example "button.edit". The
		// name itself serves as the default text.
		actionName = getText(request, "button." + actionName.toLowerCase(), actionName);
		// A trailing "..." is stripped, so a button label such as "Edit..." is returned as "Edit".
		actionName = StringUtils.removeEnd(actionName, "...");
		return actionName;
	}

	@Override
	public boolean hasUserPermission(UserDto user, TrackerDto tracker, EntityPermission<TrackerDto>... permission) {
		// A user without an id never has permission, whatever the cache would say. This avoids
		// asking EntityCache about a user that has no id.
		return (user != null && user.getId() != null) && EntityCache.getInstance(user).hasPermission(tracker, permission);
	}

	@Override
	public boolean hasUserPermission(UserDto user, TrackerDto tracker, Collection<? extends EntityPermission<TrackerDto>> permissions) {
		// Same rule as above: a null user or a user without an id is refused before the cache is
		// consulted.
		return (user != null && user.getId() != null) && EntityCache.getInstance(user).hasPermission(tracker, permissions);
	}

	public void setTrackerDao(TrackerDaoImpl trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setScheduledJobManager(ScheduledJobManager scheduledJobManager) {
		this.scheduledJobManager = scheduledJobManager;
	}

	public void setTrackerItemStatisticsDao(TrackerItemStatisticsDao trackerItemStatisticsDao) {
		this.trackerItemStatisticsDao = trackerItemStatisticsDao;
	}

	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDaoImpl trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setTrackerFieldDao(TrackerFieldDao trackerFieldDao) {
		this.trackerFieldDao = trackerFieldDao;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	/**
	 * Returns true if the tracker supports folders.
	 * <p>
	 * Checks if the user has EDIT rights on the Category field + has a TrackerItemDto.Flag.Folder choice option
	 */
	public boolean isFolderSupported(UserDto user, TrackerDto tracker) {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		final ReadOnlyLayoutDto trackerLayout = fieldHandler.getTrackerLayout(tracker.getId());
		final TrackerLayoutLabelDto categoryField = trackerLayout.getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID);

		// 2 is the edit access
		final boolean haveEditPermissionOnCategoryField = fieldHandler.hasAccess(user, null, trackerLayout, categoryField, 2);
		// Both conditions are required: edit access on Category, and at least one Category choice
		// option carrying the Folder flag.
		return (haveEditPermissionOnCategoryField && (getForderType(user, tracker) != null));
	}

	/**
	 * Retrieves the supported folder type.
	 * @return the folder type or null if the tracker does not support folders (no Folder flag found)
	 */
	public TrackerChoiceOptionDto getForderType(UserDto user, TrackerDto tracker) {
		TrackerChoiceOptionDto folderType = null;

		Map<Object, TrackerChoiceOptionDto> categories = TrackerItemFieldHandler.getInstance(user).getFieldChoiceOptions(tracker, TrackerItemFieldHandler.CATEGORY_LABEL_ID);
		if (categories != null && categories.size() > 0) {
			for (TrackerChoiceOptionDto category : categories.values()) {
				// The first Category option with the Folder flag wins. Iteration order is that of
				// the map returned by the field handler.
				if (TrackerItemDto.Flag.Folder.check(category.getFlags())) {
					folderType = category;
					break;
				}
			}
		}

		return folderType;
	}

	/**
	 * Returns the field which references the type.
	 * 
	 * @param user the given user
	 * @param tracker the given tracker
	 * @param type the referenced tracker's type
	 * @return the field which references the type or null if the tracker does not have a field that references the type
	 */
	public TrackerLayoutLabelDto getFieldReferencingType(UserDto user, TrackerDto tracker, TrackerTypeDto type) {
		// Only the first field, in the map's iteration order, whose referenced types include the
		// requested type is returned.
		Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outgoingReferencedFields = getOutgoingReferenceFields(user, tracker.getId());
		for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> entry : outgoingReferencedFields.entrySet()) {
			if (entry.getValue().containsKey(type)) {
				return entry.getKey();
			}
		}
		return null;
	}	

	/**
	 * Returns the name of the flags.
	 */
	public java.util.Map<TrackerItemDto.Flag, String> getFlagNames(HttpServletRequest request, Set<TrackerItemDto.Flag> fieldFlags) {
		Map<TrackerItemDto.Flag, String> flagNames = null;
		if (fieldFlags != null) {
			// The capacity leaves room for the Deleted entry in addition to the given flags.
			flagNames = new LinkedHashMap<TrackerItemDto.Flag, String>(1 + fieldFlags.size());
			// Deleted is always put first and is labelled through the Obsolete message key, not
			// its own name. If fieldFlags also contains Deleted, the loop below overwrites this
			// label with the issue.flag.Deleted.label text, but the entry keeps its first position
			// in the LinkedHashMap.
			flagNames.put(TrackerItemDto.Flag.Deleted, getText(request, "issue.flag.Obsolete.label", "Obsolete"));
			// InProgress, when present, is placed second, right after Deleted. The loop skips it
			// so that this position holds.
			if (fieldFlags.contains(TrackerItemDto.Flag.InProgress)) {
				flagNames.put(TrackerItemDto.Flag.InProgress, getText(request, "issue.flag." + TrackerItemDto.Flag.InProgress.name() + ".label", TrackerItemDto.Flag.InProgress.name()));
			}
			// The remaining flags follow in the set's own iteration order. Each label falls back
			// to the flag's name when no message is found.
			for (TrackerItemDto.Flag flag : fieldFlags) {
				if (!TrackerItemDto.Flag.InProgress.equals(flag)) {
					flagNames.put(flag, getText(request, "issue.flag." + flag.name() + ".label", flag.name()));
				}
			}
		} else {
			// the default
			flagNames = Collections.singletonMap(TrackerItemDto.Flag.Deleted, getText(request, "issue.flag.Obsolete.label", "Obsolete"));
		}
		// The null-input branch returns an immutable single-entry map, so callers must not modify
		// the result.
		return flagNames;
	}

	/**
	 * Returns the tracker baseline diff.
	 */
	public TreeMap<Integer, DocumentViewDiff.ParagraphDiff> getTrackerBaselineDiff(final Integer trackerId, final Baseline baseline1, final Baseline baseline2) {
		// The result is keyed by item id in ascending order. An id falls into exactly one of three
		// cases: in both baselines, only in baseline1, or only in baseline2. So it never gets two
		// entries.
		TreeMap<Integer, DocumentViewDiff.ParagraphDiff> diffs = new TreeMap<Integer, DocumentViewDiff.ParagraphDiff>();
		Map<Integer, Integer> items1 = baseline1.getTrackerItems(trackerId);
		if (items1 != null && items1.size() > 0) {
			// Both maps are copied because the loop below removes entries from them. Removing from
			// the map returned by the baseline would change the baseline itself.
			items1 = new HashMap<Integer, Integer>(items1);
		} else {
			// An empty or null baseline map becomes an immutable empty map. This is safe only
			// because an empty map is never iterated with removal, and remove() on items2 returns
			// null without throwing. If baseline1 is empty, every item of baseline2 comes out as
			// Added.
			items1 = Collections.emptyMap();
		}
		Map<Integer, Integer> items2 = baseline2.getTrackerItems(trackerId);
		if (items2 != null && items2.size() > 0) {
			items2 = new HashMap<Integer, Integer>(items2);
		} else {
			items2 = Collections.emptyMap();
		}

		Iterator<Map.Entry<Integer, Integer>> it = items1.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			Integer version1 = entry.getValue();
			// Removing the key from items2 here is what leaves items2 holding only the items that
			// are absent from baseline1 once the loop ends. The later Added pass relies on that.
			Integer version2 = items2.remove(entry.getKey());
			if (version2 != null) {
				// version exists in both
				it.remove();
				if (!version1.equals(version2)) {
					// A changed item becomes a Modified entry holding the newer version from
					// baseline2, with a nested Modified entry for the older version from
					// baseline1. Items with equal versions in both baselines get no entry at all.
					diffs.put(entry.getKey(), new DocumentViewDiff.ParagraphDiff(DocumentViewDiff.ParagraphDiff.Type.Modified, entry.getKey(), version2, baseline2, new DocumentViewDiff.ParagraphDiff(DocumentViewDiff.ParagraphDiff.Type.Modified, entry.getKey(), version1, baseline1, null)));
				}
			}
		}

		// items remaining only in items1 were removed
		if (items1.size() > 0) {
			// Each item found in baseline1 but not in baseline2 is reported as Removed, carrying
			// the version it had in baseline1.
			for (Map.Entry<Integer, Integer> entry : items1.entrySet()) { // all deleted items
				diffs.put(entry.getKey(), new DocumentViewDiff.ParagraphDiff(DocumentViewDiff.ParagraphDiff.Type.Removed, entry.getKey(), entry.getValue(), baseline1, null));
			}
		}

		// items remaining only in items2 were added
		if (items2.size() > 0) {
			// Each item found in baseline2 but not in baseline1 is reported as Added, carrying the
			// version it has in baseline2.
			for (Map.Entry<Integer, Integer> entry : items2.entrySet()) { // all added items
				diffs.put(entry.getKey(), new DocumentViewDiff.ParagraphDiff(DocumentViewDiff.ParagraphDiff.Type.Added, entry.getKey(), entry.getValue(), baseline2, null));
			}
		}
		return diffs;
	}

	/**
	 * Returns true if there is a license for the product the given {@link TrackerDto} belongs to.
	 * 
	 * @param tracker the given tracker
	 * @return true if a product license exists, false if not
	 */
	public boolean hasLicenseToTracker(TrackerDto tracker) {
		// Any product licence other than the four listed codes, or the enabled TM feature, grants
		// access to every tracker type. The per-product checks below run only when neither
		// applies.
		boolean result = licenseCode.hasProductLicenseOtherThan("Collab", "RH", "SD", "reviews") || licenseCode.isEnabled("TM");
		if (!result) {
			// The Collab licence covers every tracker type except the listed ones.
			if (licenseCode.hasProductLicense("Collab") && !tracker.isA(TrackerTypeDto.RISK, TrackerTypeDto.TESTRUN, TrackerTypeDto.TESTCASE, TrackerTypeDto.RELEASE, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTCONF, TrackerTypeDto.TEAM)) {
				result = true;
			}
			// Each of the remaining licences adds only its own listed tracker types. The checks
			// are ORed, so any single match grants access.
			if (licenseCode.hasProductLicense("RH") && tracker.isA(TrackerTypeDto.ISSUE, TrackerTypeDto.BUG, TrackerTypeDto.CHANGE, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RISK, TrackerTypeDto.TASK, TrackerTypeDto.TESTRUN, TrackerTypeDto.USERSTORY, TrackerTypeDto.WORKLOG, TrackerTypeDto.REVIEW)) {
				result = true;
			}
			if (licenseCode.hasProductLicense("SD") && tracker.isA(TrackerTypeDto.ISSUE, TrackerTypeDto.BUG, TrackerTypeDto.CHANGE, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.WORKLOG)) {
				result = true;
			}
			if (licenseCode.hasProductLicense("reviews") && tracker.isA(TrackerTypeDto.REVIEW)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns a list of trackers that matches the given filters.
	 * 
	 * @param user the user who is doing the search
	 * @param filters the filters to apply
	 * @param matches the strings that needs to occur in the result
	 * @param page the pagination parameters
	 * @param resolveRefs not used for trackers
	 * @return the trackers found (maybe empty) 
	 */	
	@Override
	public PaginatedDtoList<TrackerDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches, PaginatedDtoList<?> page, List<Integer> resolveRefs) {
		return evaluate(user, filters, matches, page);
	}

	/**
	 * Retrieves all tracker DTO with an attribute value pair.
	 * 
	 * @param user currently logged in user
	 * @param attribute key in the jsonData to match
	 * @param value value to match given as String
	 * @return the TrackerDto objects found
	 */
	public List<TrackerDto> findByAttribute(UserDto user, String attribute, String value) {
		return trackerDao.findByAttribute(user, attribute, value);
	}

	/**
	 * Returns the tracker which is referenced form the specified tracker by a field with the specified tracker type.
	 * 
	 * @param user the given user
	 * @param tracker the given tracker
	 * @param type the given referenced tracker's type
	 * @return the tracker which is referenced form the specified tracker by a field with the specified tracker type
	 */
	public TrackerDto getFieldReferencingTracker(UserDto user, TrackerDto tracker, TrackerTypeDto type) {
		Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outgoingReferencedFields = getOutgoingReferenceFields(user, tracker.getId());
		for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> entry : outgoingReferencedFields.entrySet()) {
			if (entry.getValue().containsKey(type)) {
				// The set is taken from the first matching field in map order. Its first element
				// is returned, and an empty set moves on to the next field instead of returning.
				Set<TrackerDto> set = entry.getValue().get(type);
				Iterator<TrackerDto> iterator = set.iterator();
				if (iterator.hasNext()) {
					return iterator.next();
				}
			}
		}
		return null;
	}	

	/**
	 * Finds the given revision of a tracker.
	 * In case no such revision has been found, or it is not a tracker revision, returns null.
	 *
	 * @param user the user who is doing the query!
	 * @param trackerId the tracker ID
	 * @param revision the revision of the tracker
	 * @return the ArtifactRevision representing the tracker revision
	 */
	public ArtifactRevision<TrackerDto> findArtifactRevision(UserDto user, Integer trackerId, Integer revision) {
		ArtifactRevision<TrackerDto> trackerRevision = null;
		// A null id or a null revision returns null without calling the artifact manager.
		if (trackerId != null && revision != null) {
			ArtifactRevision<?> artifactRevision = artifactManager.findRevision(user, trackerId, revision);
			// The revision is returned only when its DTO is a tracker. Revisions of other artifact
			// kinds with the same id yield null, and that check is what makes the unchecked cast
			// below hold.
			if (artifactRevision != null && artifactRevision.getDto() instanceof TrackerDto) {
				trackerRevision = (ArtifactRevision<TrackerDto>) artifactRevision;
			}
		}
		return trackerRevision;
	}

	/**
	 * Returns the Branch name and the original Master Branch Name if exists. If exists then "original Master Branch Name - branch tracker name" format is used.
	 * 
	 * @param user the given user
	 * @param tracker the given tracker
	 * @param locale the given locale
	 * @return "original Master Branch Name - branch tracker name" format String or tracker name if not a branch {@link BranchDto}
	 */
	public String getBranchNameWithMasterTracker(UserDto user, TrackerDto tracker, Locale locale) {
		String localizedOriginalTrackerName = null;
		// Only branches get the master prefix. A branch whose original tracker is not in the cache
		// falls back to its own localized name alone.
		if (tracker.isBranch()) {
			BranchDto branch = BranchDto.narrow(tracker);
			EntityCache entityCache = EntityCache.getInstance(user);
			TrackerDto originalTracker = entityCache.getTracker(branch.getTrackerIdOfBranch());
			if (originalTracker != null) {
				// Tracker names are localized through the key "tracker.<name>.label", with the raw
				// name as the default.
				localizedOriginalTrackerName = getMessageSource().getMessage("tracker." + originalTracker.getName() + ".label", null, originalTracker.getName(), locale);
			}
		}
		String localizedTrackerName = getMessageSource().getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale);

		// For example, a branch "Fix" of master "Bugs" yields "Bugs - Fix".
		return localizedOriginalTrackerName != null ? localizedOriginalTrackerName + " - " + localizedTrackerName : localizedTrackerName;
	}

}
