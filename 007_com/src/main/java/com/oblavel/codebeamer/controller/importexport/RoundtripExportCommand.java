/*
 * Holds the request-bound settings for exporting a tracker's items, and after init the items
 * themselves, keyed by paragraph number in sorted order. init resolves the current user and the
 * tracker, using a renamed copy of the branch when branchId is set, and sets the baseline from the
 * requested revision. It then loads the items through TrackerOutlineBuilder, and when a revision
 * is given it also loads the head revision to flag which items changed since. Request-bound fields
 * must be set before init, which runs at most once per instance, and close must follow init so
 * that a baseline page context pushed there is popped again. Editing options come from the
 * RoundtripExportOptions base class and are switched by the export kind.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.importer.msproject.Options;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements Closeable so it can be used in try-with-resources; close undoes the page-context push
 * that init makes for a baseline export.
 */
public class RoundtripExportCommand extends RoundtripExportOptions implements Closeable {

	private static final Logger logger = Logger.getLogger(RoundtripExportCommand.class);

	/**
	 * Id of the requested tracker; init throws AccessRightsException when the tracker used for the
	 * export cannot be found.
	 */
	private Integer tracker_id;

	/**
	 * When non-empty, the export is restricted to items with these ids, plus their children if
	 * exportChildren is set, and the view's criteria are ignored; null or empty exports the whole
	 * outline.
	 */
	private List<Integer> taskIds;

	/**
	 * Export also children of the selected issues.
	 */
	private boolean exportChildren = true;

	/**
	 * Tracker revision to export; null means the head revision. A non-null value loads that
	 * revision's outline, may set a baseline, and triggers a comparison with head unless minimal
	 * is set.
	 */
	private Integer revision;

	/**
	 * Use the view with this id to determine exported items and columns
	 */
	private Integer viewId;

	private String filterPattern = null;

	/**
	 * Passed to the outline builder; forced to true once specific task ids are requested.
	 */
	private boolean ignoreViewCriteria = false;

	private boolean roundtripExport = true;

	/**
	 * False by default, and initBaseline sets it to false again whenever a baseline is found.
	 */
	private boolean roundtripExportPossible = false;

	/**
	 * When set, init exports the branch tracker instead of the tracker named by tracker_id.
	 */
	private Integer branchId;

	private String cbQL;

	private String cbQLFields;

	/**
	 * Filled by init from the outline builder, but only on the head-revision path.
	 */
	private String cbQLViewName;

	private Boolean sprintHistory;

	private TemplateSelectionCommand templateSelection = new TemplateSelectionCommand();

	/**
	 * Fallback returned by getMsProjectExportOptions until other Options are set.
	 */
	@Autowired
	private Options defaultmsProjectExportOptions;

	@Autowired
	private ArtifactDao artifactDao;

	private Options msProjectExportOptions = null;

	/**
	 * Passed to TrackerOutlineBuilder; when true, init skips loading head-revision items and
	 * building the change map.
	 */
	private boolean minimal;
	
	public static final String WORD_MIME_TYPE = "application/msword";
	
	/**
	 * Set by init only for simpleWordExport and roundtripWordExport, by comparing the item count
	 * with the configured limit; for other kinds it keeps its false default.
	 */
	private boolean allowToExportWord;


	public void setAllowToExportWord(boolean allowToExportWord) {
		this.allowToExportWord = allowToExportWord;
	}

	public boolean getAllowToExportWord() {
		return this.allowToExportWord;
	}
	
	/**
	 * setExportKind also switches the roundtrip flag, but only for the two word kinds.
	 */
	public enum ExportKind {
		simpleWordExport,
		roundtripWordExport,
		excelExport,
		roundtripExcelExport,
		msprojectExport
	};

	private ExportKind exportKind = ExportKind.simpleWordExport;

	/**
	 * Empty until filterForTasksAndChildren records the directly selected items, without their
	 * children.
	 */
	private Collection<TrackerItemDto> selectedIssues = Collections.emptyList();

	private boolean exportRatings = false;

	/**
	 * Replaced by init with the request passed to it.
	 */
	@Autowired
	private HttpServletRequest request;

	@Autowired
    private transient TrackerManager trackerManager;
	
	@Autowired
    private transient ArtifactManager artifactManager;

	private UserDto user;

	private TrackerDto tracker;

	/**
	 * A baseline is active if the revision is set and it has baseline
	 */
	private Baseline baseline;

	/**
	 * Items of the exported revision keyed by paragraph number; the TreeMap keeps them in
	 * ReleaseId order.
	 */
	protected SortedMap<ReleaseId, TrackerItemDto> requirements = new TreeMap<ReleaseId, TrackerItemDto>();

	/**
	 * Items of the head revision; without a revision, init makes this the same map instance as
	 * requirements, and with a revision plus minimal it stays empty.
	 */
	protected SortedMap<ReleaseId, TrackerItemDto> headRevisionRequirements = new TreeMap<>();

	/**
	 * Maps an item id to whether its version in the exported revision differs from head; items
	 * missing from head get no entry.
	 */
	protected Map<Integer, Boolean> changedRequirementIdMap = new HashMap<>();

	/**
	 * Makes init run at most once per instance.
	 */
	private boolean initialized = false;

	/**
	 * Tells close whether init pushed the baseline page context.
	 */
	private boolean pageContextPushed = false;

	private boolean addDescriptionToExcelExport = false;

	private boolean exportDatesAsUserFormattedStrings = false;

	private boolean hideRoundtripExport = false;

	private boolean hideMsProjectExport = false;

	/**
	 * Numbering strategy for paragraphs; renumber may change the given map in place and returns
	 * that same map.
	 */
	public enum ParagraphReNumbering {
		keepOriginalNumbers() {
			@Override
			public Map<TrackerItemDto, ReleaseId> renumber(Map<TrackerItemDto, ReleaseId> reqToReleaseId) {
				return reqToReleaseId;
			}
		},
		startWithOne() {
			@Override
			public Map<TrackerItemDto, ReleaseId> renumber(Map<TrackerItemDto, ReleaseId> reqToReleaseId) {
				// Each old number maps to a new one; entries whose number has no mapping keep
				// their original value, and setValue writes into the caller's map.
				Map<ReleaseId, ReleaseId> renumbered = ReleaseId.renumber(reqToReleaseId.values());
				for (Map.Entry<TrackerItemDto, ReleaseId> entry : reqToReleaseId.entrySet()) {
					ReleaseId rel = entry.getValue();
					ReleaseId newNumber = renumbered.get(rel);
					if (newNumber != null) {
						entry.setValue(newNumber);
					}
				}
				return reqToReleaseId;
			}
		},
		removeNumbers() {
			@Override
			public Map<TrackerItemDto, ReleaseId> renumber(Map<TrackerItemDto, ReleaseId> reqToReleaseId) {
				// Shares the startWithOne numbering and differs only in hiding the numbers through
				// showParagraphNumbers.
				return startWithOne.renumber(reqToReleaseId);
			}

			@Override
			public boolean showParagraphNumbers() {
				return false;
			}

		};

		public abstract Map<TrackerItemDto, ReleaseId> renumber(Map<TrackerItemDto, ReleaseId> reqToReleaseId);

		public boolean showParagraphNumbers() {
			return true;
		}

	}

	private ParagraphReNumbering paragraphReNumbering = ParagraphReNumbering.keepOriginalNumbers;

	private TrackerViewDto view;

	public ParagraphReNumbering getParagraphReNumbering() {
		return paragraphReNumbering;
	}

	public void setParagraphReNumbering(ParagraphReNumbering paragraphReNumbering) {
		this.paragraphReNumbering = paragraphReNumbering;
	}

	public Integer getTracker_id() {
		return tracker_id;
	}

	public void setTracker_id(Integer tracker_id) {
		this.tracker_id = tracker_id;
	}

	/**
	 * Alias of getTracker_id.
	 */
	public Integer getTrackerId() {
		return getTracker_id();
	}

	public List<Integer> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Integer> taskIds) {
		this.taskIds = taskIds;
	}

	public Collection<TrackerItemDto> getSelectedIssues() {
		return selectedIssues;
	}

	public boolean isExportChildren() {
		return exportChildren;
	}

	public void setExportChildren(boolean exportChildren) {
		this.exportChildren = exportChildren;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public TemplateSelectionCommand getTemplateSelection() {
		return templateSelection;
	}

	@Deprecated
	public boolean isRoundtripExport() {
		return roundtripExport;
	}

	/**
	 * Turning the flag off also calls setSimpleExport(true); turning it back on does not restore
	 * the editing options that call disabled.
	 */
	@Deprecated
	public void setRoundtripExport(boolean roundtripExport) {
		this.roundtripExport = roundtripExport;
		if (!roundtripExport) {
			// simple export means no editable content and properties
			setSimpleExport(true);
		}
	}

	public ExportKind getExportKind() {
		return exportKind;
	}

	/**
	 * Only the two word kinds touch the roundtrip flag; every other kind leaves it and the editing
	 * options as they were.
	 */
	public void setExportKind(ExportKind exportKind) {
		this.exportKind = exportKind;
		if (exportKind == ExportKind.roundtripWordExport) {
			setRoundtripExport(true);
		} else if (exportKind == ExportKind.simpleWordExport) {
			setRoundtripExport(false);
		}
	}

	public boolean isRoundtripExportPossible() {
		return roundtripExportPossible;
	}

	public void setRoundtripExportPossible(boolean roundtripExportPossible) {
		this.roundtripExportPossible = roundtripExportPossible;
	}

	public String getFilterPattern() {
		return filterPattern;
	}

	public void setFilterPattern(String filterPattern) {
		this.filterPattern = filterPattern;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public Baseline getBaseline() {
		return baseline;
	}

	/**
	 * Resets the baseline on each call; one is found only when tracker and revision are set and
	 * artifactManager returns a revision for the user.
	 */
	private void initBaseline() {
		// at first we set the baseline that is used for exporting the requirements
		this.baseline = null;
		if (tracker != null && tracker.getId() != null && revision != null) {
			ArtifactRevision<?> trackerRevision = artifactManager.findRevision(user, tracker.getId(), revision);
			if (trackerRevision != null) {
				this.baseline = trackerRevision.getBaseline();
			}

		}
		if (this.baseline != null) {// if we export the issues with items from a baseline, we cannot update them
			setRoundtripExportPossible(false); // not allowed roundtrip export in case of baseline
			setLinksVersioned(true); // we should use versioned links where possible
		}
	}

	/**
	 * With headRevision true, it loads the view-aware outline using the view, filter pattern and
	 * cbQL, and records view and cbQLViewName. With false, it loads the stored revision's
	 * paragraphs with no view, so view becomes null. Either result is copied into a TreeMap
	 * ordered by ReleaseId.
	 */
	private SortedMap<ReleaseId, TrackerItemDto> initRevisionRequirements(boolean headRevision) {
		boolean hasSpecificIssues = !CollectionUtils.isEmpty(taskIds); // check if specific issues are requested

		if (hasSpecificIssues) {
			logger.debug("Exporting selected issues, therefore ignoring the current view");
			// Set on the field, so it also holds for the later head-revision load and for
			// isIgnoreViewCriteria.
			ignoreViewCriteria = true;
		}

		Map<ReleaseId, TrackerItemDto> paragraphs = null;
		TrackerOutlineBuilder trackerOutlinebuilder = new TrackerOutlineBuilder(request, isMinimal());
		if (headRevision) {
			// Inside this branch headRevision is true, so the revision argument evaluates to null.
			final Pair<SortedMap<ReleaseId, TrackerItemDto>, TrackerViewDto> paraAndView = trackerOutlinebuilder.getParagraphsAndView(
				tracker.getId(),
				(headRevision) ? null : this.revision,
				viewId,
				ignoreViewCriteria,
				false,
				filterPattern,
				cbQL
			);

			paragraphs = paraAndView.getLeft();
			view = paraAndView.getRight();
			cbQLViewName = trackerOutlinebuilder.getCbQLViewName(this.viewId, this.tracker_id);
		} else {
			ArtifactRevision<?> trackerRevision = artifactDao.findRevision(
				user,
				tracker.getId(),
				this.revision
			);
			paragraphs = trackerOutlinebuilder.getParagraphsForRevision(trackerRevision, tracker.getId(), null);
			view = null;
		}

		TreeMap<ReleaseId, TrackerItemDto> result = new TreeMap<>(paragraphs);
		if (hasSpecificIssues) {
			result = filterForTasksAndChildren(result);
		}
		return result;
	}

	/**
	 * With no revision this loads the head outline; otherwise it loads the stored revision.
	 */
	private SortedMap<ReleaseId, TrackerItemDto> initRequirements() {
		return initRevisionRequirements(this.revision == null);
	}

	private SortedMap<ReleaseId, TrackerItemDto> initHeadRevisionRequirements() {
		return initRevisionRequirements(true);
	}

	/**
	 * Compares each exported item with every head item by id, so the cost grows with the product
	 * of the two sizes. Example: item 7 at version 3 in the revision and version 5 at head gives 7
	 * → true; equal versions give false.
	 */
	private Map<Integer, Boolean> initChangedRequirementIdMap() {
		Map<Integer, Boolean> result = new HashMap<>();
		for (Map.Entry<ReleaseId, TrackerItemDto> entry : requirements.entrySet()) {
			final TrackerItemDto item = entry.getValue();
			for (Map.Entry<ReleaseId, TrackerItemDto> headEntry : headRevisionRequirements.entrySet()) {
				final TrackerItemDto headItem = headEntry.getValue();
				if (item.getId().equals(headItem.getId())) {
					result.put(item.getId(), !item.getVersion().equals(headItem.getVersion()));
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the items whose id is in taskIds and records them as selectedIssues. If exportChildren
	 * is set, it then adds every entry of the full outline whose ReleaseId is a child of a kept
	 * one according to ReleaseId.isChild. Maps.filterValues returns a live view, which is copied
	 * into a new TreeMap before use.
	 */
	private TreeMap<ReleaseId, TrackerItemDto> filterForTasksAndChildren(TreeMap<ReleaseId, TrackerItemDto> result) {
		final TreeMap<ReleaseId, TrackerItemDto> filtered = new TreeMap<ReleaseId, TrackerItemDto>(Maps.filterValues(result, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto input) {
				return taskIds.contains(input.getId());
			}
		}));
		selectedIssues = new ArrayList<>(filtered.values());
		if (exportChildren) {
			// Copied list of the selected numbers; children are matched only against these, never
			// against entries added by putAll.
			final List<ReleaseId> releaseIds = new ArrayList<>(filtered.keySet());
			Predicate<ReleaseId> keepChildren = new Predicate<ReleaseId>() {
				@Override
				public boolean apply(ReleaseId input) {
					for (ReleaseId parent : releaseIds) {
						if (parent.isChild(input)) {
							return true;
						}
					}
					return false;
				}
			};
			// Live view over the full outline; putAll copies the matching entries into filtered.
			Map<ReleaseId, TrackerItemDto> children = Maps.filterKeys(result, keepChildren);
			filtered.putAll(children);
		}
		return filtered;

	}

	/**
	 * @return modifiable
	 */
	public SortedMap<ReleaseId, TrackerItemDto> getRequirements() {
		return requirements;
	}

	public Map<Integer, Boolean> getChangedRequirementIdMap() {
		return changedRequirementIdMap;
	}

	public void setChangedRequirementIdMap(Map<Integer, Boolean> changedRequirementIdMap) {
		this.changedRequirementIdMap = changedRequirementIdMap;
	}

	public SortedMap<ReleaseId, TrackerItemDto> getHeadRevisionRequirements() {
		return headRevisionRequirements;
	}

	public void setHeadRevisionRequirements(SortedMap<ReleaseId, TrackerItemDto> headRevisionRequirements) {
		this.headRevisionRequirements = headRevisionRequirements;
	}

	/**
	 * Trimmed project and tracker names joined by " - ", with trimToEmpty turning null names into
	 * empty text; needs init to have set tracker, and for a branch the name already carries the
	 * branch suffix.
	 */
	public String getDefaultFileBaseName() {
		return String.format("%s - %s", StringUtils.trimToEmpty(tracker.getProject().getName()), StringUtils.trimToEmpty(tracker.getName()));
	}

	/**
	 * Initialize all objects at this phase, where all request parameters are set
	 */
	public synchronized void init(HttpServletRequest req) throws Exception {
		if (initialized) {
			return;
		}
		// Set before any work, so an init that throws, for example on a missing tracker, is not
		// retried on the same instance.
		initialized = true;
		this.request = req;
		// Must run before any use of trackerManager, artifactManager or artifactDao, which are
		// @Autowired fields.
		ControllerUtils.autoWire(this, req);

		logger.info("Exporting requirements from tracker #" + tracker_id + ", revision: <" + revision + ">, branch: <" + branchId + ">");

		user = ControllerUtils.getCurrentUser(req);

		TrackerDto branch = null;
		if ( branchId != null) {
			branch= trackerManager.findById(user, branchId);
		}


		tracker = trackerManager.findById(user, tracker_id);
		branch = setBranchName(branch,tracker);

		// With a branchId the export uses the renamed branch copy, so a missing branch also ends
		// in the not-found exception.
		tracker = branchId == null ? tracker : branch;
		if (tracker == null) {
			logger.info("Tracker <" + tracker_id + "> is not found");
			throw new AccessRightsException("Tracker " + tracker_id + " is not found.");
		}

		// Needs user and tracker from the steps above and must precede the loading of
		// requirements, since a baseline also changes the export options.
		initBaseline();

		requirements = initRequirements();

		// Example: with a limit of 1000, 1200 items add a warning and set allowToExportWord to
		// false; exactly 1000 items is allowed because the check is strictly greater.
		if (requirements != null && (getExportKind() == ExportKind.simpleWordExport || getExportKind() == ExportKind.roundtripWordExport)) {
			if (requirements.size() > Config.getMaxAllowedWordExportItemCount()) {
				GlobalMessages.getInstance(this.request).warn("tracker.issues.exportToOffice.tooMany.error", requirements.size(), Config.getMaxAllowedWordExportItemCount());

				this.setAllowToExportWord(false);
			} else {
				this.setAllowToExportWord(true);
			}
		}

		// Without a revision the head map is the same object as requirements, so changes made
		// through getRequirements show in both.
		if (revision != null) {
			if (!minimal) {
				headRevisionRequirements = initHeadRevisionRequirements();
				changedRequirementIdMap = initChangedRequirementIdMap();
			}
		} else {
			headRevisionRequirements = requirements;
		}

		// Pushed only after the items are loaded; the flag tells close to pop it.
		if (baseline != null) {
			ProviderUtils.pushPageContext(baseline);
			pageContextPushed = true;
		}
	}

	@Override
	public void close() throws IOException {
		// Does nothing when init never pushed a baseline context.
		if (baseline != null && pageContextPushed) {
			ProviderUtils.popPageContext(baseline);
		}
	}

	/**
	 * Builds a new TrackerDto from the branch and names it "original name (branch: branch name)",
	 * for example "Specs (branch: Release 2)"; a null branch returns null.
	 */
	private TrackerDto setBranchName(TrackerDto branch, TrackerDto originalTracker) {
		if (branch != null) {
			branch = new TrackerDto(branch);
			branch.setName(originalTracker.getName() + " (branch: " + branch.getName() + ")");
		}
		return branch;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * @return the tracker
	 */
	public TrackerDto getTracker() {
		return tracker;
	}

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	public boolean isIgnoreViewCriteria() {
		return ignoreViewCriteria;
	}

	public void setIgnoreViewCriteria(boolean ignoreViewCriteria) {
		this.ignoreViewCriteria = ignoreViewCriteria;
	}

	public TrackerViewDto getView() {
		return view;
	}

	public boolean isAddDescriptionToExcelExport() {
		return addDescriptionToExcelExport;
	}

	public void setAddDescriptionToExcelExport(boolean addDescriptionToExcelExport) {
		this.addDescriptionToExcelExport = addDescriptionToExcelExport;
	}

	public boolean isExportDatesAsUserFormattedStrings() {
		return exportDatesAsUserFormattedStrings;
	}

	public void setExportDatesAsUserFormattedStrings(boolean exportDatesAsUserFormattedStrings) {
		this.exportDatesAsUserFormattedStrings = exportDatesAsUserFormattedStrings;
	}

	/**
	 * The injected default is returned until setMsProjectExportOptions supplies other options.
	 */
	public Options getMsProjectExportOptions() {
		if (msProjectExportOptions == null) {
			msProjectExportOptions = defaultmsProjectExportOptions;
		}
		return msProjectExportOptions;
	}

	public void setMsProjectExportOptions(Options msProjectExportOptions) {
		this.msProjectExportOptions = msProjectExportOptions;
	}

	public boolean isExportRatings() {
		return exportRatings;
	}

	public void setExportRatings(boolean exportRatings) {
		this.exportRatings = exportRatings;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	/**
	 * Overrides the base class's null with the id of the active baseline, or null when there is
	 * none.
	 */
	@Override
	protected Integer getBaselineRevision() {
		return getBaseline() == null ? null : getBaseline().getId();
	}

	public boolean isHideRoundtripExport() {
		return hideRoundtripExport;
	}

	public void setHideRoundtripExport(boolean hideRoundtripExport) {
		this.hideRoundtripExport = hideRoundtripExport;
	}

	public boolean isHideMsProjectExport() {
		return hideMsProjectExport;
	}

	public void setHideMsProjectExport(boolean hideMsProjectExport) {
		this.hideMsProjectExport = hideMsProjectExport;
	}

	public boolean isMinimal() {
		return minimal;
	}

	public void setMinimal(boolean minimal) {
		this.minimal = minimal;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public String getCbQL() {
		return cbQL;
	}

	public void setCbQL(String cbQL) {
		this.cbQL = cbQL;
	}

	public String getCbQLFields() {
		return cbQLFields;
	}

	public void setCbQLFields(String cbQLFields) {
		this.cbQLFields = cbQLFields;
	}

	public String getCbQLViewName() {
		return cbQLViewName;
	}

	public void setCbQLViewName(String cbQLViewName) {
		this.cbQLViewName = cbQLViewName;
	}

	public Boolean getSprintHistory() {
		return sprintHistory;
	}

	public void setSprintHistory(Boolean sprintHistory) {
		this.sprintHistory = sprintHistory;
	}
}
