package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class represents a manager for trackers.
 * 
 */
public class TrackerManager extends AbstractEntityManagerImpl implements EntityPermissionManager<TrackerDto>, 
																				         FilterHandler<TrackerDto>, 
																				         ArtifactManager.Extension<TrackerDto> {

	private static final Logger log = Logger.getLogger(TrackerManager.class);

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
