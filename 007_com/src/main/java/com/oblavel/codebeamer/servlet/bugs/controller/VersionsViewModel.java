/*
 * Builds the display model for a list of version tracker items. It sorts them, loads per-version
 * issue statistics through the statistics DAO and hands out one lazily built Info object per
 * version, which works out tree level, children, descendants, accumulated statistics and
 * visibility flags. Callers construct it, optionally install the renderer, counter, collector,
 * tree states and excluded types, then call setTrackerItems or setTrackerItemRevisions. Info is an
 * inner class, so it reads this object's versions, versionStats, treeNodeStates and callback
 * fields directly. Statistics are loaded only while versionStats is still null, so excluded types
 * and flags must be set before the first setTrackerItems call.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemStatisticsDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.VersionStatsDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByTreeHierarhyAndDate;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.comparator.ComparatorIntegrityChecker;
import com.oblavel.codebeamer.utils.comparator.ReleaseConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;

public class VersionsViewModel {

	/**
	 * Single-entry map from the version field's label id to null; it is passed as the field
	 * selection to both the current and the historic statistics queries.
	 */
	private static final Map<Integer, List<Integer>> VERSION_ITEM_STATS = Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, null);

	/**
	 * Default set of tracker types left out of release statistics and of
	 * retainOnlyApplicableItemTypes; it holds only TESTRUN.
	 */
	public static final Set<TrackerTypeDto> TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS;

	static {
		Set<TrackerTypeDto> types = new HashSet<TrackerTypeDto>();
		types.add(TrackerTypeDto.TESTRUN);
		TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS = types;
	}

	@Autowired
	private transient TrackerItemStatisticsDao trackerItemStatisticsDao;
	@Autowired
	private LocalizedTextRetriever localizedTextRetriever;

	/**
	 * Keyed by version id and filled by one of the two prepare methods; getStats and
	 * getAccumulatedStats read it without a null check.
	 */
	public Map<Integer, VersionStatsDto> versionStats;
	private List<TrackerItemDto> versions;
	/**
	 * Null means the Info map must be rebuilt; setTrackerItems resets it so Info objects never
	 * refer to a replaced list.
	 */
	private Map<TrackerItemDto, Info> infoMap = null;
	private UserDto user;
	private Locale locale;

	public static final Comparator<TrackerItemDto> versionsComparator =
			new VersionComparatorByTreeHierarhyAndDate(new VersionComparatorByDate());
	/**
	 * A null callback switches its feature off: Info renders "" for the issues, reports no
	 * children and reports no included releases.
	 */
	private Function<TrackerItemDto, String> versionIssuesRenderer = null;
	private Function<TrackerItemDto, Integer> versionIssuesCounter = null;
	private Function<TrackerItemDto, Collection<TrackerItemDto>> includedReleasesCollector = null;
	/**
	 * Keys are version ids as strings and values tell whether a tree node is open; a null map
	 * means no node is ever treated as closed.
	 */
	private Map<String, Boolean> treeNodeStates;

	/**
	 * Setting this to null makes prepareVersionStats fall back to the default exclusion set.
	 */
	private Set<TrackerTypeDto> typesExcludedFromStats = TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS;
	private boolean isFilteringEnabled = false;

	/**
	 * Passed unchanged to the statistics query; null by default.
	 */
	private EnumSet<TrackerItemDto.Flag> excludeItemsByFlag = null;

	public VersionsViewModel(HttpServletRequest request, UserDto user) {
		ControllerUtils.autoWire(this, request);
		this.user = user;
		this.locale = request.getLocale();
	}

	public VersionsViewModel(HttpServletRequest request, UserDto user, EnumSet<TrackerItemDto.Flag> excludeItemsByFlag) {
		this(request, user);
		this.excludeItemsByFlag = excludeItemsByFlag;
	}

	/**
	 * The list is sorted in place, so the caller's list order changes. Statistics are queried only
	 * the first time, so a later call with other versions keeps the old versionStats.
	 */
	public void setTrackerItems(List<TrackerItemDto> versions) {
		this.versions = versions;
		sortVersions(versions);
		infoMap = null;
		if (versionStats == null) {
			prepareVersionStats();
		}
	}

	public void sortVersions(List<TrackerItemDto> unsortedVersions) {
		// sort the items for display, but only if there are at least two items
		if (unsortedVersions.size() > 1) {
			// Transitivity is checked on the actual items before sorting.
			ComparatorIntegrityChecker.verifyTransitivity(versionsComparator, unsortedVersions, new ReleaseConverter());
			Collections.sort(unsortedVersions, versionsComparator);
		}
	}

	/**
	 * Compares by identity with the first element, so an equal but distinct object still counts as
	 * active; versions must not be empty, or get(0) throws.
	 */
	public boolean isLinkToVersionActive(TrackerItemDto version) {
		// link to version is inactive only for the first version in the list
		boolean result = false;
		if (versions.get(0) != version) {
			result = true;
		}
		return result;
	}

	/**
	 * Null revisions are skipped when building the list. setTrackerItems may first load current
	 * statistics, and the following call then replaces versionStats with the historic ones built
	 * from the revisions.
	 */
	public void setTrackerItemRevisions(List<TrackerItemRevisionDto> items) {
		versions = new ArrayList<TrackerItemDto>();
		for (TrackerItemRevisionDto rev : items) {
			if (rev != null) {
				versions.add(rev.getDto());
			}
		}
		setTrackerItems(versions);
		prepareVersionStatsForTrackerItemRevisions(items);
	}

	public String getReferenceNodeExpandTooltip() {
		// The placeholder shows twice the per-item first-level limit, e.g. a limit of 10 gives
		// "Load first 20 References".
		return localizedTextRetriever.getText(locale, "cmdb.version.issues.reference.open", "Load first {0} References", Integer.valueOf(TraceabilityUISupport.getMaxFirstLevelElementsPerItem() * 2));
	}

	public String getReferenceNodeCloseTooltip() {
		return localizedTextRetriever.getText(locale, "cmdb.version.issues.reference.close", "Close");
	}

	/**
	 * Per-version view data. Each derived value is computed on first use and cached in a field,
	 * except getHasAnyChildren, which calls the counter every time.
	 */
	public class Info {
		private final TrackerItemDto version;
		private boolean isEditable;
		private Integer level = null;
		private List<TrackerItemDto> children;
		private List<TrackerItemDto> descendants;
		private TrackerItemStatsDto accumulatedStats = null;
		private Boolean hasIncludedReleases = null;
		private String versionIssuesRendered;
		/**
		 * Used to count descendants whose isResolvedOrClosed is true.
		 */
		private final Predicate<TrackerItemDto> RESOLVED_OR_CLOSED_PREDICATE = new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto input) {
				return input.isResolvedOrClosed();
			}
		};

		public Info(TrackerItemDto version, boolean isEditable) {
			this.version = version;
			this.isEditable = isEditable;
		}

		/**
		 * Counts parent hops up the whole parent chain, even through parents not in the list: a
		 * top-level version gets 0 and its grandchild gets 2.
		 */
		public Integer getLevel() {
			if (level != null) {
				return level;
			}
			int versionLevel = 0;
			if (version != null) {
				TrackerItemDto p = version.getParentItem();
				while (p != null) {
					versionLevel++;
					p = p.getParentItem();
				}
			}
			level = versionLevel;
			return level;
		}

		/**
		 * findChildren never returns null, so after the first call the cached list is always
		 * reused.
		 */
		public List<TrackerItemDto> getChildren() {
			if (children != null) {
				return children;
			}
			children = findChildren(false);
			return children;
		}

		public List<TrackerItemDto> getDescendants() {
			if (descendants != null) {
				return descendants;
			}
			descendants = findChildren(true);
			return descendants;
		}

		public int getDescendantsResolvedOrClosed() {
			return Collections2.filter(getDescendants(), RESOLVED_OR_CLOSED_PREDICATE).size();
		}

		public int getDescendantsNumber() {
			return getDescendants().size();
		}

		/**
		 * The accumulated statistics of the version itself and all its
		 * descendants.
		 */
		public TrackerItemStatsDto getAccumulatedStats() {
			if (accumulatedStats != null) {
				return accumulatedStats;
			}

			accumulatedStats = new TrackerItemStatsDto();
			accumulatedStats.add(getStats());
			for (TrackerItemDto child : getChildren()) {
				Info childInfo = getInfo().get(child);
				TrackerItemStatsDto childStats = childInfo.getAccumulatedStats();
				accumulatedStats.add(childStats);
			}
			return accumulatedStats;
		}

		/**
		 * Throws a NullPointerException when no statistics have been prepared yet, because
		 * getVersionStats then returns null.
		 */
		public TrackerItemStatsDto getStats() {
			return getVersionStats().get(version.getId());
		}

		public String getVersionIssuesRendered() {
			if (versionIssuesRendered != null) {
				return versionIssuesRendered;
			}
			// The empty result of a missing renderer is not cached, so a renderer installed later
			// is still used.
			if (versionIssuesRenderer == null) {
				return "";
			}
			versionIssuesRendered = StringUtils.trimToEmpty(versionIssuesRenderer.apply(version));
			return versionIssuesRendered;
		}

		public boolean getHasAnyChildren() {
			if (versionIssuesCounter == null) {
				return false;
			}
			Integer count = versionIssuesCounter.apply(version);
			return (count != null) && (count > 0);
		}

		public boolean getHasIncludedReleases() {
			if (hasIncludedReleases != null) {
				return hasIncludedReleases;
			}
			// Only top-level versions can have included releases. A missing collector or a deeper
			// level returns false without caching, while an actual collector answer is cached.
			if (includedReleasesCollector == null || getLevel() != 0) {
				return false;
			}
			Collection<TrackerItemDto> items = includedReleasesCollector.apply(version);
			boolean has = !items.isEmpty();
			hasIncludedReleases = has;
			return hasIncludedReleases;
		}

		public boolean getItselfOrAnyParentIsReleased() {
			return itselfOrAnyParentIsReleased(version);
		}

		public boolean getAnyParentIsClosedNode() {
			if (treeNodeStates == null) {
				return false;
			}
			return anyParentIsClosedNode(version.getParentItem());
		}

		/**
		 * Unlike getItselfOrAnyParentIsReleased, this starts at the parent, so the version's own
		 * resolved state is ignored.
		 */
		public boolean getAnyParentIsClosedNodeOrAnyParentIsResolved() {
			boolean isAnyParentClosedNode = false;
			if (treeNodeStates != null) {
				isAnyParentClosedNode = anyParentIsClosedNode(version.getParentItem());
			}
			boolean isAnyParentReleased = itselfOrAnyParentIsReleased(version.getParentItem());
			return isAnyParentClosedNode || isAnyParentReleased;
		}

		public boolean getIsEditable() {
			return isEditable;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		public String getBackgroundColor() {
			return ColoredEntityIconProvider.getInstance().getIconBgColor(version);
		}

		/**
		 * Searches only the model's current version list, so children outside that list are not
		 * found.
		 */
		private List<TrackerItemDto> findChildren(boolean recursive) {
			return collectChildren(getTrackerItems(), version, recursive);
		}

		private boolean itselfOrAnyParentIsReleased(TrackerItemDto v) {
			if (v == null) {
				return false;
			}
			return v.isResolvedOrClosed() || itselfOrAnyParentIsReleased(v.getParentItem());
		}

		/**
		 * The walk stops with false at the first ancestor that is not in the list. A missing entry
		 * counts as closed just like FALSE, so with states {"5": true} an ancestor with id 7 and
		 * no entry makes the result true.
		 */
		private boolean anyParentIsClosedNode(TrackerItemDto v) {
			if (v == null) {
				return false;
			}
			if (!getTrackerItems().contains(v)) {
				return false;
			}
			String idString = v.getId().toString();
			Boolean state = treeNodeStates.get(idString);
			return state == null || Boolean.FALSE.equals(state) || anyParentIsClosedNode(v.getParentItem());
		}
	}

	/**
	 * A map of auxiliary information about each version
	 */
	public Map<TrackerItemDto, Info> getInfo() {
		if (infoMap == null) {
			infoMap = new HashMap<TrackerItemDto, Info>();
			for (TrackerItemDto version : versions) {
				infoMap.put(version, new Info(version, hasEditPermission(version)));
			}
		}
		return infoMap;
	}

	/**
	 * This method returns the max tree depth of the releases
	 */
	public Integer getReleaseTreeDepth() {
		Map<TrackerItemDto, Info> infoObjects = getInfo();
		Integer result = 1;
		for (Info info : infoObjects.values()) {
			if (result.compareTo(info.getLevel()) < 0) {
				result = info.getLevel();
			}
		}

		return result;
	}

	/**
	 * This method returns true if the release has child/sub releases with valid
	 * IssueVersions
	 */
	public boolean hasNonEmptySubRelease(Info info) {
		boolean result = false;
		Map<TrackerItemDto, Info> infos = getInfo();

		for (TrackerItemDto version : info.children) {
			Info childInfo = infos.get(version);
			result = childInfo.getHasAnyChildren();
			if (result) {
				break;
			}
		}

		return result;
	}

	/**
	 * Also reads the cached field, so it returns false until getChildren has been called on info.
	 */
	public boolean hasSubRelease(Info info) {
		boolean result = false;
		if (info != null && info.children != null && info.children.size() > 0) {
			result = true;
		}

		return result;
	}

	/**
	 * Detects if a given version is a single top-level sprint.
	 *
	 * @return true if the version is the single top-level sprint, false
	 *         otherwise.
	 */
	public boolean isSingleTopLevelSprint(TrackerItemDto version) {
		boolean result = false;
		Info info = getInfo().get(version);
		if (info != null && info.getLevel().intValue() != 0) {
			if (hasSubRelease(info)) {
				List<TrackerItemDto> allOtherVersions = new ArrayList<>();
				allOtherVersions.addAll(versions);
				allOtherVersions.remove(version);
				allOtherVersions.removeAll(info.getChildren());
				result = allOtherVersions.size() == 0;
			} else {
				result = true;
			}
		}
		return result;
	}

	public List<TrackerItemDto> getTrackerItems() {
		return versions;
	}

	public Map<Integer, VersionStatsDto> getVersionStats() {
		return versionStats;
	}

	/**
	 * Starts from every tracker type and removes the excluded ones, then asks the DAO for
	 * statistics of items referring to these versions.
	 */
	private void prepareVersionStats() {
		Collection<TrackerTypeDto> types = new HashSet<TrackerTypeDto>(TrackerTypeDto.TYPES);
		types.removeAll(typesExcludedFromStats == null ? TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS : typesExcludedFromStats);

		Map<Integer, TrackerItemStatsDto> issueStats = trackerItemStatisticsDao.getReferringIssueStats(
				user, versions, VERSION_ITEM_STATS, types, excludeItemsByFlag, null, true);
		versionStats = new HashMap<Integer, VersionStatsDto>(issueStats.size());
		for (TrackerItemDto version : versions) {
			// A version with no referring items gets null statistics inside its VersionStatsDto.
			TrackerItemStatsDto itemStats = issueStats.get(version.getId());
			// Custom fields 0 and 1 are parsed with the user's settings into the actual release
			// date and the end-of-life date; unparsable values become null.
			Date actualReleaseDate = convertStringToDate(user, version.getCustomField(0));
			Date endOfLifeDate = convertStringToDate(user, version.getCustomField(1));

			versionStats.put(version.getId(), new VersionStatsDto(version.getEndDate(), actualReleaseDate, endOfLifeDate, itemStats));
		}
	}

	protected void prepareVersionStatsForTrackerItemRevisions(List<TrackerItemRevisionDto> items) {
		// One builder collects the historic statistics of all revisions, and its result is read
		// once after the loop.
		TrackerItemStatisticsDaoImpl.ReferringIssueStatsByTargetBuilder builder = new TrackerItemStatisticsDaoImpl.ReferringIssueStatsByTargetBuilder(true);
		for (TrackerItemRevisionDto version : items) {
			trackerItemStatisticsDao.buildHistoricReferringIssueStats(user, version, VERSION_ITEM_STATS, null, null, builder);
		}
		Map<Integer, TrackerItemStatsDto> issueStats = builder.getResult();

		versionStats = new HashMap<Integer, VersionStatsDto>(issueStats.size());
		for (TrackerItemRevisionDto version : items) {
			if (version == null) {
				continue;
			}
			TrackerItemStatsDto itemStats = issueStats.get(version.getId());
			Date actualReleaseDate = convertStringToDate(user, version.getDto().getCustomField(0));
			Date endOfLifeDate = convertStringToDate(user, version.getDto().getCustomField(1));
			versionStats.put(version.getId(), new VersionStatsDto(version.getDto().getEndDate(), actualReleaseDate, endOfLifeDate, itemStats));
		}
	}

	/**
	 * Any exception from decoding is swallowed and yields null, as does a decoded value that is
	 * not a Date only if decodeString itself throws.
	 */
	protected final static Date convertStringToDate(UserDto user, String str) {
		Date date = null;
		try {
			date = (Date) TrackerLayoutLabelDto.decodeString(user, str, 3);
		} catch (Exception e) {
		}
		return date;
	}

	public static ArrayList<TrackerItemDto> retainOnlyApplicableItemTypes(Collection<TrackerItemDto> items) {
		return retainOnlyApplicableItemTypes(items, TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS);
	}

	/**
	 * Null items are dropped, and items without a tracker are kept because their type cannot be
	 * checked. The result is a new list, so the input stays unchanged.
	 */
	public static ArrayList<TrackerItemDto> retainOnlyApplicableItemTypes(Collection<TrackerItemDto> items, final Set<TrackerTypeDto> typesToExclude) {
		Predicate<TrackerItemDto> applicableTypesPredicate = new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(@Nullable TrackerItemDto item) {
				return item != null && ((item.getTracker() == null) || !typesToExclude.contains(item
						.getTracker().getType()));
			}
		};

		return new ArrayList<TrackerItemDto>(Collections2.filter(items, applicableTypesPredicate));
	}

	/**
	 * Scans the whole list once per level with equals on the parent. With recursion the result is
	 * depth-first, each child followed by its own descendants. A null parent gives an empty list.
	 */
	public static List<TrackerItemDto> collectChildren(List<TrackerItemDto> all, TrackerItemDto parent, boolean recursive) {
		List<TrackerItemDto> children = new ArrayList<TrackerItemDto>();
		if (parent == null) {
			return children;
		}
		for (TrackerItemDto item : all) {
			if (parent.equals(item.getParentItem())) {
				children.add(item);
				if (recursive) {
					children.addAll(collectChildren(all, item, recursive));
				}
			}
		}
		return children;
	}

	public void setVersionIssuesRenderer(Function<TrackerItemDto, String> versionIssuesRenderer) {
		this.versionIssuesRenderer = versionIssuesRenderer;
	}

	public void setVersionIssuesCounter(Function<TrackerItemDto, Integer> versionIssuesCounter) {
		this.versionIssuesCounter = versionIssuesCounter;
	}

	public Map<String, Boolean> getTreeNodeStates() {
		return treeNodeStates;
	}

	public void setTreeNodeStates(Map<String, Boolean> treeNodeStates) {
		this.treeNodeStates = treeNodeStates;
	}

	public void setTypesExcludedFromStats(Set<TrackerTypeDto> typesExcludedFromStats) {
		this.typesExcludedFromStats = typesExcludedFromStats;
	}

	public void setIncludedReleasesCollector(Function<TrackerItemDto, Collection<TrackerItemDto>> includedReleasesCollector) {
		this.includedReleasesCollector = includedReleasesCollector;
	}

	public boolean getFilteringEnabled() {
		return this.isFilteringEnabled;
	}

	public void setFilteringEnabled(boolean isFilteringEnabled) {
		this.isFilteringEnabled = isFilteringEnabled;
	}

	/**
	 * Check that the current user has the edit permission for the given release
	 */
	private boolean hasEditPermission(TrackerItemDto release) {
		boolean result = false;
		if (user == null) {
			return result;
		}
		EntityCache cache = EntityCache.getInstance(user);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		int access = resolver.getUserItemAccess(release);
		if (TrackerPermission.issue_edit_not_own.check(access)) {
			return true;
		}
		if (TrackerPermission.issue_edit.check(access)) {
			result = resolver.isUserItem(user, release);
		}

		return result;
	}
}
