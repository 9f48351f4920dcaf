/*
 * Supports controllers that show tracker items as a numbered document tree. It reorders items,
 * rebuilds a parent/child tree from paragraph-numbered items, reads per-user display preferences,
 * links a test case to a requirement through its subject list or through a stored association, and
 * builds per-item display maps. The tree and subtree methods walk paragraph entries in iteration
 * order and treat the count of numbers in each ReleaseId as nesting depth, so parents must come
 * before their descendants. Apart from the injected DAOs, manager and icon provider, no state is
 * kept between calls.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** Base controller for controllers handling linking issue to subject. */
@SuppressWarnings( { "deprecation", "unchecked" })
public abstract class TreeControllerSupport {

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private UserDao userDao;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	// Returned by getMaximumDisplayedIssues when the user has no stored maximum-issue-count
	// preference.
	public static final int DOCUMENT_VIEW_ISSUE_LIMIT = 300;

	/**
	 * Re-orders an issue relative to a reference issue.
	 *
	 * @param user Current user.
	 * @param tracker the tracker where the issue belongs to.
	 * @param trackerItem the issue should be re-ordered.
	 * @param position the position relative to the reference issue.
	 * @param referenceItemId the id of the reference issue.
	 */
	public void moveIssueToPosition(final UserDto user, final TrackerDto tracker, final TrackerItemDto trackerItem,
			final String position, final Integer referenceItemId) {
		final TrackerItemDto referenceItem = referenceItemId == null ? null : this.trackerItemDao.findById(referenceItemId);
		// The position string gets an upper-case first letter before Position.valueOf, which
		// throws IllegalArgumentException if no constant has that name; a null referenceItemId
		// passes a null reference item.
		final Map<Integer, Integer> ordinals = this.trackerItemDao.getOrdinals(tracker, referenceItem,
				Position.valueOf(StringUtils.capitalize(position)), Collections.singletonList(trackerItem));
		// Only the in-memory DTO gets the new ordinal, and only when getOrdinals returned one for
		// its id; nothing is saved here.
		final Integer ordinal = ordinals.get(trackerItem.getId());
		if (ordinal != null) {
			trackerItem.setOrdinal(ordinal);
		}
	}

	// Links paragraph items into a tree and returns its roots. A stack holds the chain of open
	// parents, previousNode is the last placed item and numberCount its depth. With startFrom set,
	// entries are skipped until that item and the walk stops at the next entry no deeper than it.
	// The DTOs in the map are changed in place: ids cleared, parent and children set.
	public List<TrackerItemDto> buildTreeFromParagraphs(Map<ReleaseId, TrackerItemDto> paragraphs, TrackerItemDto startFrom,
			UserDto user) {
		final List<TrackerItemDto> topLevel = new ArrayList<>();
		Integer id = null;
		if (startFrom != null) {
			id = startFrom.getId();
		}
		final Stack<TrackerItemDto> levelStack = new Stack<>();
		int numberCount = 0;
		TrackerItemDto previousNode = null;
		// Without a start item every paragraph is included from the first entry on.
		boolean found = id == null;
		int levelOfTarget = -1;

		for (final ReleaseId releaseId : paragraphs.keySet()) {
			final TrackerItemDto item = paragraphs.get(releaseId);
			final int numbers = releaseId.getNumbers().size();
			// An entry at or above the start item's depth lies outside its subtree, so the walk
			// ends; before the start item is found levelOfTarget is -1 and this never fires.
			if (numbers <= levelOfTarget) {
				break;
			}
			if (id != null && item.getId() != null && item.getId().equals(id)) {
				found = true;
				levelOfTarget = numbers;
			}
			if (!found) {
				continue;
			}
			// Every included item loses its id, so the returned nodes carry none.
			item.setId(null);
			if (numbers == 1) {
				topLevel.add(item);
				final List<TrackerItemDto> c = new ArrayList<>();
				item.setChildren(c);
			} else if (numbers > numberCount) {
				// Exactly one level deeper makes the item a child of the previous node, which is
				// pushed as the parent for later siblings; a jump of two or more levels, such as a
				// start item at depth 2 seen first with numberCount 0, puts the item at the top
				// level.
				if (numbers - numberCount == 1) {
					levelStack.push(previousNode);
					if (previousNode != null) {
						item.setParent(previousNode);
						if (previousNode.getChildren() == null) {
							final List<TrackerItemDto> c = new ArrayList<>();
							previousNode.setChildren(c);
						}
						previousNode.getChildren().add(item);
					} else {
						topLevel.add(item);
					}
				} else {
					topLevel.add(item);
				}
			} else if (numbers < numberCount) {
				// Example: after 1.2.1 (depth 3) comes 1.3 (depth 2), so one entry (1.2) is popped
				// and 1.3 joins the children of 1, now on top of the stack; popping stops early at
				// a null entry.
				final int pops = numberCount - numbers;
				for (int i = 0; i < pops && !levelStack.isEmpty(); i++) {
					final TrackerItemDto popped = levelStack.pop();
					if (popped == null || (id != null && id.equals(popped.getId()))) {
						break;
					}
				}
				// With an empty stack (a level was skipped above) no parent is left, so the node goes
				// to the top level.
				if (levelStack.isEmpty()) {
					topLevel.add(item);
				} else {
					levelStack.peek().getChildren().add(item);
					item.setParent(levelStack.peek());
				}
				if (numbers == levelOfTarget) {
					return topLevel;
				}
			} else {
				// Same depth as the previous item means a sibling, attached to the current stack
				// top.
				if (!levelStack.isEmpty()) {
					levelStack.peek().getChildren().add(item);
					item.setParent(levelStack.peek());
				}
			}
			// Depth and node are kept for comparing with the next entry.
			numberCount = numbers;
			previousNode = item;
		}
		return topLevel;
	}

	// FALSE when nothing is stored; otherwise Boolean.valueOf gives TRUE only for the text "true",
	// ignoring case, and FALSE for null or any other value.
	public Boolean getShowParagraphId(UserDto user) {
		final Map<Integer, String> userPreferences = this.userDao.getUserPreferences(user.getId(),
				Collections.singletonList(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId()));
		if (userPreferences == null || userPreferences.isEmpty()) {
			return Boolean.FALSE;
		}
		return this.getShowParagraphId(userPreferences);
	}

	public Boolean getShowIssueIds(UserDto user) {
		final Map<Integer, String> userPreferences = this.userDao.getUserPreferences(user.getId(),
				Collections.singletonList(UserSetting.SHOW_IDS_PREFERENCE.getId()));
		if (userPreferences == null || userPreferences.isEmpty()) {
			return Boolean.FALSE;
		}
		return this.getShowIssueIds(userPreferences);
	}

	public Boolean getMarkSuspectedLinks(UserDto user) {
		final Map<Integer, String> userPreferences = this.userDao.getUserPreferences(user.getId(),
				Collections.singletonList(UserSetting.MARK_SUSPECTED_LINKS.getId()));
		if (userPreferences == null || userPreferences.isEmpty()) {
			return Boolean.FALSE;
		}
		return this.getMarkSuspectedLinks(userPreferences);
	}

	public Integer getMaximumDisplayedIssues(UserDto user) {
		return getMaximumDisplayedIssues(user, this.userDao);
	}

	// Static so callers holding their own UserDao can use it; a stored value that is not a decimal
	// integer makes Integer.valueOf throw NumberFormatException.
	public static Integer getMaximumDisplayedIssues(UserDto user, UserDao userDao) {
		final Map<Integer, String> userPreferences = userDao.getUserPreferences(user.getId(),
				Collections.singletonList(UserSetting.MAXIMUM_ISSUE_COUNT.getId()));
		if (userPreferences == null || userPreferences.isEmpty()) {
			return DOCUMENT_VIEW_ISSUE_LIMIT;
		}
		return Integer.valueOf(userPreferences.get(UserSetting.MAXIMUM_ISSUE_COUNT.getId()));
	}

	public Boolean getMarkSuspectedLinks(Map<Integer, String> userPreferences) {
		return Boolean.valueOf(userPreferences.get(UserSetting.MARK_SUSPECTED_LINKS.getId()));
	}

	public Boolean getMarkUnresolvedDependencies(Map<Integer, String> userPreferences) {
		return Boolean.valueOf(userPreferences.get(UserSetting.MARK_UNRESOLVED_DEPENDENCIES.getId()));
	}

	public Boolean getShowIssueIds(Map<Integer, String> userPreferences) {
		return Boolean.valueOf(userPreferences.get(UserSetting.SHOW_IDS_PREFERENCE.getId()));
	}

	public Boolean getShowParagraphId(Map<Integer, String> userPreferences) {
		return Boolean.valueOf(userPreferences.get(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId()));
	}

	public Boolean getShowOnlyOpen(Map<Integer, String> userPreferences) {
		return Boolean.valueOf(userPreferences.get(UserSetting.SHOW_ONLY_OPEN.getId()));
	}

	public Boolean getShowCounts(Map<Integer, String> userPreferences) {
		return Boolean.valueOf(userPreferences.get(UserSetting.SHOW_COUNTS.getId()));
	}

	public boolean getShowOnlyOpen(UserDto user) {
		final Map<Integer, String> userPreferences = this.userDao.getUserPreferences(user.getId(),
				Collections.singletonList(UserSetting.SHOW_ONLY_OPEN.getId()));
		final Boolean onlyOpen = this.getShowOnlyOpen(userPreferences);
		if (onlyOpen == null) {
			return false;
		}
		return onlyOpen.booleanValue();
	}

	public void linkTestCaseToRequirement(HttpServletRequest request, UserDto user, TrackerItemDto testCase,
			TrackerItemDto requirement, Integer baselineId, boolean keepOriginalSubjects)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// The subject change is applied to a new DTO built from testCase, and the requirement is
		// added with suspect propagation switched on.
		final TrackerItemDto dto = new TrackerItemDto(testCase);
		this.addToSubjects(request, user, requirement, dto, true, AssociationTypeDto.DEPENDS, baselineId, keepOriginalSubjects);
	}

	private void addToSubjects(HttpServletRequest request, UserDto user, TrackerItemDto target, TrackerItemDto testCase,
			boolean triggerSuspected, Integer type, Integer baselineId, boolean keepOriginalSubjects)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// When subjects are kept, they are copied into a new list so the item's own list is not
		// edited while iterating; otherwise the list starts empty and, after the update, the
		// target is the only subject.
		List<NamedDto> originalSubjects = keepOriginalSubjects ? (List<NamedDto>) testCase.getSubjects() : new ArrayList<NamedDto>();
		if (originalSubjects == null) {
			originalSubjects = new ArrayList<>();
		} else if (keepOriginalSubjects) {
			originalSubjects = new ArrayList(testCase.getSubjects());
		}
		TrackerItemReferenceWrapperDto targetWrapper = null;
		final ListIterator<NamedDto> originalIt = originalSubjects.listIterator();
		while (originalIt.hasNext()) {
			final NamedDto currentItem = originalIt.next();
			// An existing subject is matched to the target by id only; the first match is replaced
			// in the list by a reference wrapper.
			if (!currentItem.getId().equals(target.getId())) {
				continue;
			}
			if (currentItem instanceof TrackerItemReferenceWrapperDto) {
				targetWrapper = (TrackerItemReferenceWrapperDto) currentItem.clone();
			} else if (currentItem instanceof TrackerItemDto) {
				targetWrapper = new TrackerItemReferenceWrapperDto((TrackerItemDto) currentItem);
				targetWrapper.getReferenceDataDto().setReferrerItemId(testCase.getId());
			}
			originalIt.set(targetWrapper);
			break;
		}
		boolean update = false;
		if (targetWrapper != null) {
			// An existing link is changed only if it does not propagate suspects or its revision
			// differs from baselineId; for example, revision null with baselineId 5 triggers an
			// update, while revision 5, baselineId 5 and propagation on leave it untouched.
			if (!targetWrapper.getReferenceDataDto().isPropagatingSuspects()
					|| ((targetWrapper.getReferenceDataDto().getRevision() == null) && (baselineId != null))
					|| ((targetWrapper.getReferenceDataDto().getRevision() != null) && (!targetWrapper.getReferenceDataDto()
							.getRevision().equals(baselineId)))) {
				targetWrapper.getReferenceDataDto().setAssociactionArtifact(
						targetWrapper.getReferenceDataDto().getAssociationArtifact().clone());
				targetWrapper.getReferenceDataDto().setPropagatingSuspects(true);
				targetWrapper.getReferenceDataDto().setRevision(baselineId);
				update = true;
			}
		} else {
			// No existing link: a new wrapper is appended with the caller's suspect flag, the test
			// case as referrer and baselineId as revision.
			targetWrapper = new TrackerItemReferenceWrapperDto(target);
			targetWrapper.getReferenceDataDto().setPropagatingSuspects(triggerSuspected);
			targetWrapper.getReferenceDataDto().setReferrerItemId(testCase.getId());
			targetWrapper.getReferenceDataDto().setRevision(baselineId);
			originalSubjects.add(targetWrapper);
			update = true;
		}
		testCase.setSubjects(originalSubjects);
		// The manager update runs only when a subject was added or changed, so an unchanged link
		// causes no write.
		if (update) {
			this.trackerItemManager.update(user, testCase, new ActionData(request));
		}

	}

	// Persists a direct association between two items; depends-on associations also get dependency
	// propagation switched on.
	public void createAssociation(UserDto user, TrackerItemDto to, TrackerItemDto from, boolean triggerSuspected, Integer type) {
		final AssociationDto<TrackerItemDto, TrackerItemDto> association = this.createAssociationDto(user, to, from,
				triggerSuspected, type, null);
		if (association.isDependsOnAssociation()) {
			association.setPropagatingDependencies(true);
		}
		this.associationDao.create(association);
	}

	private AssociationDto<TrackerItemDto, TrackerItemDto> createAssociationDto(UserDto user, TrackerItemDto to,
			TrackerItemDto from, boolean triggerSuspected, Integer type, Integer baselineId) {
		final AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<>();

		association.setTypeId(type);
		association.setFrom(new VersionReferenceDto(from, null));
		// Only the target end carries a version; createAssociation passes null, so both ends are
		// unversioned there.
		association.setTo(new VersionReferenceDto(to, baselineId));
		association.setDescription(StringUtils.EMPTY);
		association.setDescriptionFormat("W");
		association.setSubmitter(user);
		association.setPropagatingSuspects(triggerSuspected);
		return association;
	}

	// Builds string values for one item; the name depends on whether the current request user may
	// read the summary field.
	public Map<String, String> getMapForTrackerItem(HttpServletRequest request, TrackerItemDto item) {
		final Map<String, String> map = new HashMap<>();
		map.put("id", item.getId().toString());
		map.put("description", item.getDescription());
		map.put("iconBgColor", this.coloredEntityIconProvider.getIconBgColor(item));

		map.put("iconUrl", request.getContextPath() + this.coloredEntityIconProvider.getIconUrl(item));
		map.put("version", item.getVersion().toString());

		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(ControllerUtils.getCurrentUser(request));
		final ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
		// 3: summary field, 1: read access
		final TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID);
		// Level 1 is checked on the summary field; when it fails, the name is a localized message
		// instead of the real summary.
		final boolean isSummaryReadable = fieldHandler.hasAccess(item, layout, field, 1);
		map.put("isSummaryReadable", "" + isSummaryReadable);
		if (!isSummaryReadable) {
			final SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
			map.put("name", messageResolver.getMessage("tracker.view.layout.document.summary.not.readable"));
		} else if (item.getName() == null) {
			// No name falls back to the description cut to at most 25 characters; a 40-character
			// description becomes its first 22 characters plus "...".
			map.put("name", StringUtils.abbreviate(item.getDescription(), 25));
		} else {
			map.put("name", item.getName());
		}

		return map;
	}

	// Returns the entry for itemId followed by the entries right after it that its ReleaseId
	// accepts as children, in iteration order; the result is empty if itemId is absent.
	public static LinkedHashSet<Map.Entry<ReleaseId, TrackerItemDto>> filterItemsForSubtreeRoot(
			Collection<Map.Entry<ReleaseId, TrackerItemDto>> paragraphs, Integer itemId) {
		ReleaseId rootReleaseId = null;
		final LinkedHashSet<Map.Entry<ReleaseId, TrackerItemDto>> subtree = new LinkedHashSet<>();
		for (final Map.Entry<ReleaseId, TrackerItemDto> paragraph : paragraphs) {
			final TrackerItemDto issue = paragraph.getValue();
			final ReleaseId releaseId = paragraph.getKey();
			if (issue.getId().equals(itemId)) {
				rootReleaseId = releaseId;
				subtree.add(paragraph);
				continue;
			}
			if (rootReleaseId == null) {
				continue;
			}
			// The subtree is assumed to be contiguous, so the first non-child ends the scan even
			// if later children exist.
			if (!rootReleaseId.isChild(releaseId)) {
				break;
			}
			subtree.add(paragraph);
		}
		return subtree;
	}
}
