/*
 * Records audit-trail entries and reads them back. The entries cover tracker items, user logins
 * and logouts, and configuration artifacts such as trackers, fields, roles, workflow transitions
 * and permissions. Most public log methods first check the audit configuration, then build an
 * AuditTrailLogger whose createEntries assembles AuditTrailEntryDto objects, and hand that logger
 * to auditTrailDao.log; item deletes and user logins instead pass a ready list to
 * auditTrailDao.log. For artifacts, each entry's details are a JSON snapshot and its metadata rows
 * carry project, tracker, parent, type and revision ids. Many paths deserialize the newest earlier
 * revision of the same object and skip the entry when the new snapshot equals it. The read methods
 * turn numeric event ids and tracker or project filters into event names and metadata key/value
 * lists before querying.
 */
package com.oblavel.codebeamer.controller.support.audittrail;

import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_CREATE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_REMOVE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_RESTORE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG;
import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_UPDATE_LOG;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.audittrail.handler.AbstractAuditTrailEventHandler;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.audit.OrderBy;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AuditTrailDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto.AuditTrailMetadataKey;
import com.oblavel.codebeamer.persistence.dto.ChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class AuditTrailSupport {

	/**
	 * Static so that the static nested message resolvers, which have no enclosing instance, can
	 * log their serialization failures through it.
	 */
	private static final Logger log = Logger.getLogger(AuditTrailSupport.class);

	/**
	 * One static mapper serves every path: it writes the snapshots stored as entry details and
	 * reads earlier snapshots back for change detection. The static nested resolvers use it as
	 * well, which is why it cannot be an instance field.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	// artifact type ids whose changes are written to the audit trail
	private Set<Integer> loggedArtifactTypes = new HashSet<Integer>() {
		{
			// Consulted by the create, update, restore and remove paths, each of which skips a
			// type id that is absent here without any message. The remove path also lets type 25
			// through even though it is not listed.
			add(1);
			add(2);
			add(5);
			add(6);
			add(7);
			add(11);
			add(8);
			add(12);
			add(13);
			add(15);
			add(16);
			add(36);
			add(22);
			add(20);
			add(29);
			add(34);
			add(35);
			add(36);
			add(19);
			add(30);
			add(31);
			add(32);
			add(26);
			add(23);
		}
	};
	
	/**
	 * Read only once, when the event handler map is first built, to collect every
	 * AbstractAuditTrailEventHandler bean.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Writes entries, loads earlier revisions and their metadata for change detection, re-fetches
	 * single entries by id, and answers the find and count queries at the end of the class.
	 */
	@Autowired
	private AuditTrailDao auditTrailDao;

	/**
	 * Used to look up the user named "system". That user is the fallback actor for item deletes
	 * and the actor whose own actions most item and permission paths leave unlogged.
	 */
	@Autowired
	private UserDao userDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private TrackerFieldDao trackerFieldDao;

	@Autowired
	private TrackerDao trackerDao;

	/**
	 * Only used to reload items by id in logRemoveOrDeleteItems before the logger is built.
	 */
	@Autowired
	private TrackerItemDao trackerItemDao;

	///////////////////// Delete item

	public void logDeleteItems(List<TrackerItemDto> itemTrackers, UserDto user) {
		// Writes one TRACKER_ITEM_DELETE entry per tracker rather than per item, and does so
		// without consulting the audit configuration. A null user is replaced by the user named
		// "system".
		if (user == null) {
			log.warn("Null user in audit log. We switch to system");
			user = userDao.findByName("system");
		}

		// Collects item ids per tracker id, keeping input order within each tracker. Example:
		// items 5 and 6 in tracker 10 plus item 7 in tracker 11 give {10: [5, 6], 11: [7]}; the
		// order of the trackers follows HashMap iteration, not input order.
		Map<Integer, List<Integer>> itemByTracker = new HashMap<>();
		for (TrackerItemDto currentItem : itemTrackers) {
			List<Integer> currentTrackerItems = itemByTracker.get(currentItem.getTracker().getId());
			if (currentTrackerItems == null) {
				itemByTracker.put(currentItem.getTracker().getId(), currentTrackerItems = new ArrayList<>());
			}

			currentTrackerItems.add(currentItem.getId());
		}

		List<AuditTrailEntryDto> logs = new ArrayList<>();
		for (Entry<Integer, List<Integer>> currentTracker : itemByTracker.entrySet()) {
			AuditTrailEntryDto currentAuditLog = new AuditTrailEntryDto();
			currentAuditLog.setCreatedAt(new Date());
			currentAuditLog.setEvent(AuditTrailEventType.TRACKER_ITEM_DELETE);
			currentAuditLog.setUser(user);
			// The object is the tracker, not an item, so the deleted item ids are recorded only in
			// the details text.
			currentAuditLog.setObjectId(currentTracker.getKey());
			currentAuditLog.setObjectType(EntityCache.TRACKER_TYPE);

			try {
				// Details become a JSON array such as "[5,6]". If serialization throws, the
				// comma-joined "5,6" is stored instead, so an entry is produced either way.
				currentAuditLog.setDetails(jsonMapper.writeValueAsString(currentTracker.getValue()));
			} catch (JsonProcessingException e) {
				currentAuditLog.setDetails(StringUtils.join(currentTracker.getValue(), ","));
			}

			logs.add(currentAuditLog);
		}

		// Empty input yields no groups, and the DAO is then not called at all.
		if (!logs.isEmpty()) {
			auditTrailDao.log(logs);
		}
	}
	
	/////////////////// Login LOG
	
	public void logLogins(Collection<? extends UserDto> users) {
		// Login entries are written immediately through logUsers, not through an AuditTrailLogger,
		// and only when USER_LOGIN_LOG is enabled.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.USER_LOGIN_LOG)) {
			logUsers(users, new UserMessageResolver(), AuditTrailEventType.USER_LOGIN_LOG);
		}
	}
	

	/////////////////// Logout LOG

	public void logLogouts(Collection<? extends UserDto> users, boolean system) {
		// && binds tighter than ||, so this reads as (not system and USER_LOGOUT_LOG enabled) or
		// (system and USER_SYSTEM_LOGOUT_LOG enabled). The same flag then picks which of the two
		// events is recorded, so each kind of logout has its own switch.
		if (!system && Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.USER_LOGOUT_LOG)
				|| system && Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG)) {
			logUsers(users, new UserMessageResolver(),
					system ? AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG : AuditTrailEventType.USER_LOGOUT_LOG);
		}
	}

	/////////////////// Update Item LOG

	public void logUpdateItems(final Collection<? extends TrackerItemDto> items) {
		// The actor of each update entry is that item's modifier, read per item, so one batch can
		// carry several different users.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG)) {
			// This class never calls createEntries itself; the logger, together with the items
			// collection it captures, is handed to auditTrailDao.log.
			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();
					entries.addAll(logTrackerItems(items, new UserResolver<TrackerItemDto>() {
						@Override
						public UserDto getUser(TrackerItemDto item) {
							return item.getModifier();
						}
					}, new TrackerItemMetadataResolver(), new TrackerItemMessageResolver(),
							AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG));
					return entries;
				}
			};

			auditTrailDao.log(logger);
		}
	}

	/////////////////// Create Item LOG

	public void logCreateItems(final Collection<? extends TrackerItemDto> items) {
		// Mirrors the update path, except that the actor is each item's submitter and the event is
		// TRACKER_ITEM_CREATE_LOG.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.TRACKER_ITEM_CREATE_LOG)) {
			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();
					entries.addAll(logTrackerItems(items, new UserResolver<TrackerItemDto>() {
						@Override
						public UserDto getUser(TrackerItemDto item) {
							return item.getSubmitter();
						}
					}, new TrackerItemMetadataResolver(), new TrackerItemMessageResolver(),
							AuditTrailEventType.TRACKER_ITEM_CREATE_LOG));
					return entries;
				}
			};

			auditTrailDao.log(logger);
		}
	}
	
	/////////////////// Remove or Delete ITEM

	public void logRemoveOrDeleteItems(final Collection<Integer> itemIds, final UserDto user, boolean delete) {
		// delete selects TRACKER_ITEM_TRASH_DELETE_LOG, otherwise TRACKER_ITEM_REMOVE_LOG. Each
		// event needs its own configuration switch, grouped the same way as in the logout check.
		if (!delete && Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.TRACKER_ITEM_REMOVE_LOG)
				|| delete && Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.TRACKER_ITEM_TRASH_DELETE_LOG)) {

			try {
				// Items are reloaded by id at call time, before the user check and outside the
				// logger. Any Throwable from this lookup, or from building and handing over the
				// logger, ends in the warning below, and no entries are produced.
				final List<TrackerItemDto> items = trackerItemDao.findById(itemIds);

				UserDto systemUser = getSystemUser();
				// Nothing is logged when no user is given or when the user has the same id as the
				// user named "system". When either id is null the ids are not compared and logging
				// goes ahead, so a user without an id is still logged.
				if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
						&& user.getId().intValue() == systemUser.getId().intValue()) {
					return;
				}
				// Copied into a final local so the anonymous logger and resolver can capture it.
				// Every entry then carries this one user, whoever last modified the item.
				final UserDto logUser = user;
				AuditTrailLogger logger = new AuditTrailLogger() {
					@Override
					public List<AuditTrailEntryDto> createEntries() {
						List<AuditTrailEntryDto> entries = new ArrayList<>();
						entries.addAll(logTrackerItems(items, new UserResolver<TrackerItemDto>() {
							@Override
							public UserDto getUser(TrackerItemDto item) {
								return logUser;
							}
						}, new TrackerItemMetadataResolver(), new TrackerItemMessageResolver(),
								delete ? AuditTrailEventType.TRACKER_ITEM_TRASH_DELETE_LOG
										: AuditTrailEventType.TRACKER_ITEM_REMOVE_LOG));
						return entries;
					}
				};
				auditTrailDao.log(logger);
			} catch (Throwable ex) {
				log.warn(String.format("Items cannot be found, permanently deleted. Item ids: %s",
						CollectionUtils.isNotEmpty(itemIds) ? StringUtils.join(itemIds, ",") : ""));
			}
		}
	}

	/////////////////// Restore ITEM

	public void logRestoreItems(final Collection<? extends TrackerItemDto> items, UserDto user) {
		// Applies the same system-user skip as removals, but logs the items exactly as passed
		// instead of reloading them by id.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.TRACKER_ITEM_RESTORE_LOG)) {
			UserDto systemUser = getSystemUser();
			if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
					&& user.getId().intValue() == systemUser.getId().intValue()) {
				return;
			}
			final UserDto logUser = user;
			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();
					entries.addAll(logTrackerItems(items, new UserResolver<TrackerItemDto>() {
						@Override
						public UserDto getUser(TrackerItemDto item) {
							return logUser;
						}
					}, new TrackerItemMetadataResolver(), new TrackerItemMessageResolver(),
							AuditTrailEventType.TRACKER_ITEM_RESTORE_LOG));
					return entries;
				}
			};
			auditTrailDao.log(logger);
		}
	}

	/**
	 * Produces at most one entry for a workflow transition by comparing its current snapshot with
	 * the newest earlier content revision. The result is ARTIFACT_UPDATE_LOG when the snapshot
	 * differs, ARTIFACT_CREATE_LOG when no earlier revision exists, and an empty list when nothing
	 * changed. roleCache comes from the caller so that each project's roles are read once per
	 * batch.
	 */
	private List<AuditTrailEntryDto> logStateTransitionUpdate(ArtifactDto artifact,
			Map<Integer, List<Role>> roleCache) {
		List<AuditTrailEntryDto> entries = new ArrayList<>();

		Map<String, Object> data = new HashMap<>();

		AuditTrailEventType eventType = AuditTrailEventType.ARTIFACT_UPDATE_LOG;

		TrackerDto tracker = null;
		// A tracker is attached only when the direct parent has type id 16 or 36; otherwise the
		// snapshot has no tracker.
		if (artifact.getParent() != null && artifact.getParent().getTypeId() != null
				&& (artifact.getParent().getTypeId().intValue() == 16
						|| artifact.getParent().getTypeId().intValue() == 36)) {
			tracker = (TrackerDto) artifact.getParent();
		}

		TransitionArtifact newTransitionArtifact = createTransitionArtifact(artifact, tracker,
				artifact.getLastModifiedBy(), roleCache);
		// The lists come back sorted oldest first, so the last element is the newest earlier
		// snapshot.
		Map<Integer, List<AuditTrailEntryDto>> revisionsForArtifacts = loadRevisionsForArtifacts(
				Collections.singletonList(artifact.getId()));
		List<AuditTrailEntryDto> auditEntries = revisionsForArtifacts.get(artifact.getId());
		boolean change = false;
		if (CollectionUtils.isNotEmpty(auditEntries)) {

			TransitionArtifact transitionArtifact = null;
			try {
				AuditTrailEntryDto lastRevision = auditEntries.get(auditEntries.size() - 1);
				// The entry from the list is fetched again by id, and the details of that fetched
				// copy are what get parsed.
				lastRevision = auditTrailDao.findEntryById(lastRevision.getId());

				transitionArtifact = jsonMapper.readerFor(TransitionArtifact.class)
						.readValue(lastRevision.getDetails());

			} catch (Exception ex) {
				// A fetch or parse failure leaves transitionArtifact null. The check below treats
				// that as a change, so an unreadable earlier entry leads to a new entry rather
				// than silence.
				log.warn(String.format("Error occurred when tried to parse entry details, object id: %s",
						artifact.getId()), ex);
			}

			// The comparison uses equalsWithoutPermissionsAndRoles, so a change limited to
			// permissions or roles gives no entry here; logStateTransitionPermissionUpdate records
			// that case.
			if (transitionArtifact == null
					|| !transitionArtifact.equalsWithoutPermissionsAndRoles(newTransitionArtifact)) {
				change = true;
				data.put("json", newTransitionArtifact);
			}

		} else {
			// With no earlier content revision for this id, the transition is logged as created
			// even though it arrived through the update path.
			eventType = AuditTrailEventType.ARTIFACT_CREATE_LOG;
			change = true;
			data.put("json", newTransitionArtifact);
		}
		// "artifact" supplies the object id and the metadata, "user" supplies the actor, and
		// "json" supplies the details. Without "json" the details would be "{}".
		data.put("artifact", artifact);
		data.put("user", artifact.getLastModifiedBy());

		if (change) {
			entries.addAll(logArtifacts(Collections.singletonList(data), new ArtifactUserResolver(),
					new ArtifactMetadataResolver(), new ArtifactMessageResolver(), eventType));
		}

		return entries;
	}
	
	/**
	 * Permission counterpart of logStateTransitionUpdate. It reads only permission-event revisions
	 * and decides on a change by comparing the permissions lists alone. It yields
	 * ARTIFACT_PERMISSION_UPDATE_LOG, ARTIFACT_PERMISSION_CREATE_LOG when no earlier permission
	 * revision exists, or nothing.
	 */
	private List<AuditTrailEntryDto> logStateTransitionPermissionUpdate(ArtifactDto artifact,
			Map<Integer, List<Role>> roleCache) {
		List<AuditTrailEntryDto> entries = new ArrayList<>();

		Map<String, Object> data = new HashMap<>();

		AuditTrailEventType eventType = AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG;

		TrackerDto tracker = null;
		if (artifact.getParent() != null && artifact.getParent().getTypeId() != null
				&& (artifact.getParent().getTypeId().intValue() == 16
						|| artifact.getParent().getTypeId().intValue() == 36)) {
			tracker = (TrackerDto) artifact.getParent();
		}

		TransitionArtifact newTransitionArtifact = createTransitionArtifact(artifact, tracker,
				artifact.getLastModifiedBy(), roleCache);
		Map<Integer, List<AuditTrailEntryDto>> revisionsForArtifacts = loadPermissionRevisionsForArtifacts(
				Collections.singletonList(artifact.getId()));
		List<AuditTrailEntryDto> auditEntries = revisionsForArtifacts.get(artifact.getId());
		boolean change = false;
		if (CollectionUtils.isNotEmpty(auditEntries)) {

			TransitionArtifact transitionArtifact = null;
			try {
				AuditTrailEntryDto lastRevision = auditEntries.get(auditEntries.size() - 1);
				lastRevision = auditTrailDao.findEntryById(lastRevision.getId());

				transitionArtifact = jsonMapper.readerFor(TransitionArtifact.class)
						.readValue(lastRevision.getDetails());

			} catch (Exception ex) {
				log.warn(String.format("Error occurred when tried to parse entry details, object id: %s",
						artifact.getId()), ex);
			}

			// A missing earlier snapshot is a change. Earlier permissions null with new ones
			// non-null is a change, and earlier non-null permissions unequal to the new list are a
			// change. Both null counts as unchanged. Example: earlier [role 3, access 1] and new
			// [role 3, access 2] logs an update, while two equal lists log nothing.
			if (transitionArtifact == null || transitionArtifact.getPermissions() == null && newTransitionArtifact.getPermissions() != null
					|| transitionArtifact.getPermissions() != null  && !transitionArtifact.getPermissions().equals(newTransitionArtifact.getPermissions())) {
				change = true;
				data.put("json", newTransitionArtifact);
			}

		} else {
			eventType = AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG;
			change = true;
			data.put("json", newTransitionArtifact);
		}
		data.put("artifact", artifact);
		data.put("user", artifact.getLastModifiedBy());

		if (change) {
			entries.addAll(logArtifacts(Collections.singletonList(data), new ArtifactUserResolver(),
					new ArtifactMetadataResolver(), new ArtifactMessageResolver(), eventType));
		}

		return entries;
	}

	/////////////////// Update Artifact LOG

	public void logUpdateArtifacts(final Collection<? extends ArtifactDto> artifactDtos) {
			// No audit configuration flag is consulted on this path. Every artifact whose type is
			// in loggedArtifactTypes is processed by the rules below.
			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();

					// Groups first by type id, then by artifact id. Artifacts with a null type id
					// are dropped, and a repeated id keeps the last DTO.
					Map<Integer, Map<Integer, ArtifactDto>> groupedArtifatcsByTypeAndId = groupArtifactsByTypeAndId(
							artifactDtos);
					if (MapUtils.isNotEmpty(groupedArtifatcsByTypeAndId)) {
						// One role cache per run, shared by all transitions in the batch, so each
						// project's roles come from the DAOs once.
						Map<Integer, List<Role>> roleCache = new HashMap<>();

						for (Integer artifactTypeId : groupedArtifatcsByTypeAndId.keySet()) {

							if (!loggedArtifactTypes.contains(artifactTypeId)) {
								continue;
							}

							List<Map<String, Object>> datas = new ArrayList<>();

							// The event is chosen per type group: type 19 gives
							// ARTIFACT_PERMISSION_UPDATE_LOG and every other logged type gives
							// ARTIFACT_UPDATE_LOG. The type 26 branch below may reassign it.
							AuditTrailEventType eventType = AuditTrailEventType.ARTIFACT_UPDATE_LOG;
							if (artifactTypeId.intValue() == 19) {
								eventType = AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG;
							}

							for (ArtifactDto artifact : groupedArtifatcsByTypeAndId.get(artifactTypeId).values()) {

								Map<String, Object> data = new HashMap<>();
								if (artifactTypeId.intValue() == 19) {
									ProjectRolePermission projectRolePermission = createProjectRolePermission(
											artifact.getLastModifiedBy(), artifact);
									data.put("json", projectRolePermission);
								} else if (artifactTypeId.intValue() == 23) {
									// Type 23 is handed to the two transition helpers, which do
									// their own revision comparison and may each add one entry.
									// The continue keeps the artifact out of datas, so it is not
									// logged a third time.
									entries.addAll(logStateTransitionUpdate(artifact, roleCache));
									entries.addAll(logStateTransitionPermissionUpdate(artifact, roleCache));
									continue;
								} else if (artifactTypeId.intValue() == 26) {

									// Only a ChoiceOptionDto whose configuration has label id 7
									// gets a StateArtifact snapshot. Any other type 26 artifact
									// still reaches datas without a "json" value, so its entry's
									// details are "{}".
									if (artifact instanceof ChoiceOptionDto) {
										ChoiceOptionDto option = (ChoiceOptionDto) artifact;
										if (option.getConfiguration() != null && option.getConfiguration().getLabelId() != null && option.getConfiguration().getLabelId().intValue() == 7) {
											
											TrackerDto tracker = null;
											// Here the tracker is the grandparent, not the parent,
											// and is attached only when its type id is 16 or 36.
											if (artifact.getParent() != null && artifact.getParent().getParent() != null && artifact.getParent().getParent().getTypeId() != null
													&& (artifact.getParent().getParent().getTypeId().intValue() == 16
															|| artifact.getParent().getParent().getTypeId().intValue() == 36)) {
												tracker = (TrackerDto) artifact.getParent().getParent();
											}
											
											StateArtifact newStateArtifact = createStateArtifact(artifact, tracker, artifact.getLastModifiedBy());
											Map<Integer, List<AuditTrailEntryDto>> revisionsForArtifacts = loadRevisionsForArtifacts(
													Collections.singletonList(artifact.getId()));
											List<AuditTrailEntryDto> auditEntries = revisionsForArtifacts.get(artifact.getId());
											if (CollectionUtils.isNotEmpty(auditEntries)) {

												StateArtifact stateArtifact = null;
												try {
													AuditTrailEntryDto lastRevision = auditEntries.get(auditEntries.size() - 1);
													lastRevision = auditTrailDao.findEntryById(lastRevision.getId());

													stateArtifact = jsonMapper.readerFor(StateArtifact.class)
															.readValue(lastRevision.getDetails());

												} catch (Exception ex) {
													log.warn(String.format("Error occurred when tried to parse entry details, object id: %s",
															artifact.getId()), ex);
												}
												
												// An option equal to its newest earlier snapshot is
												// skipped with continue and never reaches datas. A
												// failed parse leaves stateArtifact null, and the
												// option is logged.
												if (stateArtifact != null && stateArtifact.equals(newStateArtifact)) {
													continue;
												}
												
											} else {
												// With no earlier content revision for this option,
												// the group's event becomes ARTIFACT_CREATE_LOG.
												eventType = AuditTrailEventType.ARTIFACT_CREATE_LOG;
											}
											data.put("json", newStateArtifact);
										}
									}
									
								} else {
									// Every other logged type gets the plain snapshot of id, name,
									// type id, project and user.
									ExtendedArtifact extendedArtifact = createExtendedArtifact(artifact,
											artifact.getLastModifiedBy());
									data.put("json", extendedArtifact);
								}

								data.put("artifact", artifact);
								data.put("user", artifact.getLastModifiedBy());

								datas.add(data);
							}

							// One logArtifacts call per type group, so every entry in the group
							// shares one event and one timestamp.
							entries.addAll(logArtifacts(datas, new ArtifactUserResolver(),
									new ArtifactMetadataResolver(), new ArtifactMessageResolver(), eventType));
						}
					}

					return entries;

				}
			};

			auditTrailDao.log(logger);
	}

	/**
	 * Snapshot of a choice option: id, name, type id, project, optional tracker, user and the
	 * flags from the option's configuration. Flags stay unset when the artifact is not a
	 * ChoiceOptionDto or has no configuration. Its equals result decides whether the update path
	 * logs the option.
	 */
	private StateArtifact createStateArtifact(ArtifactDto artifact, TrackerDto tracker, UserDto user) {
		StateArtifact stateArtifact = new StateArtifact();

		stateArtifact.setId(artifact.getId());
		stateArtifact.setName(artifact.getName());
		stateArtifact.setTypeId(artifact.getTypeId());
		stateArtifact.setProject(obtainProject(artifact.getProject()));

		if (tracker != null) {
			stateArtifact.setTracker(obtainTracker(tracker));

		}

		// obtainUser reads the user's id and name directly, so a null lastModifiedBy throws here.
		stateArtifact.setUser(obtainUser(user));
		
		if (artifact instanceof ChoiceOptionDto) {
			ChoiceOptionDto option = (ChoiceOptionDto) artifact;
			TrackerChoiceOptionDto configuration = option.getConfiguration();
			if (configuration != null) {
				stateArtifact.setFlags(configuration.getFlags());
			} 
		}

		return stateArtifact;
	}

	/**
	 * Snapshot of a workflow transition. An artifact that is not a WorkflowTransitionDto gets only
	 * the common fields. A missing event or guard is stored as an empty string and a missing
	 * hidden flag as false, so later revision comparisons see those stored values.
	 */
	private TransitionArtifact createTransitionArtifact(ArtifactDto artifact, TrackerDto tracker, UserDto user, Map<Integer, List<Role>> roleCache) {
		TransitionArtifact transitionArtifact = new TransitionArtifact();

		transitionArtifact.setId(artifact.getId());
		transitionArtifact.setName(artifact.getName());
		transitionArtifact.setTypeId(artifact.getTypeId());
		transitionArtifact.setProject(obtainProject(artifact.getProject()));

		if (tracker != null) {
			transitionArtifact.setTracker(obtainTracker(tracker));

		}

		transitionArtifact.setUser(obtainUser(user));

		if (artifact instanceof WorkflowTransitionDto) {
			WorkflowTransitionDto transition = (WorkflowTransitionDto) artifact;

			transitionArtifact.setEvent(transition.getEvent() != null ? transition.getEvent().name() : "");
			transitionArtifact.setFromStatus(transition.getFromStatusName());
			transitionArtifact.setToStatus(transition.getToStatusName());
			transitionArtifact.setGuard(transition.getGuard() != null ? transition.getGuard().getName() : "");
			transitionArtifact.setHidden(transition.getHidden() != null ? transition.getHidden() : Boolean.FALSE);

			transitionArtifact.setPermissions(obtainAccessPermissions(transition.getAccessPermissions()));
			// The roles are limited to those named by the transition's permissions, which must
			// therefore be set first because they are read back here.
			transitionArtifact.setRoles(obtainRoles(artifact.getProject(), roleCache, transitionArtifact.getPermissions()));

		}

		return transitionArtifact;
	}

	/**
	 * The minimal snapshot used for every type without a specialised one, and for all restores.
	 */
	private ExtendedArtifact createExtendedArtifact(ArtifactDto artifact, UserDto user) {
		ExtendedArtifact extendedArtifact = new ExtendedArtifact();

		extendedArtifact.setId(artifact.getId());
		extendedArtifact.setName(artifact.getName());
		extendedArtifact.setTypeId(artifact.getTypeId());
		extendedArtifact.setProject(obtainProject(artifact.getProject()));
		extendedArtifact.setUser(obtainUser(user));

		return extendedArtifact;
	}

	/**
	 * Snapshot for type 19 artifacts: the permissions decoded from the artifact's status id, the
	 * full ProjectPermission table, the artifact's identity, the user and the project.
	 */
	private ProjectRolePermission createProjectRolePermission(UserDto user, ArtifactDto artifact) {
		ProjectRolePermission projectRolePermission = new ProjectRolePermission();

		projectRolePermission.setPermissions(obtainProjectPermissionsForRole(artifact));
		projectRolePermission.setProjectPermissions(obtainProjectPermissionValues());
		projectRolePermission.setArtifact(obtainArtifact(artifact));
		projectRolePermission.setUser(obtainUser(user));
		projectRolePermission.setProject(obtainProject(artifact.getProject()));
	
		return projectRolePermission;
	}
	
	/**
	 * Snapshot for type 18 artifacts. Besides the decoded user permissions and the full
	 * UserPermission table, it lists the current members, taken from a UserManager.UserGroupImpl
	 * built around the artifact.
	 */
	private UserRolePermission createUserRolePermission(UserDto user, ArtifactDto artifact) {
		UserRolePermission userRolePermission = new UserRolePermission();

		userRolePermission.setPermissions(obtainUserPermissionsForRole(artifact));
		userRolePermission.setUserPermissions(obtainUserPermissionValues());
		userRolePermission.setArtifact(obtainArtifact(artifact));
		userRolePermission.setUser(obtainUser(user));
		userRolePermission.setProject(obtainProject(artifact.getProject()));
		
		UserGroup userGroup = UserManager.getInstance().new UserGroupImpl(artifact);

		userRolePermission.setUsers(obtainUsers(userGroup));
	
		return userRolePermission;
	}
	
	/**
	 * The status id is decoded by EnumSetHandler.decode into UserPermission constants, each stored
	 * with its ordinal as id. Reordering the enum would therefore change ids in new snapshots and
	 * make them differ from stored ones. A null artifact, status or status id gives an empty list.
	 */
	private List<PermissionValue> obtainUserPermissionsForRole(ArtifactDto artifact) {
		List<PermissionValue> permissions = new ArrayList<>();
		if (artifact != null && artifact.getStatus() != null && artifact.getStatus().getId() != null) {
			EnumSet<UserPermission> permissionsSet = EnumSetHandler.decode(UserPermission.class,
					artifact.getStatus().getId());
			if (CollectionUtils.isNotEmpty(permissionsSet)) {
				for (UserPermission userPermission : permissionsSet) {
					PermissionValue permission = new PermissionValue();
					permission.setId(userPermission.ordinal());
					permission.setName(userPermission.name());
					permissions.add(permission);
				}
			}
		}
		
		return permissions;
	}
	
	/**
	 * Same as obtainUserPermissionsForRole, but decodes the status id into ProjectPermission
	 * constants.
	 */
	private List<PermissionValue> obtainProjectPermissionsForRole(ArtifactDto artifact) {
		List<PermissionValue> permissions = new ArrayList<>();
		if (artifact != null && artifact.getStatus() != null && artifact.getStatus().getId() != null) {
			EnumSet<ProjectPermission> permissionsSet = EnumSetHandler.decode(ProjectPermission.class,
					artifact.getStatus().getId());
			if (CollectionUtils.isNotEmpty(permissionsSet)) {
				for (ProjectPermission projectPermission : permissionsSet) {
					PermissionValue permission = new PermissionValue();
					permission.setId(projectPermission.ordinal());
					permission.setName(projectPermission.name());
					permissions.add(permission);
				}
			}
		}
		
		return permissions;
	}
	
	/**
	 * Lists every ProjectPermission constant in declaration order with its ordinal and name,
	 * independent of any artifact, so each snapshot also holds the full id-to-name table for the
	 * decoded ids.
	 */
	private List<PermissionValue> obtainProjectPermissionValues() {
		List<PermissionValue> projectPermissions = new ArrayList<>();
		for (ProjectPermission permission : ProjectPermission.values()) {
			PermissionValue permissionValue = new PermissionValue();
			permissionValue.setId(permission.ordinal());
			permissionValue.setName(permission.name());
			projectPermissions.add(permissionValue);
		}
		
		return projectPermissions;
	}
	
	/**
	 * UserPermission counterpart of obtainProjectPermissionValues.
	 */
	private List<PermissionValue> obtainUserPermissionValues() {
		List<PermissionValue> projectPermissions = new ArrayList<>();
		for (UserPermission permission : UserPermission.values()) {
			PermissionValue permissionValue = new PermissionValue();
			permissionValue.setId(permission.ordinal());
			permissionValue.setName(permission.name());
			projectPermissions.add(permissionValue);
		}
		
		return projectPermissions;
	}
	
	/**
	 * Written with the fully qualified enum name because the simple name TrackerPermission refers
	 * to the snapshot type used elsewhere in this class.
	 */
	private List<PermissionValue> obtainTrackerPermissionValues() {
		List<PermissionValue> projectPermissions = new ArrayList<>();
		for (com.oblavel.codebeamer.persistence.dto.TrackerPermission permission : com.oblavel.codebeamer.persistence.dto.TrackerPermission.values()) {
			PermissionValue permissionValue = new PermissionValue();
			permissionValue.setId(permission.ordinal());
			permissionValue.setName(permission.name());
			projectPermissions.add(permissionValue);
		}
				
		return projectPermissions;
	}
	
	public void logCreateArtifacts(final Collection<? extends ArtifactDto> artifactDtos) {
		// Create path for artifacts. It runs when either ARTIFACT_PERMISSION_CREATE_LOG or
		// ARTIFACT_CREATE_LOG is enabled and consults no earlier revision, so every artifact of a
		// logged type yields an entry. Exceptions while building or handing over the logger are
		// logged as errors and not rethrown.
		try {
			if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG) || Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_CREATE_LOG)) {
				AuditTrailLogger logger = new AuditTrailLogger() {
					@Override
					public List<AuditTrailEntryDto> createEntries() {
						List<AuditTrailEntryDto> entries = new ArrayList<>();

						Map<Integer, Map<Integer, ArtifactDto>> groupedArtifatcsByTypeAndId = groupArtifactsByTypeAndId(
								artifactDtos);

						if (MapUtils.isNotEmpty(groupedArtifatcsByTypeAndId)) {
							Map<Integer, List<Role>> roleCache = new HashMap<>();
							
							for (Integer artifactTypeId : groupedArtifatcsByTypeAndId.keySet()) {

								if (!loggedArtifactTypes.contains(artifactTypeId)) {
									continue;
								}

								List<Map<String, Object>> datas = new ArrayList<>();

								// Type 19 is recorded as ARTIFACT_PERMISSION_CREATE_LOG and every
								// other logged type as ARTIFACT_CREATE_LOG.
								AuditTrailEventType eventType = AuditTrailEventType.ARTIFACT_CREATE_LOG;
								
								if (artifactTypeId.intValue() == 19) {
									eventType = AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG;
								}

								for (ArtifactDto artifact : groupedArtifatcsByTypeAndId.get(artifactTypeId).values()) {

									Map<String, Object> data = new HashMap<>();
									if (artifactTypeId.intValue() == 19) {
										ProjectRolePermission projectRolePermission = createProjectRolePermission(
												artifact.getLastModifiedBy(), artifact);
											data.put("json", projectRolePermission);
									} else if (artifactTypeId.intValue() == 23) {
										// Transitions are snapshotted whole, permissions and roles
										// included, under the group's single event, rather than
										// through the two helpers used on update.
										TrackerDto tracker = null;
										if (artifact.getParent() != null && artifact.getParent().getTypeId() != null
												&& (artifact.getParent().getTypeId().intValue() == 16
														|| artifact.getParent().getTypeId().intValue() == 36)) {
											tracker = (TrackerDto) artifact.getParent();
										}
										TransitionArtifact transitionArtifact = createTransitionArtifact(artifact, tracker,
												artifact.getLastModifiedBy(), roleCache);
										data.put("json", transitionArtifact);
									} else if (artifactTypeId.intValue() == 26) {
										// As on update, only label id 7 options get a snapshot;
										// other type 26 artifacts are logged with "{}" details.
										// The tracker is the grandparent when its type id is 16 or
										// 36.
										if (artifact instanceof ChoiceOptionDto) {
											ChoiceOptionDto option = (ChoiceOptionDto) artifact;
											
											TrackerDto tracker = null;
											if (artifact.getParent() != null && artifact.getParent().getParent() != null && artifact.getParent().getParent().getTypeId() != null
													&& (artifact.getParent().getParent().getTypeId().intValue() == 16
															|| artifact.getParent().getParent().getTypeId().intValue() == 36)) {
												tracker = (TrackerDto) artifact.getParent().getParent();
											}
											
											if (option.getConfiguration() != null && option.getConfiguration().getLabelId() != null && 
													option.getConfiguration().getLabelId().intValue() == 7) {
												data.put("json", createStateArtifact(artifact, tracker, artifact.getLastModifiedBy()));
											}
										}
									} else {
										ExtendedArtifact extendedArtifact = createExtendedArtifact(artifact,
												artifact.getLastModifiedBy());
										data.put("json", extendedArtifact);
									}

									data.put("artifact", artifact);
									data.put("user", artifact.getLastModifiedBy());

									datas.add(data);
								}

								entries.addAll(logArtifacts(datas, new ArtifactUserResolver(),
										new ArtifactMetadataResolver(), new ArtifactMessageResolver(), eventType));
							}
						}

						return entries;
					}
				};

				auditTrailDao.log(logger);
			}
		} catch (Exception ex) {
			log.error("Error occurred when tried to log entries!", ex);
		}
	}
	
	public void logUserGroupCreateOrUpdate(final Collection<ArtifactDto> artifacts) {
		// Logs type 18 artifacts, gated on ARTIFACT_PERMISSION_UPDATE_LOG alone. An artifact with
		// no earlier permission revision gives ARTIFACT_PERMISSION_CREATE_LOG, a changed snapshot
		// gives ARTIFACT_PERMISSION_UPDATE_LOG, and an unchanged one gives nothing.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG)) {
			AuditTrailLogger logger = new AuditTrailLogger() {

				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();
	
					List<Map<String, Object>> createDatas = new ArrayList<>();
					List<Map<String, Object>> updateDatas = new ArrayList<>();
	
					if (CollectionUtils.isNotEmpty(artifacts)) {
						// Revisions for all given ids are loaded with one query before the loop,
						// so the per-artifact check needs only the re-fetch of its newest entry.
						Map<Integer, List<AuditTrailEntryDto>> revisionsByIds = loadPermissionRevisionsForArtifacts(PersistenceUtils.grabIds(artifacts));
						for (ArtifactDto artifact : artifacts) {
							
							if (artifact == null || artifact.getTypeId() == null || artifact.getTypeId().intValue() != 18) {
								continue;
							}
							
							boolean newRevision = true;
							boolean changed = true;

							List<AuditTrailEntryDto> revisions = revisionsByIds.get(artifact.getId());

							UserRolePermission newUserRolePermission = createUserRolePermission(artifact.getLastModifiedBy(), artifact);

							if (CollectionUtils.isNotEmpty(revisions)) {
								newRevision = false;
								UserRolePermission oldUserRolePermission = null;
								try {
									AuditTrailEntryDto lastRevision = revisions.get(revisions.size() - 1);
									lastRevision = auditTrailDao.findEntryById(lastRevision.getId());
	
									oldUserRolePermission = jsonMapper.readerFor(UserRolePermission.class).readValue(lastRevision.getDetails());
								} catch (Exception ex) {
									// A failed fetch or parse keeps changed true, so the artifact
									// is logged as an update; the exception itself is not passed
									// to the logger.
									log.warn(String.format("Error occurred when tried to parse audit entry details, id %s",
											artifact.getId()));
								}
								if (oldUserRolePermission != null && oldUserRolePermission.equals(newUserRolePermission)) {
									changed = false;
								}
							}
														
							if (!newRevision && !changed) {
								continue;
							}
							
							Map<String, Object> data = new HashMap<>();
							data.put("json", newUserRolePermission);
							data.put("artifact", artifact);
							data.put("user", artifact.getLastModifiedBy());
	
							// When an artifact is new, both flags are true and it goes to the
							// create list, never to both lists.
							if (newRevision) {
								createDatas.add(data);
							} else if (changed) {
								updateDatas.add(data);
							}															
						}
					}
	
					if (CollectionUtils.isNotEmpty(createDatas)) {
						entries.addAll(logArtifacts(createDatas, new ArtifactUserResolver(),
								new ArtifactMetadataResolver(), new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG));
					}
	
					if (CollectionUtils.isNotEmpty(updateDatas)) {
						entries.addAll(logArtifacts(updateDatas, new ArtifactUserResolver(),
								new ArtifactMetadataResolver(), new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG));
					}
	
					return entries;
				}
			};

			auditTrailDao.log(logger);
		}
	}
	
	public void logUserGroupRemoveOrDelete(final Collection<ArtifactDto> artifacts) {
		// Delete path for type 18 artifacts. logUserGroupDelete checks the same configuration flag
		// again when the entries are built.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG)) {
			AuditTrailLogger logger = new AuditTrailLogger() {

				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();

					if (CollectionUtils.isNotEmpty(artifacts)) {
						entries = logUserGroupDelete(artifacts);
					}
	
					return entries;
				}
			};

			auditTrailDao.log(logger);
		}
		
	}

	/**
	 * Builds one ARTIFACT_PERMISSION_DELETE_LOG entry per type 18 artifact with a final
	 * UserRolePermission snapshot, without consulting earlier revisions. The actor is each
	 * artifact's lastModifiedBy.
	 */
	private List<AuditTrailEntryDto> logUserGroupDelete(Collection<ArtifactDto> artifacts) {
		List<AuditTrailEntryDto> entries = new ArrayList<>();

		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG)) {
			List<Map<String, Object>> datas = new ArrayList<>();
													
			if (CollectionUtils.isNotEmpty(artifacts)) {
				for (ArtifactDto artifact : artifacts) {
					
					if (artifact == null || artifact.getTypeId() == null || artifact.getTypeId().intValue() != 18) {
						continue;
					}
					
					Map<String, Object> data = new HashMap<>();
					data.put("json", createUserRolePermission(artifact.getLastModifiedBy(), artifact));
					data.put("artifact", artifact);
					data.put("user", artifact.getLastModifiedBy());

					datas.add(data);
				}
			}

			entries.addAll(logArtifacts(datas, new ArtifactUserResolver(),
					new ArtifactMetadataResolver(), new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG));
		}

		return entries;
	}

	/**
	 * Converts the group members to id/name pairs; a null group or a group without members gives
	 * an empty list.
	 */
	private List<User> obtainUsers(UserGroup userGroup) {
		List<User> users = new ArrayList<>();
		if (userGroup != null && CollectionUtils.isNotEmpty(userGroup.getMembers())) {
			for (UserDto grUser : userGroup.getMembers()) {
				User user = new User();
				user.setId(grUser.getId());
				user.setName(grUser.getName());
				users.add(user);
			}
		}
		
		return users;
	}

	/////////////////// Remove or Delete Artifact

	public void logRemoveOrDeleteArtifacts(final Collection<Integer> artifactIds, final UserDto user,
			final boolean delete) {
		// Runs when either the trash-delete or the remove event is enabled; the delete flag then
		// picks which of the two is recorded.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG) || Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_REMOVE_LOG)) {

			try {

				// Artifacts are loaded by id before the logger is built. A Throwable here or while
				// handing over the logger is reported as the "cannot be found" warning with the
				// ids, and nothing is logged.
				Collection<? extends ArtifactDto> artifactDtos = artifactDao.findById(artifactIds);
				AuditTrailLogger logger = new AuditTrailLogger() {
					@Override
					public List<AuditTrailEntryDto> createEntries() {
						List<AuditTrailEntryDto> entries = new ArrayList<>();

						Map<Integer, Map<Integer, ArtifactDto>> groupedArtifatcsByTypeAndId = groupArtifactsByTypeAndId(
								artifactDtos);

						if (MapUtils.isNotEmpty(groupedArtifatcsByTypeAndId)) {
							Map<Integer, List<Role>> roleCache = new HashMap<>();
							for (Integer artifactTypeId : groupedArtifatcsByTypeAndId.keySet()) {

								// Type 25 is admitted here even though it is not in
								// loggedArtifactTypes, and it is routed to
								// logTrackerFieldPermissionDelete below.
								if (!loggedArtifactTypes.contains(artifactTypeId) && artifactTypeId.intValue() != 25) {
									continue;
								}

								List<Map<String, Object>> datas = new ArrayList<>();

								// delete gives ARTIFACT_TRASH_DELETE_LOG, otherwise
								// ARTIFACT_REMOVE_LOG. Type 19 overrides both with
								// ARTIFACT_PERMISSION_DELETE_LOG.
								AuditTrailEventType eventType = delete ? AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG
										: AuditTrailEventType.ARTIFACT_REMOVE_LOG;

								if (artifactTypeId.intValue() == 19) {
									eventType = AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG;

									if (artifactTypeId.intValue() == 19) {
										// For removed type 19 artifacts, the tracker and
										// tracker-field permission snapshots of every tracker in
										// their projects are logged again through the
										// create-or-update helpers, which skip anything unchanged.
										// Those helpers use the user argument, not lastModifiedBy,
										// and return nothing when it is null or the system user.
										List<Integer> projectIds = new ArrayList<>();
										for (ArtifactDto artifact : groupedArtifatcsByTypeAndId.get(artifactTypeId).values()) {
											if (artifact.getProject() != null && artifact.getProject().getId() != null) {
												projectIds.add(artifact.getProject().getId());
											}
										}
										
										for (Integer projectId : projectIds) {
											List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);

											List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
											
											entries.addAll(logTrackersPermissionCreateOrUpdate(user,
													trackerIds));

											entries.addAll(logTrackerFieldsPermissionCreateOrUpdate(user,
													trackerIds));
										}										
									}

								} else if (artifactTypeId.intValue() == 25) {
									// The continue bypasses the generic loop, so type 25 artifacts
									// get only the permission delete entries and no remove or
									// trash entry.
									entries.addAll(logTrackerFieldPermissionDelete(user,
											groupedArtifatcsByTypeAndId.get(artifactTypeId).values()));
									continue;
								}

								for (ArtifactDto artifact : groupedArtifatcsByTypeAndId.get(artifactTypeId).values()) {
									Map<String, Object> data = new HashMap<>();

									// Snapshot shapes follow the create path: role permissions for
									// 19, option states for label-7 choice options of 26, full
									// transitions for 23, and plain snapshots otherwise.
									if (artifactTypeId.intValue() == 19) {
										ProjectRolePermission projectRolePermission = createProjectRolePermission(
												artifact.getLastModifiedBy(), artifact);
											data.put("json", projectRolePermission);

									} else if (artifactTypeId.intValue() == 26) {
										if (artifact instanceof ChoiceOptionDto) {
											ChoiceOptionDto option = (ChoiceOptionDto) artifact;
											
											if (option.getConfiguration() != null && option.getConfiguration().getLabelId() != null && 
													option.getConfiguration().getLabelId().intValue() == 7) {
												TrackerDto tracker = null;
												if (artifact.getParent() != null && artifact.getParent().getParent() != null && artifact.getParent().getParent().getTypeId() != null
														&& (artifact.getParent().getParent().getTypeId().intValue() == 16
																|| artifact.getParent().getParent().getTypeId().intValue() == 36)) {
													tracker = (TrackerDto) artifact.getParent().getParent();
												}
												StateArtifact newStateArtifact = createStateArtifact(artifact, tracker, artifact.getLastModifiedBy());
												data.put("json", newStateArtifact);
											}
										}
									} else if (artifactTypeId.intValue() == 23) {
										TrackerDto tracker = null;
										if (artifact.getParent() != null && artifact.getParent().getTypeId() != null
												&& (artifact.getParent().getTypeId().intValue() == 16
														|| artifact.getParent().getTypeId().intValue() == 36)) {
											tracker = (TrackerDto) artifact.getParent();
										}
										TransitionArtifact transitionArtifact = createTransitionArtifact(artifact,
												tracker, artifact.getLastModifiedBy(), roleCache);
										data.put("json", transitionArtifact);
									} else {
										ExtendedArtifact extendedArtifact = createExtendedArtifact(artifact,
												artifact.getLastModifiedBy());
										data.put("json", extendedArtifact);
									}

									data.put("artifact", artifact);
									data.put("user", artifact.getLastModifiedBy());

									datas.add(data);
								}

								entries.addAll(logArtifacts(datas, new ArtifactUserResolver(),
										new ArtifactMetadataResolver(), new ArtifactMessageResolver(), eventType));
							}
						}

						return entries;
					}
				};

				auditTrailDao.log(logger);
			} catch (Throwable ex) {
				log.warn(String.format("Artifacts cannot be found, permanently deleted. Artifact ids: %s",
						CollectionUtils.isNotEmpty(artifactIds) ? StringUtils.join(artifactIds, ",") : ""));
			}
		}
	}

	/////////////////// Restore Artifact

	public void logRestoreArtifacts(final Collection<? extends ArtifactDto> artifactDtos, UserDto user) {
		// Restores always use the plain ExtendedArtifact snapshot, whatever the type. The user
		// argument is not read; the actor is each artifact's lastModifiedBy.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_RESTORE_LOG)) {
			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();

					Map<Integer, Map<Integer, ArtifactDto>> groupedArtifatcsByTypeAndId = groupArtifactsByTypeAndId(
							artifactDtos);
					if (MapUtils.isNotEmpty(groupedArtifatcsByTypeAndId)) {

						for (Integer artifactTypeId : groupedArtifatcsByTypeAndId.keySet()) {

							if (!loggedArtifactTypes.contains(artifactTypeId)) {
								continue;
							}

							List<Map<String, Object>> datas = new ArrayList<>();

							AuditTrailEventType eventType = AuditTrailEventType.ARTIFACT_RESTORE_LOG;

							for (ArtifactDto artifact : groupedArtifatcsByTypeAndId.get(artifactTypeId).values()) {

								Map<String, Object> data = new HashMap<>();
								ExtendedArtifact extendedArtifact = createExtendedArtifact(artifact,
										artifact.getLastModifiedBy());
								data.put("json", extendedArtifact);
								data.put("artifact", artifact);
								data.put("user", artifact.getLastModifiedBy());
								datas.add(data);
							}

							entries.addAll(logArtifacts(datas, new ArtifactUserResolver(),
									new ArtifactMetadataResolver(), new ArtifactMessageResolver(), eventType));
						}
					}

					return entries;
				}
			};

			auditTrailDao.log(logger);
		}
	}

	/**
	 * Looked up by name on every call; nothing is cached in this class.
	 */
	private UserDto getSystemUser() {
		return userDao.findByName("system");
	}

	/**
	 * Chooses an entry's actor from the object being logged; the item paths supply the modifier,
	 * the submitter or a fixed user.
	 */
	private interface UserResolver<T> {

		public UserDto getUser(T item);

	}

	/**
	 * Takes the actor from the "user" key of a data map, so a map without that key yields an entry
	 * with a null user.
	 */
	private static class ArtifactUserResolver implements UserResolver<Map<String, Object>> {

		@Override
		public UserDto getUser(Map<String, Object> data) {
			return (UserDto) data.get("user");
		}

	}

	/**
	 * Builds the metadata rows of an entry; every row built here points back at the entry it is
	 * given.
	 */
	private interface MetadataResolver<T> {

		public List<AuditTrailMetadataEntryDto> getMetadataList(AuditTrailEntryDto entry, T dto);

	}

	/**
	 * Produces an entry's details string. The user may be null, as logUsers passes null.
	 */
	private interface MessageResolver<T> {

		public String getMessage(UserDto user, T dto);

	}

	private static class TrackerItemMessageResolver implements MessageResolver<TrackerItemDto> {

		@Override
		public String getMessage(UserDto user, TrackerItemDto dto) {
			// Details are a JSON object with the user's toString, a name formatted as
			// "[key-and-id] name", the project name and the tracker name. Any exception, such as a
			// null user, project or tracker, leaves the default "{}".
			String result = "{}";
			try {
				Map<String, Object> data = new HashMap<>();

				data.put("user", user.toString());
				data.put("name", String.format("[%s] %s", dto.getKeyAndId(), dto.getName()));
				data.put("project", dto.getProject().getName());
				data.put("tracker", dto.getTracker().getName());

				result = jsonMapper.writeValueAsString(data);
			} catch (Exception ex) {
				log.error("Error occurred when tried to generate work item audit log message in json format!", ex);
			}

			return result;
		}
	}
	
	private static class ArtifactMessageResolver implements MessageResolver<Map<String, Object>> {

		@Override
		public String getMessage(UserDto user, Map<String, Object> data) {
			// Serializes the "json" value exactly as stored. A map without "json", or a failed
			// serialization, leaves "{}".
			String result = "{}";
			try {
				if (data.containsKey("json")) {
					result = jsonMapper.writeValueAsString(data.get("json"));
				}
								
			} catch (Exception ex) {
				log.error("Error occurred when tried to generate work item audit log message in json format!", ex);
			}

			return result;
		}
	}
	
	private static class UserMessageResolver implements MessageResolver<UserDto> {

		@Override
		public String getMessage(UserDto user, UserDto dto) {
			// Details are {"user": dto.toString()}; the user argument is not read.
			String result = "{}";
			try {
				Map<String, Object> data = new HashMap<>();

				data.put("user", dto.toString());
				
				result = jsonMapper.writeValueAsString(data);
			} catch (Exception ex) {
				log.error("Error occurred when tried to generate work item audit log message in json format!", ex);
			}

			return result;
		}
	}

	private static class TrackerItemMetadataResolver implements MetadataResolver<TrackerItemDto> {
		@Override
		public List<AuditTrailMetadataEntryDto> getMetadataList(AuditTrailEntryDto entry, TrackerItemDto dto) {
			// Adds PROJECT_ID, TRACKER_ID and REVISION rows, each only when its value is non-null.
			// Values are decimal strings, matching how findLog and countLog turn filter ids into
			// strings.
			List<AuditTrailMetadataEntryDto> metadataList = new ArrayList<>();

			if (dto.getProject() != null && dto.getProject().getId() != null) {
				AuditTrailMetadataEntryDto metadataProject = new AuditTrailMetadataEntryDto();
				metadataProject.setAuditTrailEntry(entry);
				metadataProject.setKeyName(AuditTrailMetadataKey.PROJECT_ID.toString());
				metadataProject.setKeyValue(dto.getProject().getId().toString());
				metadataList.add(metadataProject);
			}

			if (dto.getTracker() != null && dto.getTracker().getId() != null) {
				AuditTrailMetadataEntryDto metadataTracker = new AuditTrailMetadataEntryDto();
				metadataTracker.setAuditTrailEntry(entry);
				metadataTracker.setKeyName(AuditTrailMetadataKey.TRACKER_ID.toString());
				metadataTracker.setKeyValue(dto.getTracker().getId().toString());
				metadataList.add(metadataTracker);
			}
			
			if (dto.getVersion() != null) {
				AuditTrailMetadataEntryDto metadataRevision = new AuditTrailMetadataEntryDto();
				metadataRevision.setAuditTrailEntry(entry);
				metadataRevision.setKeyName(AuditTrailMetadataKey.REVISION.toString());
				metadataRevision.setKeyValue(dto.getVersion().toString());
				metadataList.add(metadataRevision);
			}

			return metadataList;
		}
	}
	
	private static class ArtifactMetadataResolver implements MetadataResolver<Map<String, Object>> {
		@Override
		public List<AuditTrailMetadataEntryDto> getMetadataList(AuditTrailEntryDto entry, Map<String, Object> data) {
			// Entries about artifacts get up to five rows: project id, artifact type id, parent
			// id, the artifact's own id when it is a tracker, and version. Example: a field with
			// id 9 under tracker 42 in project 7 at version 3 gets PROJECT_ID=7, ARTIFACT_TYPE_ID,
			// TRACKER_ID=42 and REVISION=3.
			List<AuditTrailMetadataEntryDto> metadataList = new ArrayList<>();
			
			ArtifactDto artifact = (ArtifactDto) data.get("artifact");
			
			if (artifact != null) {
				if (artifact.getProject() != null && artifact.getProject().getId() != null) {
					AuditTrailMetadataEntryDto metadataProject = new AuditTrailMetadataEntryDto();
					metadataProject.setAuditTrailEntry(entry);
					metadataProject.setKeyName(AuditTrailMetadataKey.PROJECT_ID.toString());
					metadataProject.setKeyValue(artifact.getProject().getId().toString());
					metadataList.add(metadataProject);
				}
				
				if (artifact.getTypeId() != null) {
					AuditTrailMetadataEntryDto metadataRevision = new AuditTrailMetadataEntryDto();
					metadataRevision.setAuditTrailEntry(entry);
					metadataRevision.setKeyName(AuditTrailMetadataKey.ARTIFACT_TYPE_ID.toString());
					metadataRevision.setKeyValue(artifact.getTypeId().toString());
					metadataList.add(metadataRevision);
				}
				
				if (artifact.getParent() != null && artifact.getParent().getId() != null) {
					AuditTrailMetadataEntryDto metadataRevision = new AuditTrailMetadataEntryDto();
					metadataRevision.setAuditTrailEntry(entry);
					// A parent with type id 16 or 36 is stored under TRACKER_ID, any other parent
					// under ARTIFACT_PARENT_ID, so a tracker filter in findLog also finds entries
					// about that tracker's children.
					if (artifact.getParent().getTypeId() != null && (artifact.getParent().getTypeId().intValue() == 16
							|| artifact.getParent().getTypeId().intValue() == 36)) {
						metadataRevision.setKeyName(AuditTrailMetadataKey.TRACKER_ID.toString());	
					} else {
						metadataRevision.setKeyName(AuditTrailMetadataKey.ARTIFACT_PARENT_ID.toString());
					}
					metadataRevision.setKeyValue(artifact.getParent().getId().toString());
					metadataList.add(metadataRevision);
				}
				
				// A tracker-type artifact is tagged with its own id as TRACKER_ID, so filtering by
				// that tracker also returns entries about the tracker itself.
				if (artifact.getTypeId() != null && (artifact.getTypeId().intValue() == 16 || artifact.getTypeId().intValue() == 36)) {
					AuditTrailMetadataEntryDto metadataRevision = new AuditTrailMetadataEntryDto();
					metadataRevision.setAuditTrailEntry(entry);
					metadataRevision.setKeyName(AuditTrailMetadataKey.TRACKER_ID.toString());	
					metadataRevision.setKeyValue(artifact.getId().toString());
					metadataList.add(metadataRevision);
				}
				
				if (artifact.getVersion() != null) {
					AuditTrailMetadataEntryDto metadataRevision = new AuditTrailMetadataEntryDto();
					metadataRevision.setAuditTrailEntry(entry);
					metadataRevision.setKeyName(AuditTrailMetadataKey.REVISION.toString());
					metadataRevision.setKeyValue(artifact.getVersion().toString());
					metadataList.add(metadataRevision);
				}
			}

			return metadataList;
		}
	}

	private List<AuditTrailEntryDto> logTrackerItems(Collection<? extends TrackerItemDto> items,
			UserResolver userResolver, MetadataResolver<TrackerItemDto> metadataResolver, MessageResolver<TrackerItemDto> messageResolver, AuditTrailEventType eventType) {
		// Builds one tracker-item entry per item without writing anything; all of them share one
		// timestamp. userResolver is a raw type, so any UserResolver fits. An exception stops the
		// loop after logging, and the entries built so far are still returned.
		List<AuditTrailEntryDto> logs = new ArrayList<>();
		try {
			Date createdAt = new Date();
			for (TrackerItemDto item : items) {
				UserDto user = userResolver.getUser(item);

				AuditTrailEntryDto currentAuditLog = new AuditTrailEntryDto();
				currentAuditLog.setCreatedAt(createdAt);
				currentAuditLog.setEvent(eventType);
				currentAuditLog.setUser(user);
				currentAuditLog.setObjectId(item.getId());
				currentAuditLog.setObjectType(EntityCache.TRACKER_ITEM_TYPE);

				currentAuditLog.setDetails(messageResolver.getMessage(user, item));

				currentAuditLog.setMetadatas(metadataResolver.getMetadataList(currentAuditLog, item));

				logs.add(currentAuditLog);
			}

		} catch (Exception ex) {
			log.error("Error ocurred when tried to log work item action!", ex);
		}

		return logs;
	}
	
	private void logUsers(Collection<? extends UserDto> users, MessageResolver<UserDto> messageResolver, AuditTrailEventType eventType) {
		try {
			// Writes one entry per user, with the user as both actor and object, straight through
			// the DAO. An exception anywhere in the loop discards the whole batch, since the list
			// is written only after the loop.
			List<AuditTrailEntryDto> logs = new ArrayList<>();

			Date createdAt = new Date();
			for (UserDto user : users) {
				AuditTrailEntryDto currentAuditLog = new AuditTrailEntryDto();
				currentAuditLog.setCreatedAt(createdAt);
				currentAuditLog.setEvent(eventType);
				currentAuditLog.setUser(user);
				currentAuditLog.setObjectId(user.getId());
				currentAuditLog.setObjectType(EntityCache.USER_TYPE);

				// null is passed as the acting user because UserMessageResolver reads only the
				// second argument.
				currentAuditLog.setDetails((messageResolver.getMessage(null, user)));

				logs.add(currentAuditLog);
			}

			if (!logs.isEmpty()) {
				auditTrailDao.log(logs);
			}

		} catch (Exception ex) {
			log.error("Error ocurred when tried to log user login/logout!", ex);
		}
	}
	
	private List<AuditTrailEntryDto> logArtifacts(List<Map<String, Object>> datas, UserResolver<Map<String, Object>> userResolver, MetadataResolver<Map<String, Object>> metadataResolver, MessageResolver<Map<String, Object>> messageResolver, AuditTrailEventType eventType) {
		// Turns data maps into artifact entries without writing them. Maps without an "artifact"
		// value are skipped, all entries share one timestamp, and an exception returns whatever
		// was built before it.
		List<AuditTrailEntryDto> logs = new ArrayList<>();
		try {
			Date createdAt = new Date();
			
			for (Map<String, Object> data : datas) {
				ArtifactDto artifact = (ArtifactDto) data.get("artifact");
				if (artifact != null) {
					UserDto user = userResolver.getUser(data);

					AuditTrailEntryDto currentAuditLog = new AuditTrailEntryDto();
					currentAuditLog.setCreatedAt(createdAt);
					currentAuditLog.setEvent(eventType);
					currentAuditLog.setUser(user);
					currentAuditLog.setObjectId(artifact.getId());
					
					currentAuditLog.setObjectType(EntityCache.ARTIFACT_TYPE);

					currentAuditLog.setDetails(messageResolver.getMessage(user, data));

					currentAuditLog.setMetadatas(metadataResolver.getMetadataList(currentAuditLog, data));

					logs.add(currentAuditLog);
				}
			}			

		} catch (Exception ex) {
			log.error("Error ocurred when tried to log permission!", ex);
		}

		return logs;
	}
	
	private List<AuditTrailEntryDto> logTrackersPermissionCreateOrUpdate(UserDto user, final Collection<Integer> trackerIds) {
		// Snapshots the permissions of each tracker-type artifact (type 16 or 36) among
		// trackerIds. It returns a create entry when no earlier permission revision exists, an
		// update entry when the snapshot changed, and nothing otherwise. It is gated on
		// ARTIFACT_PERMISSION_CREATE_LOG alone, skips a null or system user, and writes nothing
		// itself.
		List<AuditTrailEntryDto> entries = new ArrayList<>();
		try {
			if (!Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG)) {
				return entries;
			}
			
			UserDto systemUser = getSystemUser();
			if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
					&& user.getId().intValue() == systemUser.getId().intValue()) {
				return entries;
			}
			final UserDto logUser = user;
			List<Map<String, Object>> createDatas = new ArrayList<>();
			List<Map<String, Object>> updateDatas = new ArrayList<>();
			List<ArtifactDto> artifacts = artifactDao.findById(trackerIds);
			if (CollectionUtils.isNotEmpty(artifacts)) {
				// Access permissions for all ids come from one query and are grouped by each
				// permission's getId(). The lookup below uses the tracker id, so the pairing
				// relies on that id being the tracker's.
				List<TrackerFieldAccessPermissionDto> permissions = artifactDao.findAccessPermissionsByIds(trackerIds);

				Map<Integer, Collection<TrackerFieldAccessPermissionDto>> trackerPermissionsByIds = groupPermissionsByIds(
						permissions);

				Map<Integer, List<AuditTrailEntryDto>> trackerPermissionRevisions = loadPermissionRevisionsForArtifacts(
						trackerIds);

				Map<Integer, List<Role>> roleCache = new HashMap<>();
				for (ArtifactDto artifact : artifacts) {
					if (artifact != null && artifact.getTypeId() != null && (artifact.getTypeId().intValue() == 16
							|| artifact.getTypeId().intValue() == 36)) {

						// When a tracker has no grouped permissions the value is null, and
						// obtainPermissions then yields an empty list and no roles.
						TrackerPermission newTrackerPermission = createTrackerPermission(logUser, artifact,
								trackerPermissionsByIds.get(artifact.getId()), roleCache);

						List<AuditTrailEntryDto> revisions = trackerPermissionRevisions.get(artifact.getId());

						boolean newRevision = true;
						boolean changed = true;
						if (CollectionUtils.isNotEmpty(revisions)) {
							newRevision = false;
							TrackerPermission oldTrackerPermission = null;
							try {
								AuditTrailEntryDto lastRevision = revisions.get(revisions.size() - 1);
								lastRevision = auditTrailDao.findEntryById(lastRevision.getId());

								oldTrackerPermission = jsonMapper.readerFor(TrackerPermission.class)
										.readValue(lastRevision.getDetails());
							} catch (Exception ex) {
								log.warn(String.format("Error occurred when tried to parse audit entry details, id: %s",
										artifact.getId()));
							}

							if (oldTrackerPermission != null && oldTrackerPermission.equals(newTrackerPermission)) {
								changed = false;
							}
						}

						if (!newRevision && !changed) {
							continue;
						}

						Map<String, Object> data = new HashMap<>();

						data.put("artifact", artifact);
						data.put("json", newTrackerPermission);
						data.put("user", logUser);

						if (newRevision) {
							createDatas.add(data);
						} else if (changed) {
							updateDatas.add(data);
						}
					}
				}
			}

			if (CollectionUtils.isNotEmpty(createDatas)) {
				entries.addAll(
						logArtifacts(createDatas, new ArtifactUserResolver(), new ArtifactMetadataResolver(),
								new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG));
			}

			if (CollectionUtils.isNotEmpty(updateDatas)) {
				entries.addAll(
						logArtifacts(updateDatas, new ArtifactUserResolver(), new ArtifactMetadataResolver(),
								new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG));
			}

		} catch (Exception ex) {
			log.error("Error occurred when tried to log permission!", ex);
		}

		return entries;
	}

	/**
	 * Tracker-field counterpart: for each tracker it snapshots every field keyed in that tracker's
	 * revision map and compares it with the field's newest permission revision. Same gate, same
	 * system-user skip, and the entries are returned, not written.
	 */
	private List<AuditTrailEntryDto> logTrackerFieldsPermissionCreateOrUpdate(UserDto user, final Collection<Integer> trackerIds) {
		List<AuditTrailEntryDto> entries = new ArrayList<>();
		try {
			if (!Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG)) {
				return entries;
			}

			UserDto systemUser = getSystemUser();
			if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
					&& user.getId().intValue() == systemUser.getId().intValue()) {
				return entries;
			}
			final UserDto logUser = user;
			List<Map<String, Object>> createDatas = new ArrayList<>();
			List<Map<String, Object>> updateDatas = new ArrayList<>();
			List<TrackerDto> trackers = trackerDao.findById(trackerIds);
			Map<Integer, Map<Integer, List<AuditTrailEntryDto>>> permissionsByTrackerAndTrackerFieldId = loadPermissionRevisionsByTrackerAndTrackerFieldIds(
					trackers);
			// The map gets a key for every tracker found, so this passes whenever any tracker was
			// loaded, even if no field has revisions yet.
			if (CollectionUtils.isNotEmpty(permissionsByTrackerAndTrackerFieldId.keySet())) {
				for (TrackerDto tracker : trackers) {

					TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());

					// The keys are all field ids from getTrackerFieldIds plus any other object id
					// met in the loaded entries. A tracker without field ids has an empty map and
					// contributes no fields.
					List<TrackerFieldDto> fields = trackerFieldDao
							.findById(permissionsByTrackerAndTrackerFieldId.get(tracker.getId()).keySet());

					for (TrackerFieldDto field : fields) {

						Map<Integer, List<AuditTrailEntryDto>> trackersFieldRevisions = permissionsByTrackerAndTrackerFieldId
								.get(tracker.getId());
						Map<String, Object> trackerFieldConfigMap = new HashMap<>();

						TrackerFieldPermission newTrackerFieldPermission = createTrackerFieldPermission(field, tracker,
								layout, logUser);
						boolean changed = true;
						boolean newTrackerFieldPermissionEntry = true;
						// An empty or missing revision list marks the field's first permission
						// entry, which is recorded as a create.
						if (CollectionUtils.isNotEmpty(trackersFieldRevisions.get(field.getId()))) {

							newTrackerFieldPermissionEntry = false;

							List<AuditTrailEntryDto> trackerFieldPermissionRevisions = trackersFieldRevisions
									.get(field.getId());
							AuditTrailEntryDto oldTrackerFieldPermissionRevision = trackerFieldPermissionRevisions
									.get(trackerFieldPermissionRevisions.size() - 1);
							TrackerFieldPermission oldTrackerFieldPermission = null;

							try {
								oldTrackerFieldPermissionRevision = auditTrailDao
										.findEntryById(oldTrackerFieldPermissionRevision.getId());
								oldTrackerFieldPermission = jsonMapper.readerFor(TrackerFieldPermission.class)
										.readValue(oldTrackerFieldPermissionRevision.getDetails());
							} catch (Exception ex) {
								// A failed fetch or parse keeps changed true, so the field is
								// logged as an update; the warning names the revision's id, not
								// the field's.
								log.warn(String.format("Error occurred when tried to parse audit entry details, id: %s",
										oldTrackerFieldPermissionRevision.getId()));
							}

							if (oldTrackerFieldPermission != null && newTrackerFieldPermission.equals(oldTrackerFieldPermission)) {
								changed = false;
							}
						}
						if (!newTrackerFieldPermissionEntry && !changed) {
							continue;
						}

						trackerFieldConfigMap.put("json", newTrackerFieldPermission);
						trackerFieldConfigMap.put("artifact", field);
						trackerFieldConfigMap.put("user", logUser);
						if (newTrackerFieldPermissionEntry) {
							createDatas.add(trackerFieldConfigMap);
						} else if (changed) {
							updateDatas.add(trackerFieldConfigMap);
						}
					}
				}
			}

			if (CollectionUtils.isNotEmpty(createDatas)) {
				entries.addAll(logArtifacts(createDatas, new ArtifactUserResolver(), new ArtifactMetadataResolver(),
						new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG));
			}

			if (CollectionUtils.isNotEmpty(updateDatas)) {
				entries.addAll(logArtifacts(updateDatas, new ArtifactUserResolver(), new ArtifactMetadataResolver(),
						new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG));
			}

		} catch (Exception ex) {
			log.error("Error occurred when tried to log permission!", ex);
		}

		return entries;
	}
	
	public void logTrackerLayoutChanges(final UserDto user, final Collection<Integer> trackerIds) {
		try {
			// Re-logs tracker and field permission snapshots for the given trackers. Both helpers
			// check the flag and the system user again, and an exception here is logged, not
			// thrown.
			if (!Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG)) {
				return;
			}

			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();

					entries.addAll(logTrackersPermissionCreateOrUpdate(user, trackerIds));

					entries.addAll(logTrackerFieldsPermissionCreateOrUpdate(user, trackerIds));

					return entries;
				}
			};

			auditTrailDao.log(logger);
		} catch (Exception ex) {
			log.error("Error occurred when tried to log permission!", ex);
		}

	}
	
	public void logPermissionCreateOrUpdate(UserDto user, ArtifactDto artifact) {
		// Only tracker-type artifacts pass. The three-argument overload then snapshots the
		// artifact itself, since no permissions are given.
		if (artifact != null && artifact.getTypeId() != null && (artifact.getTypeId().intValue() == 16
				|| artifact.getTypeId().intValue() == 36)) {
			logPermissionCreateOrUpdate(user, null, artifact);
		}
	}
	
	public void logPermissionCreateOrUpdate(UserDto user, Collection<TrackerFieldAccessPermissionDto> permissions) {
		// The trackers to snapshot are derived from the permissions' ids.
		logPermissionCreateOrUpdate(user, permissions, null);
	}

	public void logPermissionCreateOrUpdate(final UserDto user, final Collection<TrackerFieldAccessPermissionDto> permissions, final ArtifactDto sourceArtifact) {
		try {
			// The gate and the system-user skip run before the logger is built. Inside, trackers
			// come from the permissions when any are given, otherwise from sourceArtifact,
			// otherwise there is nothing to log.
			if (!Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG)) {
				return;
			}

			UserDto systemUser = getSystemUser();
			if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
					&& user.getId().intValue() == systemUser.getId().intValue()) {
				return;
			}
			final UserDto logUser = user;
			AuditTrailLogger logger = new AuditTrailLogger() {
				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();

					List<Map<String, Object>> createDatas = new ArrayList<>();
					List<Map<String, Object>> updateDatas = new ArrayList<>();
					
					List<ArtifactDto> artifacts = null;

					if (CollectionUtils.isNotEmpty(permissions)) {
						Map<Integer, Collection<TrackerFieldAccessPermissionDto>> permissionsByIds = groupPermissionsByIds(
								permissions);
						artifacts = artifactDao.findById(permissionsByIds.keySet());
					} else if (sourceArtifact != null){
						artifacts = Collections.singletonList(sourceArtifact);
					}

					if (CollectionUtils.isNotEmpty(artifacts)) {
						Map<Integer, List<Role>> roleCache = new HashMap<>();
						for (ArtifactDto artifact : artifacts) {
							if (artifact != null && artifact.getTypeId() != null && (artifact.getTypeId().intValue() == 16
									|| artifact.getTypeId().intValue() == 36)) {

								// Unlike logTrackersPermissionCreateOrUpdate, each tracker's
								// permissions and revisions are fetched with separate queries; the
								// given permissions are used only to find the trackers.
								TrackerPermission newTrackerPermission = createTrackerPermission(logUser, artifact,
										artifactDao.findAccessPermissionsByIds(Collections.singletonList(artifact.getId())), roleCache);

								Map<Integer, List<AuditTrailEntryDto>> permissionRevisionsForTrackers = loadPermissionRevisionsForArtifacts(
										Collections.singletonList(artifact.getId()));

								boolean newRevision = true;
								boolean changed = true;
								if (MapUtils.isNotEmpty(permissionRevisionsForTrackers)
										&& CollectionUtils.isNotEmpty(permissionRevisionsForTrackers.get(artifact.getId()))) {

									newRevision = false;
									TrackerPermission oldTrackerPermission = null;
									List<AuditTrailEntryDto> revisions = permissionRevisionsForTrackers
											.get(artifact.getId());
									try {
										AuditTrailEntryDto lastRevision = revisions.get(revisions.size() - 1);
										lastRevision = auditTrailDao.findEntryById(lastRevision.getId());

										oldTrackerPermission = jsonMapper.readerFor(TrackerPermission.class)
												.readValue(lastRevision.getDetails());
									} catch (Exception ex) {
										log.warn(String.format(
												"Error occurred when tried to parse audit entry details, id: %s",
												artifact.getId()));
									}
									
									if (oldTrackerPermission != null && oldTrackerPermission.equals(newTrackerPermission)) {
										changed = false;
									}
								}
								
								if (!newRevision && !changed) {
									continue;
								}

								Map<String, Object> data = new HashMap<>();

								data.put("artifact", artifact);
								data.put("json", newTrackerPermission);
								data.put("user", logUser);

								if (newRevision) {
									createDatas.add(data);
								} else if (changed) {
									updateDatas.add(data);
								}
							}
						}
					}

					if (CollectionUtils.isNotEmpty(createDatas)) {
						entries.addAll(logArtifacts(createDatas, new ArtifactUserResolver(),
								new ArtifactMetadataResolver(), new ArtifactMessageResolver(),
								AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG));
					}

					if (CollectionUtils.isNotEmpty(updateDatas)) {
						entries.addAll(logArtifacts(updateDatas, new ArtifactUserResolver(),
								new ArtifactMetadataResolver(), new ArtifactMessageResolver(),
								AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG));
					}

					return entries;
				}
			};

			auditTrailDao.log(logger);
		} catch (Exception ex) {
			log.error("Error occurred when tried to log entries!", ex);
		}
	}

	public void logTrackerFieldPermissionCreateOrUpdate(final UserDto user, final TrackerDto tracker) {
		// tracker.getId() is read inside createEntries, so tracker must be non-null by the time
		// the logger runs.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG)) {
			AuditTrailLogger logger = new AuditTrailLogger() {

				@Override
				public List<AuditTrailEntryDto> createEntries() {
					List<AuditTrailEntryDto> entries = new ArrayList<>();

					entries.addAll(logTrackerFieldsPermissionCreateOrUpdate(user,
							Collections.singletonList(tracker.getId())));

					return entries;
				}
			};

			auditTrailDao.log(logger);
		}
	}

	
	private TrackerFieldPermission createTrackerFieldPermission(TrackerFieldDto field, TrackerDto tracker,
			TrackerLayoutDto layout, UserDto user) {
		// Snapshot of one field's access settings: access control mode, same-access-as reference,
		// per-status permissions from the layout defaults, status options when the mode is 2,
		// project, tracker, every project role and the user. Unlike the tracker snapshots, roles
		// are not filtered by the permissions.
		TrackerFieldPermission trackerFieldPermission = new TrackerFieldPermission();

		TrackerLayoutLabelDto fieldConfig = field.getConfiguration();

		trackerFieldPermission.setAccessCtrl(obtainAccessCtrl(fieldConfig));

		trackerFieldPermission.setAccessSameAs(obtainAccessSameAs(fieldConfig, layout));

		trackerFieldPermission.setAccessPerms(obtainAccessPerms(fieldConfig, layout));

		trackerFieldPermission.setArtifact(obtainArtifact(field));

		if (trackerFieldPermission.getAccessCtrl() != null
				&& trackerFieldPermission.getAccessCtrl().intValue() == 2) {
			trackerFieldPermission.setOptions(obtainStatusOptions(tracker));
		}

		trackerFieldPermission.setProject(obtainProject(tracker.getProject()));
		trackerFieldPermission.setTracker(obtainTracker(tracker));

		trackerFieldPermission.setRoles(obtainRoles(tracker.getProject()));

		trackerFieldPermission.setUser(obtainUser(user));

		return trackerFieldPermission;
	}

	private Integer obtainAccessCtrl(TrackerLayoutLabelDto fieldConfig) {
		// A null mode is reported as 2, so such a field also gets the tracker's status options in
		// its snapshot.
		return fieldConfig.getAccessCtrl() != null ? fieldConfig.getAccessCtrl()
				: Integer.valueOf(2);
	}

	private AccessSameAs obtainAccessSameAs(TrackerLayoutLabelDto fieldConfig, TrackerLayoutDto layout) {
		// Copies only id, name and label from getSameAccessAsField; the "cyclic" and "broken"
		// markers it may add are not carried over. A field without a same-access-as target gives
		// an AccessSameAs with every value unset.
		AccessSameAs accessSameAs = new AccessSameAs();
		Map<String, Object> accessSameAsMap = getSameAccessAsField(null, layout, fieldConfig);
		if (MapUtils.isNotEmpty(accessSameAsMap)) {
			accessSameAs.setId((Integer) accessSameAsMap.get("id"));
			accessSameAs.setName((String) accessSameAsMap.get("name"));
			accessSameAs.setLabel((String) accessSameAsMap.get("label"));
		}

		return accessSameAs;
	}

	@SuppressWarnings("unchecked")
	private List<AccessPerm> obtainAccessPerms(TrackerLayoutLabelDto fieldConfig, TrackerLayoutDto layout) {
		// Each status map becomes an AccessPerm, and statuses with an empty permission list are
		// dropped. A {default: true} marker becomes a Permission with access, field and role all
		// null, since it has none of those keys. Example: {status 4, [{role 3, access 2}]} yields
		// status 4 with one permission for role 3.
		List<AccessPerm> accessPerms = new ArrayList<>();

		List<Map<String, Object>> accessPermMaps = getFieldAccessPermissions(fieldConfig,
				layout.getDefaultsPerStatusAndField());
		
		if (CollectionUtils.isNotEmpty(accessPermMaps)) {
			for (Map<String, Object> accessPermMap : accessPermMaps) {
				if (MapUtils.isNotEmpty(accessPermMap)) {
					AccessPerm accessPerm = new AccessPerm();
					accessPerm.setStatus((Integer) accessPermMap.get("status"));

					List<Map<String, Object>> permissionMaps = (List) accessPermMap.get("permissions");
					if (CollectionUtils.isNotEmpty(permissionMaps)) {
						List<Permission> permissions = new ArrayList<>();
						for (Map<String, Object> permissionMap : permissionMaps) {
							if (MapUtils.isNotEmpty(permissionMap)) {
								Permission permission = new Permission();
								permission.setAccess((Integer) permissionMap.get("access"));
								permission.setField((Integer) permissionMap.get("field"));
								permission.setRole((Integer) permissionMap.get("role"));

								permissions.add(permission);
							}
						}
						accessPerm.setPermissions(permissions);

						accessPerms.add(accessPerm);
					}
				}
			}
		}

		return accessPerms;
	}

	private Artifact obtainArtifact(ArtifactDto artifactDto) {
		// Copies identity only; a null argument throws.
		Artifact artifact = new Artifact();
		artifact.setId(artifactDto.getId());
		artifact.setName(artifactDto.getName());
		artifact.setTypeId(artifactDto.getTypeId());

		return artifact;
	}

	private Project obtainProject(ProjectDto projectDto) {
		// A null project yields an empty Project rather than null, so every snapshot carries a
		// project object.
		Project project = new Project();

		if (projectDto != null) {
			project.setId(projectDto.getId());
			project.setName(projectDto.getName());
		}

		return project;
	}

	private Tracker obtainTracker(TrackerDto trackerDto) {
		Tracker tracker = new Tracker();
		tracker.setId(trackerDto.getId());
		tracker.setName(trackerDto.getName());

		return tracker;
	}

	private User obtainUser(UserDto userDto) {
		User user = new User();
		user.setId(userDto.getId());
		user.setName(userDto.getName());

		return user;
	}

	private Map<Integer, Map<Integer, List<AuditTrailEntryDto>>> loadPermissionRevisionsByTrackerAndTrackerFieldIds(
			List<TrackerDto> trackers) {
		// For each tracker: one key per tracker, an empty list per field id returned by
		// getTrackerFieldIds, plus lists for any other object id in the results, each list sorted
		// oldest first. One query per tracker; a tracker without field ids keeps an empty inner
		// map.
		Map<Integer, Map<Integer, List<AuditTrailEntryDto>>> permissionRevisionsByTrackerAndTrackerFieldIds = new HashMap<>();

		if (CollectionUtils.isNotEmpty(trackers)) {
			for (TrackerDto tracker : trackers) {
				permissionRevisionsByTrackerAndTrackerFieldIds.put(tracker.getId(), new HashMap<>());

				Map<Integer, List<AuditTrailEntryDto>> permissionRevisionsByTrackerFieldIds = permissionRevisionsByTrackerAndTrackerFieldIds
						.get(tracker.getId());

				Map<Integer, Integer> trackerFieldIds = trackerFieldDao.getTrackerFieldIds(tracker.getId(), false);

				if (MapUtils.isNotEmpty(trackerFieldIds)) {
					// The object ids queried are the field ids, and only the three permission
					// events are read.
					List<AuditTrailEntryDto> allEntries = auditTrailDao.findByOneMetadata(0, 0,
							Collections.singletonList(EntityCache.ARTIFACT_TYPE),
							new ArrayList(trackerFieldIds.values()), null, null,

							Arrays.asList(ARTIFACT_PERMISSION_CREATE_LOG.name(),
									ARTIFACT_PERMISSION_UPDATE_LOG.name(), ARTIFACT_PERMISSION_DELETE_LOG.name()),
							null, null, null, null, false);

					// Metadata is attached in place; unlike findLog, the return value is not used
					// here.
					auditTrailDao.loadMetadata(allEntries);

					for (Integer trackerFieldId : trackerFieldIds.values()) {
						permissionRevisionsByTrackerFieldIds.put(trackerFieldId, new ArrayList<>());
					}

					if (CollectionUtils.isNotEmpty(allEntries)) {
						for (AuditTrailEntryDto auditTrailEntryDto : allEntries) {
							if (!permissionRevisionsByTrackerFieldIds.containsKey(auditTrailEntryDto.getObjectId())) {
								permissionRevisionsByTrackerFieldIds.put(auditTrailEntryDto.getObjectId(),
										new ArrayList<>());
							}
							
							List<AuditTrailEntryDto> revisions = permissionRevisionsByTrackerFieldIds.get(auditTrailEntryDto.getObjectId());
							revisions.add(auditTrailEntryDto);
						}
					}

					for (Integer trackerFieldId : permissionRevisionsByTrackerFieldIds.keySet()) {
						if (CollectionUtils.isNotEmpty(permissionRevisionsByTrackerFieldIds.get(trackerFieldId))) {
							List<AuditTrailEntryDto> entries = permissionRevisionsByTrackerFieldIds.get(trackerFieldId);

							// Ascending by createdAt. Equal timestamps compare as 0, and since
							// Collections.sort is stable such entries keep query order, so the
							// newest is whichever of them the query returned last.
							Collections.sort(entries, new Comparator<AuditTrailEntryDto>() {

								@Override
								public int compare(AuditTrailEntryDto o1, AuditTrailEntryDto o2) {
									int result = 0;

									if (o1.getCreatedAt().after(o2.getCreatedAt())) {
										result = 1;
									} else if (o1.getCreatedAt().before(o2.getCreatedAt())) {
										result = -1;
									}

									return result;
								}
							});
						}
					}
				}
			}
		}
		return permissionRevisionsByTrackerAndTrackerFieldIds;
	}
	
	private Map<Integer, List<AuditTrailEntryDto>> loadRevisionsForArtifacts(Collection<Integer> ids) {
		// Content revisions, meaning create, update, remove, restore and trash-delete events,
		// grouped by object id and sorted oldest first. Every requested id gets a list, possibly
		// empty, so callers' get never returns null for those ids.
		Map<Integer, List<AuditTrailEntryDto>> revisionsForArtifacts = new HashMap<>();
		List<AuditTrailEntryDto> allEntries = auditTrailDao.findByOneMetadata(0, 0,
				Collections.singletonList(EntityCache.ARTIFACT_TYPE),
				new ArrayList<>(ids), null, null,

				Arrays.asList(ARTIFACT_CREATE_LOG.name(),
						ARTIFACT_UPDATE_LOG.name(), ARTIFACT_REMOVE_LOG.name(), ARTIFACT_RESTORE_LOG.name(), ARTIFACT_TRASH_DELETE_LOG.name()),
				null, null, null, null, false);

		auditTrailDao.loadMetadata(allEntries);

		for (Integer id : ids) {
			revisionsForArtifacts.put(id, new ArrayList<>());
		}

		for (AuditTrailEntryDto entry : allEntries) {
			if (!revisionsForArtifacts.containsKey(entry.getObjectId())) {
				revisionsForArtifacts.put(entry.getObjectId(),
						new ArrayList<>());
			}
			revisionsForArtifacts.get(entry.getObjectId()).add(entry);
		}

		for (Integer artifactId : revisionsForArtifacts.keySet()) {

			List<AuditTrailEntryDto> trackerRevisions = revisionsForArtifacts.get(artifactId);

			Collections.sort(trackerRevisions, new Comparator<AuditTrailEntryDto>() {
				@Override
				public int compare(AuditTrailEntryDto o1, AuditTrailEntryDto o2) {
					int result = 0;

					if (o1.getCreatedAt().after(o2.getCreatedAt())) {
						result = 1;
					} else if (o1.getCreatedAt().before(o2.getCreatedAt())) {
						result = -1;
					}

					return result;
				}
			});
		}

		return revisionsForArtifacts;
	}

	private Map<Integer, List<AuditTrailEntryDto>> loadPermissionRevisionsForArtifacts(Collection<Integer> ids) {
		// Same grouping and ordering as loadRevisionsForArtifacts, but limited to the three
		// permission events.
		Map<Integer, List<AuditTrailEntryDto>> permissionRevisionsForTrackers = new HashMap<>();

		List<AuditTrailEntryDto> allEntries = auditTrailDao.findByOneMetadata(0, 0,
				Collections.singletonList(EntityCache.ARTIFACT_TYPE),
				new ArrayList<>(ids), null, null,

				Arrays.asList(ARTIFACT_PERMISSION_CREATE_LOG.name(),
						ARTIFACT_PERMISSION_UPDATE_LOG.name(), ARTIFACT_PERMISSION_DELETE_LOG.name()),
				null, null, null, null, false);

		auditTrailDao.loadMetadata(allEntries);

		for (Integer id : ids) {
			permissionRevisionsForTrackers.put(id, new ArrayList<>());
		}

		for (AuditTrailEntryDto entry : allEntries) {
			if (!permissionRevisionsForTrackers.containsKey(entry.getObjectId())) {
				permissionRevisionsForTrackers.put(entry.getObjectId(),
						new ArrayList<>());
			}
			permissionRevisionsForTrackers.get(entry.getObjectId()).add(entry);
		}

		for (Integer trackerId : permissionRevisionsForTrackers.keySet()) {

			List<AuditTrailEntryDto> trackerRevisions = permissionRevisionsForTrackers.get(trackerId);

			Collections.sort(trackerRevisions, new Comparator<AuditTrailEntryDto>() {
				@Override
				public int compare(AuditTrailEntryDto o1, AuditTrailEntryDto o2) {
					int result = 0;

					if (o1.getCreatedAt().after(o2.getCreatedAt())) {
						result = 1;
					} else if (o1.getCreatedAt().before(o2.getCreatedAt())) {
						result = -1;
					}

					return result;
				}
			});
		}

		return permissionRevisionsForTrackers;
	}

	public static List<Map<String, Object>> describeAccessPermissions(
			Collection<? extends AccessPermissionDto> accessPerms) {
		// Each permission becomes a map holding "field" or "role", with the field taking
		// precedence, plus "access". Example: fieldId 3, roleId 5, access 2 gives {field: 3,
		// access: 2}. Null or empty input returns an immutable empty list.
		List<Map<String, Object>> result = Collections.emptyList();
		if (accessPerms != null && accessPerms.size() > 0) {
			result = new ArrayList<Map<String, Object>>(accessPerms.size());
			for (AccessPermissionDto accessPermission : accessPerms) {
				Map<String, Object> permission = new HashMap<String, Object>(4);
				if (accessPermission.getFieldId() != null) {
					permission.put("field", accessPermission.getFieldId());
				} else if (accessPermission.getRoleId() != null) {
					permission.put("role", accessPermission.getRoleId());
				}
				permission.put("access", accessPermission.getAccess());
				result.add(permission);
			}
		}
		return result;
	}

	protected List<Map<String, Object>> getFieldAccessPermissions(TrackerLayoutLabelDto field,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) {
		// Collects one field's permissions per status from statusSpecific (status key, then field
		// id, then label). Statuses where the field has no label or null access permissions are
		// left out. The result is a list of {status, permissions} maps in HashMap order.
		List<Map<String, Object>> result = Collections.emptyList();
		Map<Integer, List<Map<String, Object>>> permissionsPerStatus = new HashMap<Integer, List<Map<String, Object>>>();
		if (statusSpecific != null) {
			for (Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
				TrackerLayoutLabelDto fieldSpecific = status.getValue() != null ? status.getValue().get(field.getId())
						: null;
				if (fieldSpecific != null && fieldSpecific.getAccessPermissions() != null) {
					List<Map<String, Object>> permissions = Collections.emptyList();
					Collection<? extends AccessPermissionDto> accessPerms = fieldSpecific.getAccessPermissions();
					if (accessPerms != null && accessPerms.size() > 0) {
						// A set containing DEFAULT_PERMS yields [{default: true}] for a non-null
						// status key; for the null key the empty list is kept instead.
						if (accessPerms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
							if (status.getKey() != null) {
								permissions = Collections.singletonList(Collections.singletonMap("default",
										Boolean.TRUE));
							}
						} else {
							permissions = describeAccessPermissions(accessPerms);
						}
					}
					// A status whose collection is empty is still recorded with an empty list,
					// which obtainAccessPerms later drops.
					permissionsPerStatus.put(status.getKey(), permissions);
				}
			}
		}
		if (permissionsPerStatus.size() > 0) {
			result = new ArrayList<Map<String, Object>>(permissionsPerStatus.size());
			for (Entry<Integer, List<Map<String, Object>>> status : permissionsPerStatus.entrySet()) {
				Map<String, Object> statusPerms = new HashMap<String, Object>(4);
				statusPerms.put("status", status.getKey());
				statusPerms.put("permissions", status.getValue());
				result.add(statusPerms);
			}
		}
		return result;
	}


	protected Map<String, Object> getSameAccessAsField(Locale locale, TrackerLayoutDto layout,
			TrackerLayoutLabelDto field) {
		// Returns null when the field copies no other field's access. Otherwise it returns the
		// target's id, and also its name and label when the layout knows it.
		Map<String, Object> result = null;
		Integer sameAccessAs = field.getSameAccessAsField();
		if (sameAccessAs != null) {
			result = new LinkedHashMap<String, Object>(8);
			result.put("id", sameAccessAs);
			TrackerLayoutLabelDto aclField = layout.getField(sameAccessAs);
			if (aclField != null) {
				result.put("name", aclField.getName());
				result.put("label", aclField.getLabel());
				// check for cycles
				Set<Integer> stack = new TreeSet<Integer>();
				stack.add(field.getId());
				while (true) {
					if (!stack.add(aclField.getId())) {
						result.put("cyclic", Boolean.TRUE);
						break;
					}
					aclField = layout.getField(aclField.getSameAccessAsField());
					if (aclField == null) {
						break;
					}
				}
			} else {
				// The target id is not in the layout: the name comes from
				// TrackerItemPropertyLabelIdTranslator and the result is marked broken.
				result.put("name", TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(sameAccessAs));
				result.put("broken", Boolean.TRUE);
			}
		}
		return result;
	}
	
	private List<AuditTrailEntryDto> logTrackerFieldPermissionDelete(UserDto user, final Collection<ArtifactDto> artifacts) {
		// Builds final snapshots for removed fields, the type 25 path. Only TrackerFieldDto
		// instances whose parent is a TrackerDto are logged; others get a warning. The actor is
		// the user argument, and the usual gate and system-user skip apply.
		List<AuditTrailEntryDto> entries = new ArrayList<>();
		try {
			if (!Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG)) {
				return entries;
			}

			UserDto systemUser = getSystemUser();
			if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
					&& user.getId().intValue() == systemUser.getId().intValue()) {
				return entries;
			}
			final UserDto logUser = user;
			List<Map<String, Object>> datas = new ArrayList<>();
			List<TrackerFieldDto> trackerFields = new ArrayList<>();
			
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null && artifact instanceof TrackerFieldDto) {
					trackerFields.add((TrackerFieldDto) artifact);
				}
			}
			
			if (CollectionUtils.isNotEmpty(trackerFields)) {
				
				Map<Integer, TrackerLayoutDto> layoutCache = new HashMap<>();
				
				for (TrackerFieldDto field : trackerFields) {
					if (field.getParent() != null) {
						if (field.getParent() instanceof TrackerDto) {
							final TrackerDto tracker = (TrackerDto) field.getParent();	
							if (tracker != null) {
								
								// The ternary loads a layout only on a cache miss, through
								// TrackerItemFieldHandler for the system user rather than through
								// trackerLayoutDao, so each tracker's layout is fetched once per
								// call.
								TrackerLayoutDto layout = layoutCache.containsKey(tracker.getId()) ? layoutCache.get(tracker.getId()) : TrackerItemFieldHandler.getInstance(getSystemUser()).getBasicLayout(tracker.getId());
								layoutCache.put(tracker.getId(), layout);
								
								Map<String, Object> trackerFieldConfigMap = new HashMap<>();
								trackerFieldConfigMap.put("json", createTrackerFieldPermission(field, tracker, layout, logUser));
								trackerFieldConfigMap.put("artifact", field);
								trackerFieldConfigMap.put("user", logUser);
								datas.add(trackerFieldConfigMap);	
							}								
						} else {
							log.warn(String.format("Field parent is not tracker, fieldName: %s, id: %s", field.getName(), field.getId()));
						}						
					} else {
						log.warn(String.format("Field parent is null, field name: %s, id: %s", field.getName(), field.getId()));
					}
				}
			}

			entries.addAll(logArtifacts(datas, new ArtifactUserResolver(), new ArtifactMetadataResolver(),
					new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG));

		} catch (Exception ex) {
			log.error("Error occurred when tried to log permission!", ex);
		}

		return entries;
	}
	
	public void logPermissionDelete(final UserDto user, Collection<Integer> artifactIds, final Integer scopeId) {
		// Artifacts are loaded before the system-user check. Only types 16 and 36 are logged, one
		// ARTIFACT_PERMISSION_DELETE_LOG each. Snapshots are built with null permissions, so their
		// permission and role lists are empty. A Throwable is reported as the "cannot be found"
		// warning.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG)) {
			try {
				List<ArtifactDto> artifactDtos = artifactDao.findById(artifactIds);
				
				UserDto systemUser = getSystemUser();
				if (user == null || user.getId() != null && systemUser != null && systemUser.getId() != null
						&& user.getId().intValue() == systemUser.getId().intValue()) {
					return;
				}
				final UserDto logUser = user;
				AuditTrailLogger logger = new AuditTrailLogger() {
					@Override
					public List<AuditTrailEntryDto> createEntries() {
						List<AuditTrailEntryDto> entries = new ArrayList<>();

						Map<Integer, Map<Integer, ArtifactDto>> groupedArtifactsByTypeAndId = groupArtifactsByTypeAndId(
								artifactDtos);

						List<Map<String, Object>> datas = new ArrayList<>();

						for (Integer artifactType : groupedArtifactsByTypeAndId.keySet()) {
							if (artifactType.intValue() != 16 && artifactType.intValue() != 36) {
								continue;
							}

							Map<Integer, ArtifactDto> artifacts = groupedArtifactsByTypeAndId.get(artifactType);

							if (MapUtils.isNotEmpty(artifacts) && CollectionUtils.isNotEmpty(artifacts.values())) {
								
								Map<Integer, List<Role>> roleCache = new HashMap<>();
								for (ArtifactDto artifact : artifacts.values()) {
									TrackerPermission trackerPermission = createTrackerPermission(logUser, artifact,
											null, roleCache);
									
									Map<String, Object> data = new HashMap<>();
									
									data.put("artifact", artifact);
									data.put("json", trackerPermission);
									data.put("user", logUser);
									
									datas.add(data);
								}
							}

						}

						entries.addAll(logArtifacts(datas, new ArtifactUserResolver(), new ArtifactMetadataResolver(),
								new ArtifactMessageResolver(), AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG));
								
						return entries;

					}
				};

				auditTrailDao.log(logger);
			} catch (Throwable ex) {
				log.warn(String.format("Artifacts cannot be found, permanently deleted. Artifact ids: %s",
						CollectionUtils.isNotEmpty(artifactIds) ? StringUtils.join(artifactIds, ",") : ""));
			}
		}
	}

	/**
	 * Permissions come from the granted side of each entry. The tracker is taken from a
	 * tracker-type parent and then replaced by the artifact itself when it is tracker-type. Roles
	 * are added only when a project exists, filtered to those the permissions name.
	 */
	private TrackerPermission createTrackerPermission(UserDto user, ArtifactDto artifact,
			Collection<TrackerFieldAccessPermissionDto> permissions, Map<Integer, List<Role>> roleCache) {
		TrackerPermission trackerPermission = new TrackerPermission();
		trackerPermission.setPermissions(obtainPermissions(permissions));

		if (artifact.getParent() != null && artifact.getParent().getTypeId() != null && (artifact.getParent().getTypeId().intValue() == 16
				|| artifact.getParent().getTypeId().intValue() == 36)) {
			trackerPermission.setTracker(obtainTracker((TrackerDto) artifact.getParent()));
		}

		if (artifact.getTypeId() != null && (artifact.getTypeId().intValue() == 16
				|| artifact.getTypeId().intValue() == 36)) {
			trackerPermission.setTracker(obtainTracker((TrackerDto) artifact));
		}
		if (artifact.getProject() != null) {
			trackerPermission.setProject(obtainProject(artifact.getProject()));
			trackerPermission.setRoles(obtainRoles(artifact.getProject(), roleCache, trackerPermission.getPermissions()));
		}

		trackerPermission.setTrackerPermissions(obtainTrackerPermissionValues());
		trackerPermission.setArtifact(obtainArtifact(artifact));
		trackerPermission.setUser(obtainUser(user));

		return trackerPermission;
	}
	
	private List<Role> obtainRoles(ProjectDto project, Map<Integer, List<Role>> roleCache, List<Permission> permissions) {
		// The cache stores each project's unfiltered role list, and only the filtered copy is
		// returned. Example: project roles {1, 2, 3} and permission roles {2, 9} give [role 2]. A
		// null project or empty permissions give an empty list.
		List<Role> roles = new ArrayList<>();
		if (project != null) {
			if (roleCache.containsKey(project.getId())) {
				roles = roleCache.get(project.getId());
			} else {
				roles = obtainRoles(project);
				roleCache.put(project.getId(), roles);
			}
		}
		
		List<Role> filteredRoles = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(roles) && CollectionUtils.isNotEmpty(permissions)) {
			Set<Integer> permissionsSet = new HashSet<>();
			for (Permission permission : permissions) {
				permissionsSet.add(permission.getRole());
			}
			for (Role role : roles) {
				if (permissionsSet.contains(role.getId())) {
					filteredRoles.add(role);
				}
			}
		}
		
		return filteredRoles;
	}
	
	private Map<Integer, Map<Integer, ArtifactDto>> groupArtifactsByTypeAndId(
			final Collection<? extends ArtifactDto> artifacts) {
		// Type ids iterate in HashMap order. A null type id is skipped, and a repeated artifact id
		// keeps the last DTO.
		Map<Integer, Map<Integer, ArtifactDto>> groupedArtifacts = new HashMap<>();

		if (CollectionUtils.isNotEmpty(artifacts)) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact.getTypeId() != null) {
					if (!groupedArtifacts.containsKey(artifact.getTypeId())) {
						groupedArtifacts.put(artifact.getTypeId(),
								new HashMap<>());
					}

					Map<Integer, ArtifactDto> artifactsById = groupedArtifacts.get(artifact.getTypeId());
					artifactsById.put(artifact.getId(), artifact);
				}
			}
		}

		return groupedArtifacts;
	}

	private Map<Integer, Collection<TrackerFieldAccessPermissionDto>> groupPermissionsByIds(
			Collection<TrackerFieldAccessPermissionDto> permissions) {
		// Groups by each permission's own getId(), one list per id in input order; null or empty
		// input gives an empty map.
		Map<Integer, Collection<TrackerFieldAccessPermissionDto>> permissionsByIds = new HashMap<>();

		if (CollectionUtils.isNotEmpty(permissions)) {
			for (TrackerFieldAccessPermissionDto permission : permissions) {
				if (!permissionsByIds.containsKey(permission.getId())) {
					permissionsByIds.put(permission.getId(), new ArrayList<>());
				}

				Collection<TrackerFieldAccessPermissionDto> list = permissionsByIds.get(permission.getId());
				list.add(permission);
			}
		}

		return permissionsByIds;
	}

	private List<Status> obtainStatusOptions(TrackerDto tracker) {
		// Options come from TrackerItemFieldHandler.getInstance() without a user, in the option
		// map's key order; a null tracker or no options gives an empty list.
		List<Status> options = new ArrayList<>();
		if (tracker != null) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();

			Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker,
					TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (MapUtils.isNotEmpty(optionMap)) {
				for (Object key : optionMap.keySet()) {
					Status status = new Status();
					TrackerChoiceOptionDto option = optionMap.get(key);
					status.setId(option.getId());
					status.setName(option.getName());
					options.add(status);
				}
			}
		}

		return options;
	}
	
	private List<Role> obtainRoles(ProjectDto project) {
		List<Role> roles = new ArrayList<>();
		if (project != null) {
			// Role ids are the keys of projectDao.getProjectRoles, resolved to names through
			// roleDao.
			List<RoleDto> roleList = roleDao.findById(projectDao.getProjectRoles(project.getId()).keySet());
			if (CollectionUtils.isNotEmpty(roleList)) {
				for (RoleDto roleDto : roleList) {
					Role role = new Role();
					role.setId(roleDto.getId());
					role.setName(roleDto.getName());
					roles.add(role);
				}
			}
		}
		
		return roles;
	}
	
	
	private List<Permission> obtainPermissions(Collection<? extends TrackerFieldAccessPermissionDto> accessPermissions) {
		// Only entries with a granted permission are kept, and access, field and role are read
		// from that granted object.
		List<Permission> permissions = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(accessPermissions)) {
			for (TrackerFieldAccessPermissionDto accessPermission : accessPermissions) {
				AccessPermissionDto granted = accessPermission.getGranted();
				if (granted != null) {
					Permission permission = new Permission();
					permission.setAccess(granted.getAccess());
					permission.setField(granted.getFieldId());
					permission.setRole(granted.getRoleId());

					permissions.add(permission);
				}
			}
		}
		return permissions;
	}

	private List<Permission> obtainAccessPermissions(Collection<? extends AccessPermissionDto> accessPermissions) {
		// Copies every entry as is, without the granted indirection used by obtainPermissions.
		List<Permission> permissions = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(accessPermissions)) {
			for (AccessPermissionDto accessPermission : accessPermissions) {
				Permission permission = new Permission();
				permission.setAccess(accessPermission.getAccess());
				permission.setField(accessPermission.getFieldId());
				permission.setRole(accessPermission.getRoleId());

				permissions.add(permission);
			}
		}
		return permissions;
	}
	
	
	public List<AuditTrailEntryDto> findLogByObject(HttpServletRequest request, Integer objectId, Integer objectType, Date startDate,
			Date endDate, boolean format) {
		// Loads entries for one object within the date range and attaches their metadata. When
		// format is set, each entry's details are replaced by the output of the handler for its
		// event.
		List<AuditTrailEntryDto> logEntries = auditTrailDao.findByObject(objectType, objectId, startDate, endDate);
		logEntries = auditTrailDao.loadMetadata(logEntries);

		if (format) {
			for (AuditTrailEntryDto logEntry : logEntries) {
				logEntry.setDetails(getEventHandler(logEntry).formatDetails(request, logEntry));
			}
		}

		return logEntries;
	}
	
	public List<AuditTrailEntryDto> findLog(int page, int size, List<Integer> objectTypes, List<Integer> projectIds, List<Integer> trackerIds, List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy) {
		
		String metadataName = null;
		List<String> metadataValues = null;
		
		// A tracker filter takes precedence over a project filter; both become one metadata key
		// with string values. Example: trackerIds [42, 43] give TRACKER_ID with ["42", "43"], and
		// projectIds are then ignored.
		if (CollectionUtils.isNotEmpty(trackerIds)) {
			metadataName = AuditTrailMetadataEntryDto.AuditTrailMetadataKey.TRACKER_ID.toString();
			for (Integer trackerId : trackerIds) {
				if (metadataValues == null) {
					metadataValues = new ArrayList<>();
				}
				metadataValues.add(String.valueOf(trackerId));
			}
		} else if (CollectionUtils.isNotEmpty(projectIds)) {
			metadataName = AuditTrailMetadataEntryDto.AuditTrailMetadataKey.PROJECT_ID.toString();
			for (Integer projectId : projectIds) {
				if (metadataValues == null) {
					metadataValues = new ArrayList<>();
				}
				metadataValues.add(String.valueOf(projectId));
			}
		}
		
		List<String> eventTypeNames = null;
		for (Integer eventTypeId : eventTypes) {
			// safeValueOf maps each id; UNKNOWN results are dropped. An empty eventTypes list, or
			// one with only unknown ids, leaves the names null. A null eventTypes throws in this
			// loop.
			AuditTrailEventType eventType = AuditTrailEventType.safeValueOf(eventTypeId);
			if (eventType != AuditTrailEventType.UNKNOWN) {
				if (eventTypeNames == null) {
					eventTypeNames = new ArrayList<>();
				}
				eventTypeNames.add(eventType.name());
			}
		}
		
		// An empty user list is turned into null, so empty and null reach the DAO the same way.
		if (CollectionUtils.isEmpty(userIds)) {
			userIds = null;
		}
				
		List<AuditTrailEntryDto> logEntries = auditTrailDao.findByOneMetadata(page, size, objectTypes, itemIds, from, to, eventTypeNames, userIds, metadataName, metadataValues, orderBy);
		logEntries = auditTrailDao.loadMetadata(logEntries);

		return logEntries;
	}
	
	public List<AuditTrailEntryDto> findLog(int page, int size, List<Integer> objectTypes, List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy) {
		// Same event and user handling as the filtered findLog, but with no tracker or project
		// filter and without loading metadata.
		List<String> eventTypeNames = null;
		for (Integer eventTypeId : eventTypes) {
			AuditTrailEventType eventType = AuditTrailEventType.safeValueOf(eventTypeId);
			if (eventType != AuditTrailEventType.UNKNOWN) {
				if (eventTypeNames == null) {
					eventTypeNames = new ArrayList<>();
				}
				eventTypeNames.add(eventType.name());
			}
		}
		
		if (CollectionUtils.isEmpty(userIds)) {
			userIds = null;
		}
				
		return auditTrailDao.findByOneMetadata(page, size, objectTypes, itemIds, from, to, eventTypeNames, userIds, null, null, orderBy);
	}
	
	public Integer countLog(List<Integer> objectTypes, List<Integer> projectIds, List<Integer> trackerIds, List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds) {
		// Counts with exactly the filters findLog builds, so a page count matches the listed
		// entries.
		String metadataName = null;
		List<String> metadataValues = null;
		
		if (CollectionUtils.isNotEmpty(trackerIds)) {
			metadataName = AuditTrailMetadataEntryDto.AuditTrailMetadataKey.TRACKER_ID.toString();
			for (Integer trackerId : trackerIds) {
				if (metadataValues == null) {
					metadataValues = new ArrayList<>();
				}
				metadataValues.add(String.valueOf(trackerId));
			}
		} else if (CollectionUtils.isNotEmpty(projectIds)) {
			metadataName = AuditTrailMetadataEntryDto.AuditTrailMetadataKey.PROJECT_ID.toString();
			for (Integer projectId : projectIds) {
				if (metadataValues == null) {
					metadataValues = new ArrayList<>();
				}
				metadataValues.add(String.valueOf(projectId));
			}
		}
		
		List<String> eventTypeNames = null;
		for (Integer eventTypeId : eventTypes) {
			AuditTrailEventType eventType = AuditTrailEventType.safeValueOf(eventTypeId);
			if (eventType != AuditTrailEventType.UNKNOWN) {
				if (eventTypeNames == null) {
					eventTypeNames = new ArrayList<>();
				}
				eventTypeNames.add(eventType.name());
			}
		}
		
		if (CollectionUtils.isEmpty(userIds)) {
			userIds = null;
		}
		
		return auditTrailDao.countByOneMetadata(objectTypes, itemIds, from, to, eventTypeNames, userIds, metadataName, metadataValues);
	}
	
	public Integer countLog(List<Integer> objectTypes, List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds) {
		// Count counterpart of the findLog variant without metadata filters.
		List<String> eventTypeNames = null;
		for (Integer eventTypeId : eventTypes) {
			AuditTrailEventType eventType = AuditTrailEventType.safeValueOf(eventTypeId);
			if (eventType != AuditTrailEventType.UNKNOWN) {
				if (eventTypeNames == null) {
					eventTypeNames = new ArrayList<>();
				}
				eventTypeNames.add(eventType.name());
			}
		}
		
		if (CollectionUtils.isEmpty(userIds)) {
			userIds = null;
		}
				
		return auditTrailDao.countByOneMetadata(objectTypes, itemIds, from, to, eventTypeNames, userIds, null, null);
	}

	/**
	 * Static lock guarding the one-time build of eventHandlers.
	 */
	private static final Object mutex = new Object();

	/**
	 * volatile so that the null check outside the lock sees the assignment made inside it.
	 */
	private volatile Map<AuditTrailEventType, AbstractAuditTrailEventHandler> eventHandlers = null;

	private AbstractAuditTrailEventHandler getEventHandler(AuditTrailEntryDto logEntry) {
		// Built once from every AbstractAuditTrailEventHandler bean, keyed by getEventType; a
		// later bean with the same event type replaces an earlier one. An event without a handler
		// gets a warning and the UNKNOWN handler, and null is returned if none is registered for
		// UNKNOWN either.
		if (eventHandlers == null) {
			synchronized (mutex) {
				if (eventHandlers == null) {
					eventHandlers = new HashMap<AuditTrailEventType, AbstractAuditTrailEventHandler>();
					List<AbstractAuditTrailEventHandler> allHandlers = new ArrayList<AbstractAuditTrailEventHandler>(
							applicationContext.getBeansOfType(AbstractAuditTrailEventHandler.class).values());
					for (AbstractAuditTrailEventHandler handler : allHandlers) {
						eventHandlers.put(handler.getEventType(), handler);
					}
				}
			}
		}

		AbstractAuditTrailEventHandler currentHandler = eventHandlers.get(logEntry.getEvent());
		if (currentHandler == null) {
			log.warn("Missing audit trail event handler: " + logEntry.getEvent());
			currentHandler = eventHandlers.get(AuditTrailEventType.UNKNOWN);
		}

		return currentHandler;
	}
}
