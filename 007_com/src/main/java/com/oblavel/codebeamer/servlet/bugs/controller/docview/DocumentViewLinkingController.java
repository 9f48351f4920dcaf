/*
 * Serves the document view's AJAX dialogs for linking test cases to a requirement and for copying
 * requirements, optionally with their test cases, into another tracker. Each dialog has a GET
 * handler that loads items, baselines and candidate trackers into the model for a JSP, and a POST
 * handler that performs the action and renders a result page. Both copy paths go through
 * copyItemsToTracker, which builds a field mapping and a copy-of association before calling
 * TrackerItemManager.copy. Both linking paths go through linkTestCasesToRequirement, which hands
 * each test case with a writable subject field to TreeControllerSupport. The getFieldMapping
 * endpoint returns the default field mapping between two trackers for the client.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.controller.testmanagement.DefaultIssueTreeSelectionStrategy;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemCopyOpts;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no request state of its own; each handler reads the current user from the request and
 * passes it to every lookup, permission check and copy call.
 */
@Controller
public class DocumentViewLinkingController {

	/**
	 * Used only to record test cases whose linking threw, which are then skipped.
	 */
	private static final Logger logger = Logger.getLogger(DocumentViewLinkingController.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private DefaultIssueTreeSelectionStrategy defaultIssueSelectionStrategy;

	@Autowired
	private TreeControllerSupport treeControllerSupport;

	@Autowired
	private TrackerItemDao trackerItemDao;
	
	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private EntityReferenceManager entityReferenceManager;
	
	@Autowired
	private ArtifactDao artifactDao;

	/**
	 * Renders the default field mapping for the getFieldMapping endpoint.
	 */
	@Autowired
	private DocumentViewSupport documentViewSupport;

	/**
	 * Shows the dialog step where the user can select the verify/copy option.
	 */
	@RequestMapping(value = "/docview/ajax/linkTestCases.spr", method = RequestMethod.GET)
	public String showLinkTestCasesDialog(HttpServletRequest request, @ModelAttribute("command") DocumentViewLinkingComand command, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// When no test case is found, the model gets no dialog data and the JSP renders with the
		// command alone.
		List<TrackerItemDto> testCases = findTestCases(command, user);
		TrackerItemDto requirement = findRequirement(command, user);

		if (!testCases.isEmpty()) {
			// Test cases that already have a DEPENDS association to this requirement are collected
			// so the dialog can mark them.
			Set<TrackerItemDto> alreadyAssociated = findAlreadyAssociatedTestCases(user, testCases, requirement);

			List<TrackerItemRevisionDto> itemBaselines = getItemBaselines(request, user, requirement);
			model.addAttribute("baselines", itemBaselines);

			// Only test case trackers that reference the requirement's tracker through their
			// subject field, and where the user can create items, are offered as copy targets.
			List<TrackerDto> testCaseTrackers = getReferringTestCaseTrackers(request, user, requirement);
			List<TrackerItemDto> incompatibleItems = new ArrayList<>();
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			// A test case is incompatible when its filtered layout has no subject field, or when
			// the subject field's reference filter rejects the requirement; such items are listed
			// so the dialog can flag them.
			for (TrackerItemDto testCase : testCases) {
				TrackerLayoutDto layout = fieldHandler.getItemLayout(testCase);
				layout = fieldHandler.filterFields(layout, testCase, 2);
				TrackerLayoutLabelDto subjectField = layout.getField(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
				if (subjectField == null) {
					incompatibleItems.add(testCase);
				} else {
					Integer referenceType = subjectField.getReferenceType();
					// A subject field without a reference type, or whose type has no handler or
					// predicate, leaves the test case compatible.
					if (referenceType != null) {
						FilterHandler<? extends NamedDto> handler = entityReferenceManager.getFilterHandler(referenceType);
						FilterPredicate<?> predicate = handler != null ? handler.getPredicate(subjectField.getReferenceFilters()) : null;
						if (predicate != null && !predicate.evaluate(requirement)) {
							incompatibleItems.add(testCase);
						}
					}
				}
			}
			// True only when every test case is incompatible; for example, with 3 test cases of
			// which 3 are incompatible it is true, and with 2 of 3 it is false.
			boolean allIncompatible = incompatibleItems.containsAll(testCases);

			if (allIncompatible) {
				// No test case can be verified directly, so the command is preset to the copy
				// option.
				command.setVerifyOrCopy(DocumentViewLinkingComand.LinkingOption.copy);
			}

			model.addAttribute("allIncompatible", allIncompatible);

			// The first test case's tracker becomes the default copy target tracker, both on the
			// command and as a separate model attribute.
			command.setTestCaseTrackerId(testCases.get(0).getTracker().getId());
			model.addAttribute("command", command);
			Map<ProjectDto, Collection<TrackerDto>> testCaseTrackersByProject = groupByProject(testCaseTrackers);
			model.addAttribute("testCaseTrackers", testCaseTrackersByProject);
			model.addAttribute("requirement", requirement);
			model.addAttribute("testCases", testCases);
			model.addAttribute("testCaseTrackerId", testCases.get(0).getTracker().getId());
			model.addAttribute("alreadyAssociated", alreadyAssociated);
			model.addAttribute("incompatibleItems", incompatibleItems);
		}

		return "/bugs/tracker/docview/linkTestCases.jsp";
	}

	/**
	 * Perform the linking by verifying or copying and also verifying the testcases.
	 */
	@RequestMapping(value = "/docview/ajax/linkTestCases.spr", method = RequestMethod.POST)
	public String linkTestCases(HttpServletRequest request, @ModelAttribute("command") DocumentViewLinkingComand command, Model model)
			throws IncompatibleTargetTrackerException, AccessRightsException, TimeoutException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Integer> testCaseIds = command.getTestCaseIds();

		TrackerItemDto requirement = findRequirement(command, user);
		List<TrackerItemDto> notLinked = new ArrayList<>();

		// Verify links the selected test cases directly; any other option first copies them into
		// the chosen test case tracker and then links the copies instead.
		if (command.getVerifyOrCopy() == DocumentViewLinkingComand.LinkingOption.verify) {
			notLinked.addAll(linkTestCasesToRequirement(request, user, testCaseIds, requirement, command.getBaselineId(), true));
		} else {
			List<TrackerItemDto> testCases = defaultIssueSelectionStrategy.collectSelectedIssuesInTree(user, testCaseIds.toArray(new Integer[0]), false);
			TrackerDto tracker = trackerManager.findById(user, command.getTestCaseTrackerId());
			List<String> fieldMappingsDescriptor = command.getFieldMappings();
			Integer baselineId = command.getBaselineId();

			// No parent item, position or skipped fields are given, so copyItemsToTracker builds a
			// bare destination in the target tracker; the command's baseline is not applied to the
			// copy and is only passed on to the linking step.
			Map<TrackerItemDto, TrackerItemDto> copyResult = copyItemsToTracker(request, user, tracker, null, testCases, fieldMappingsDescriptor, true, null, null, null);
			List<Integer> newTestCaseIds = PersistenceUtils.grabIds(copyResult.values());
			if (newTestCaseIds != null) {
				notLinked.addAll(linkTestCasesToRequirement(request, user, newTestCaseIds, requirement, baselineId, true));
			}
		}

		// notLinked holds only test cases whose subject field was not writable for the user; links
		// that threw were logged and do not appear here.
		model.addAttribute("notLinked", notLinked);
		model.addAttribute("requirement", requirement);
		return "/bugs/tracker/docview/afterLinking.jsp";
	}

	/**
	 * The first page for requirement copy.
	 */
	@RequestMapping(value = "/docview/ajax/linkRequirements.spr", method = RequestMethod.GET)
	public String showLinkRequirementsDialog(HttpServletRequest request, @ModelAttribute("command") CopyFromLibraryCommand command, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// target is the parent item for the copies; findTargetTracker throws AccessRightsException
		// when the target tracker cannot be found.
		TrackerItemDto target = trackerItemManager.findById(user, command.getParentId());
		TrackerDto tracker = findTargetTracker(command, user);
		List<TrackerItemDto> copiedItems = trackerItemManager.findById(user, command.getItemIds());
		// Test cases referring to the requirements being copied are merged into one set, so a test
		// case that refers to two of them is listed once.
		Map<Integer, List<TrackerItemDto>> testCasesPerItem = TestingManager.findReferringTestCasesForRequirements(copiedItems, user, null, null);

		Set<TrackerItemDto> testCases = new HashSet<>();
		for (List<TrackerItemDto> group : testCasesPerItem.values()) {
			testCases.addAll(group);
		}

		// Trackers of those existing test cases, whose baselines are offered as a source for the
		// test case copies.
		Set<TrackerDto> testCaseTrackers = new HashSet<TrackerDto>();
		for (TrackerItemDto testCase : testCases) {
			testCaseTrackers.add(testCase.getTracker());
		}

		// Separately, the test case trackers that reference the target tracker and accept new
		// items are offered as destinations for copied test cases.
		Map<ProjectDto,Collection<TrackerDto>> testCaseTrackersByProject = groupByProject(getReferringTestCaseTrackers(request, user, tracker));

		Set<TrackerDto> sourceTrackers = new HashSet<TrackerDto>();
		for (TrackerItemDto item : copiedItems) {
			sourceTrackers.add(item.getTracker());
		}

		Map<TrackerDto,List<ArtifactRevision<TrackerDto>>> sourceTrackerBaselines = getBaselines(user, sourceTrackers);
		// Only trackers with at least one real baseline appear as keys in these maps.
		Map<TrackerDto,List<ArtifactRevision<TrackerDto>>> testCaseTrackerBaselines = getBaselines(user, testCaseTrackers);

		model.addAttribute("target", target);
		model.addAttribute("tracker", tracker);
		model.addAttribute("copiedItems", copiedItems);
		model.addAttribute("testCases", testCases);
		model.addAttribute("testCaseTrackersByProject", testCaseTrackersByProject);
		model.addAttribute("referencingTestCaseTrackers", groupByProject(testCaseTrackers));
		// Ids are joined with commas, for example trackers 12 and 15 give "12,15".
		model.addAttribute("testCaseTrackerIds", StringUtils.join(PersistenceUtils.grabIds(testCaseTrackers), ","));
		model.addAttribute("requirementTrackerIds", StringUtils.join(PersistenceUtils.grabIds(sourceTrackers), ","));
		List<String> testCaseTrackerNames = new ArrayList<String>();
		// Each name is Java-escaped and quoted, so the joined string reads as a list of string
		// literals for the page script; names Alpha and Beta give "Alpha","Beta".
		for (String trackerName : PersistenceUtils.grabNames(testCaseTrackers)) {
			testCaseTrackerNames.add("\"" + StringEscapeUtils.escapeJava(trackerName) + "\"");
		}
		model.addAttribute("testCaseTrackerNames", StringUtils.join(testCaseTrackerNames, ","));

		model.addAttribute("sourceTrackerBaselines", sourceTrackerBaselines);
		model.addAttribute("testCaseTrackerBaselines", testCaseTrackerBaselines);
		return "/bugs/tracker/docview/copyRequirements.jsp";
	}

	@RequestMapping(value = "/docview/ajax/linkRequirements.spr", method = RequestMethod.POST)
	public String linkRequirements(HttpServletRequest request, @ModelAttribute("command") CopyFromLibraryCommand command, Model model)
			throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> copiedItems = trackerItemManager.findById(user, command.getItemIds());

		// No resolvable items: only the flags are set and nothing is copied.
		if (CollectionUtils.isEmpty(copiedItems)) {
			model.addAttribute("noItemsFound", Boolean.TRUE);
		} else {
			TrackerDto targetTracker = findTargetTracker(command, user);
			TrackerItemDto parentItem = trackerItemManager.findById(user, command.getParentId());
			// Baseline and field mapping are both looked up by the first copied item's tracker id,
			// so all items are copied with the settings chosen for that tracker.
			Integer baselineId = command.getBaselineIds().get(copiedItems.get(0).getTracker().getId());
			Set<Integer> fieldsToSkip = null;
			// Unless the command asks to copy the verifies field, the subject field is left out of
			// the mapping so the copies do not take over the originals' subject.
			if (!command.isCopyVerifiesField()) {
				fieldsToSkip = Collections.singleton(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
			}
			List<String> requirementFieldMapping = command.getFieldMappings().get(copiedItems.get(0).getTracker().getId());

			Map<TrackerItemDto, TrackerItemDto> copyResult = copyItemsToTracker(request, user, targetTracker, parentItem, copiedItems, requirementFieldMapping, true,
					baselineId, command.getPosition(), fieldsToSkip);

			List<TrackerItemDto> notLinked = new ArrayList<>();
			if (command.isCopyTestCases()) {
				// Runs after the requirement copy because it needs the original-to-copy map to
				// link copied test cases to the new requirements.
				copyTestCases(request, user, command, copyResult, notLinked);
			}

			// The first copied item is shown after the copy; if the copy produced nothing, for
			// example when the target tracker does not allow new items, no items are reported.
			if (copyResult.isEmpty()) {
				model.addAttribute("noItemsFound", Boolean.TRUE);
			} else {
				TrackerItemDto requirementToReload = new ArrayList<>(copyResult.values()).get(0);
				model.addAttribute("requirement", requirementToReload);
			}
			model.addAttribute("notLinked", notLinked);
		}
		// The copy flag is set on every path, including when nothing was found or copied.
		model.addAttribute("copy", Boolean.TRUE);
		return "/bugs/tracker/docview/afterCopyRequirements.jsp";
	}

	/**
	 * For each copied requirement, finds the test cases referring to the original, copies them
	 * into the single test case tracker named by the command, and links the copies to the
	 * requirement's copy with keepOriginalSubjects false. A test case referring to two copied
	 * requirements is copied once for each of them. Test cases whose subject field was not
	 * writable are appended to notLinked.
	 */
	private void copyTestCases(HttpServletRequest request, UserDto user, CopyFromLibraryCommand command, Map<TrackerItemDto, TrackerItemDto> requirementCopyResult,
			List<TrackerItemDto> notLinked) throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {

		Map<Integer, List<TrackerItemDto>> testCasesForRequirements = TestingManager.findReferringTestCasesForRequirements(requirementCopyResult.keySet(), user, null, null);
		for (TrackerItemDto requirement : requirementCopyResult.keySet()) {
			List<TrackerItemDto> testCases = testCasesForRequirements.get(requirement.getId());
			// Requirements with no referring test cases are skipped.
			if (CollectionUtils.isEmpty(testCases)) {
				continue;
			}

			// Grouping by source tracker lets each group use its own field mapping and baseline,
			// both keyed by that tracker's id; test cases from trackers 7 and 9 lead to two copy
			// calls.
			Map<TrackerDto, Collection<TrackerItemDto>> groupedByTracker = groupByTracker(testCases);
			TrackerDto targetTestCaseTracker = trackerManager.findById(user, command.getTestCaseTrackerId());
			for (Map.Entry<TrackerDto, Collection<TrackerItemDto>> entry : groupedByTracker.entrySet()) {
				TrackerDto testCaseTracker = entry.getKey();
				List<String> fieldMapping = command.getTestCaseFieldMappings().get(testCaseTracker.getId());
				Integer testCaseBaselineId = command.getTestCaseBaselineIds().get(testCaseTracker.getId());
				Map<TrackerItemDto, TrackerItemDto> testCaseCopyResult = copyItemsToTracker(request, user, targetTestCaseTracker,
						null, entry.getValue(), fieldMapping, true, testCaseBaselineId, null, null);
				TrackerItemDto copyRequirement = requirementCopyResult.get(requirement);
				notLinked.addAll(linkTestCasesToRequirement(request, user, PersistenceUtils.grabIds(testCaseCopyResult.values()),
						copyRequirement, null, false));
			}
		}
	}

	@RequestMapping(value = "/docview/ajax/getFieldMapping.spr", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getMapping(HttpServletRequest request, @RequestParam("sourceTrackerId") Integer sourceTrackerId,
			@RequestParam("destinationTrackerId") Integer desctinationTrackerId) {
		// Returns the same default mapping that copyItemsToTracker starts from before applying a
		// command's source#target overrides, rendered as a map for the response body.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerItemFieldMapping fieldMapping = resolver.getDefaultFieldMapping(sourceTrackerId, desctinationTrackerId);
		return  documentViewSupport.renderFieldMappingAsMap(request, user, fieldMapping);
	}

	/**
	 * Collects the items for the given ids, reloads each remaining test case and checks whether
	 * its subject field is writable for the user before linking it to the requirement with the
	 * given baseline. Returns the test cases whose subject field was not writable; items whose
	 * linking threw are logged and appear in neither outcome.
	 */
	private List<TrackerItemDto> linkTestCasesToRequirement(HttpServletRequest request, UserDto user, List<Integer> testCaseIds,
			TrackerItemDto requirement, Integer baselineId, boolean keepOriginalSubjects) {
		List<TrackerItemDto> allDescendants = defaultIssueSelectionStrategy.collectSelectedIssuesInTree(user, testCaseIds.toArray(new Integer[0]), false);
		// Grouping items are removed in place, so only actual test cases are checked and linked.
		Iterators.removeIf(allDescendants.iterator(), new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto issue) {
				return issue.isGroupingItem();
			}
		});
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		List<TrackerItemDto> notUpdated = new ArrayList<>();
		for (TrackerItemDto testCase : allDescendants) {
			// Each test case is reloaded by id and cloned before its layout is checked and it is
			// linked.
			testCase = trackerItemDao.findById(testCase.getId()).clone();
			ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(testCase);
			TrackerLayoutDto writable = fieldHandler.filterFields(layout, testCase, 2);

			if (writable.getField(TrackerLayoutLabelDto.SUBJECT_LABEL_ID) != null) {
				try {
					treeControllerSupport.linkTestCaseToRequirement(request, user, testCase, requirement, baselineId, keepOriginalSubjects);
				} catch (Exception ex) { // just skip items which caused errors
					logger.warn(ex);
				}
			} else {
				notUpdated.add(testCase);
			}
		}

		return notUpdated;
	}

	/**
	 * Both lookups go through TrackerItemManager with the current user, so they use its access
	 * checks rather than the raw DAO.
	 */
	private List<TrackerItemDto> findTestCases(DocumentViewLinkingComand command, UserDto user) {
		return trackerItemManager.findById(user, command.getTestCaseIds());
	}

	private TrackerItemDto findRequirement(DocumentViewLinkingComand command, UserDto user) {
		return trackerItemManager.findById(user, command.getRequirementId());
	}

	private List<TrackerItemRevisionDto> getItemBaselines(HttpServletRequest request, UserDto user, TrackerItemDto requirement) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		int itemAccess = resolver.getUserItemAccess(user, requirement);
		boolean canViewHistory = TrackerPermission.issue_history_view.check(itemAccess);
		// Baselines are listed only when the user may view the requirement's history and the
		// baselines license feature is enabled; otherwise the list is empty.
		boolean canViewBaselines = canViewHistory && licenseCode.isEnabled("baselines");

		if (!canViewBaselines) {
			return Collections.emptyList();
		}

		List<TrackerItemRevisionDto> itemBaselines = trackerItemDao.findTrackerItemBaselines(user, requirement);
		if (itemBaselines != null && itemBaselines.size() > 0) {
			// Null entries and entries without a DTO are removed in place.
			Iterator<TrackerItemRevisionDto> it = itemBaselines.iterator();
			while (it.hasNext()) {
				TrackerItemRevisionDto baseline = it.next();
				if (baseline == null || baseline.getDto() == null) {
					it.remove();
				}
			}
		}

		// A HEAD entry carrying only a localized name goes first, and only when at least one real
		// baseline remains; two baselines B1 and B2 become HEAD, B1, B2, while a requirement
		// without baselines gets no HEAD choice.
		if (CollectionUtils.isNotEmpty(itemBaselines)) {
			// add HEAD entry to baselines
			TrackerItemRevisionDto head = new TrackerItemRevisionDto();
			SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
			head.setName(messageResolver.getMessage("document.baselines.head.label"));
			itemBaselines.add(0, head);
		}
		return itemBaselines;
	}

	/**
	 *
	 * @param user
	 * @param trackers
	 * @return map whose keys are the trackers from the param, and its values are the list of baselines belonging to a tracker
	 */
	private Map<TrackerDto,List<ArtifactRevision<TrackerDto>>> getBaselines(UserDto user, Collection<TrackerDto> trackers) {
		// Trackers whose baselines are all filtered out are left out of the map instead of being
		// mapped to an empty list.
		Map<TrackerDto,List<ArtifactRevision<TrackerDto>>> result = new HashMap<TrackerDto, List<ArtifactRevision<TrackerDto>>>();
		for (TrackerDto tracker : trackers) {
			List<ArtifactRevision<TrackerDto>> baselines = artifactDao.findArtifactBaselines(user, tracker, true);
			List<ArtifactRevision<TrackerDto>> realBaselines = new ArrayList<ArtifactRevision<TrackerDto>>();
			for (ArtifactRevision<TrackerDto> revision : baselines) {
				// remove the dummy TRACKER ENTITY_HEAD_REVISION entry
				if (revision.getTypeId().intValue() != 34) {
					realBaselines.add(revision);
				}
			}
			if (CollectionUtils.isNotEmpty(realBaselines)) {
				result.put(tracker, realBaselines);
			}
		}
		return result;
	}

	private Map<TrackerItemDto, TrackerItemDto> copyItemsToTracker(HttpServletRequest request, UserDto user, TrackerDto targetTracker, TrackerItemDto parentItem, Collection<TrackerItemDto> itemsToCopy,
			List<String> fieldMappingsDescriptor, boolean createCopyAssociation, Integer baselineId, String position, Set<Integer> fieldsToSkip) throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {
		// Without a target tracker, or without permission to create items there, nothing is copied
		// and an empty map is returned, which callers treat as no copies.
		if (targetTracker != null && trackerItemManager.canCreateNewItem(request, user, targetTracker)) {
			TrackerItemDto destination = parentItem;
			// Without a parent item, a blank item carrying only the target tracker serves as the
			// destination.
			if (destination == null) {
				destination = new TrackerItemDto();
				destination.setTracker(targetTracker);
			}

			// A non-blank position is set as the name of a new item built from the destination
			// rather than on the destination itself; null or blank positions are ignored.
			if (StringUtils.trimToNull(position) != null) {
				destination = new TrackerItemDto(destination);
				destination.setName(position);
			}

			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The default mapping is taken between the first item's tracker and the destination's
			// tracker, so itemsToCopy must not be empty.
			TrackerItemDto firstItem = new ArrayList<TrackerItemDto>(itemsToCopy).get(0);
			TrackerItemFieldMapping fieldMapping = resolver.getDefaultFieldMapping(firstItem.getTracker().getId(),
					destination.getTracker().getId());

			if (CollectionUtils.isNotEmpty(fieldMappingsDescriptor)) {
				// Each descriptor of the form source#target overrides one mapping, for example
				// "1000#2000" maps field 1000 to field 2000; entries without # are ignored, and a
				// non-numeric part makes Integer.valueOf throw NumberFormatException.
				for (String encodedFieldMapping : fieldMappingsDescriptor) {
					if (encodedFieldMapping.contains("#")) {
						String[] fieldIds = encodedFieldMapping.split("#");
						fieldMapping.resolveMapping(Integer.valueOf(fieldIds[0]), Integer.valueOf(fieldIds[1]));
					}
				}
			}

			// Skipped fields are applied after the descriptor overrides.
			if (fieldsToSkip != null) {
				for (Integer fieldId : fieldsToSkip) {
					fieldMapping.doNotCopyField(fieldId);
				}
			}

			AssociationDto<TrackerItemDto, TrackerItemDto> association = null;
			// The copy-of association, marked as propagating suspects, is handed to the copy
			// options so each copy is linked with its original.
			if (createCopyAssociation) {
				AssociationTypeDto type = associationDao.getTypeById(AssociationTypeDto.COPY_OF);
				association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
				association.setType(type);
				association.setPropagatingSuspects(true);
			}

			Baseline baseline = baselineId != null ? artifactDao.getBaseline(baselineId) : null;
			// Children copied along are left out of the result, so the map pairs only the passed
			// items with their copies.
			TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts().setLinkCopiedItems(association).setAddCopiedChildrenToResult(false);
			Map<TrackerItemDto, TrackerItemDto> copyResult = trackerItemManager.copy(request, user, itemsToCopy, destination, baseline,
					fieldMapping.getMapping(), copyOpts);
			return copyResult;
		}

		return Collections.emptyMap();
	}

	private Set<TrackerItemDto> findAlreadyAssociatedTestCases(UserDto user, List<TrackerItemDto> testCases, TrackerItemDto requirement) {
		// Loads the DEPENDS associations of the test cases; the lookup maps each association's
		// source id back to the passed test case object, so the set holds the same instances the
		// dialog lists.
		List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, testCases, EntityCache.TRACKER_ITEM_TYPE, Collections.singleton(AssociationTypeDto.DEPENDS), null, null,
				false);
		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(testCases);
		Set<TrackerItemDto> alreadyAssociated = new HashSet<>();
		for (AssociationDto<?, ?> association : associations) {
			// Associations with no target are skipped; only those pointing at this requirement
			// count.
			if (association.getTo() != null && requirement.equals(association.getTo().getDto())) {
				alreadyAssociated.add(lookup.get(association.getFrom().getId()));
			}
		}

		return alreadyAssociated;
	}

	private List<TrackerDto> getReferringTestCaseTrackers(HttpServletRequest request, UserDto user, TrackerItemDto requirement) {
		// A missing requirement or tracker yields an empty list, so the dialog offers no copy
		// targets.
		if (requirement == null || requirement.getTracker() == null) {
			return Collections.emptyList();
		} else {
			TrackerDto requirementTracker = requirement.getTracker();
			return getReferringTestCaseTrackers(request, user, requirementTracker);
		}
	}

	private List<TrackerDto> getReferringTestCaseTrackers(HttpServletRequest request, UserDto user, TrackerDto requirementTracker) {
		List<TrackerDto> testCaseTrackers = new ArrayList<TrackerDto>();
		Map<String, List<TrackerDto>> referencingTrackers = Collections.emptyMap();
		// The predicate accepts only the subject field, so only trackers that reference the
		// requirement tracker through their subject field are returned.
		referencingTrackers = trackerManager.findReferencingTrackers(user, requirementTracker.getId(), new org.apache.commons.collections.Predicate() {
			@Override
			public boolean evaluate(Object object) {
				TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
				return field.getId().equals(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
			}
		});
		for (List<TrackerDto> values : referencingTrackers.values()) {
			for (TrackerDto tracker : values) {
				// Of those, only test case trackers where the user can create items are kept,
				// since they serve as copy destinations.
				if (tracker.getType() == TrackerTypeDto.TESTCASE && trackerItemManager.canCreateNewItem(request, user, tracker)) {
					testCaseTrackers.add(tracker);
				}
			}
		}
		return testCaseTrackers;
	}

	private Map<ProjectDto, Collection<TrackerDto>> groupByProject(Collection<TrackerDto> testCaseTrackers) {
		// Multimaps.index keeps input order within each project and rejects null keys, so a
		// tracker without a project makes it throw.
		Map<ProjectDto, Collection<TrackerDto>> testCaseTrackersByProject = Multimaps.index(testCaseTrackers, new Function<TrackerDto, ProjectDto>() {
			@Override
			public ProjectDto apply(TrackerDto input) {
				return input.getProject();
			}
		}).asMap();
		return testCaseTrackersByProject;
	}

	private Map<TrackerDto, Collection<TrackerItemDto>> groupByTracker(Collection<TrackerItemDto> testCases) {
		// Used by copyTestCases so each source tracker's test cases are copied with that tracker's
		// own mapping and baseline.
		Map<TrackerDto, Collection<TrackerItemDto>> itemsByTracker = Multimaps.index(testCases,
				new Function<TrackerItemDto, TrackerDto>() {
					@Override
					public TrackerDto apply(TrackerItemDto input) {
						return input.getTracker();
					}
				}).asMap();
		return itemsByTracker;
	}

	private TrackerDto findTargetTracker(CopyFromLibraryCommand command, UserDto user) throws AccessRightsException {
		TrackerDto targetTracker = trackerManager.findById(user, command.getTrackerId());
		// A tracker the lookup cannot return is reported as AccessRightsException, which both
		// requirement copy handlers let propagate.
		if (targetTracker == null) {
			throw new AccessRightsException("The user has no permission for the tracker with id: " + command.getTrackerId());
		}
		return targetTracker;
	}

}
