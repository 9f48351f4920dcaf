/*
 * Fills the request attributes a document view page reads for one tracker: permission flags,
 * default related trackers (test plan, risk, release), filter lists, a Word export URL, subtree
 * parameters, escaped default field values, test run trackers as JSON, an extended-view flag and
 * an admin flag. populateRequest is the only public entry. When the request carries a "branch"
 * attribute, it replaces the given tracker with the branch tracker, and the checks after that use
 * the replacement. A non-null baseline turns off item creation and mass edit, and leaves out the
 * date and rating filters. Two private helpers add the test-plan attributes and read default field
 * values from the tracker layout.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.docview.AverageRatingFilter;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.TrackerListContextActionMenuBuilder;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentViewModelPopulator {

	private static final Logger logger = Logger.getLogger(DocumentViewModelPopulator.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private CardboardSupport trackerItemSupport;

	@Autowired
	private RiskMatrixDiagramManager riskMatrixDiagramManager;

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	protected LicenseCode licenseCode;

	public void populateRequest(HttpServletRequest request, final UserDto user, TrackerDto tracker, final Baseline baseline, TrackerViewDto view) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		// Computed from the tracker argument before any branch replacement below, so it reflects
		// the original tracker rather than the branch.
		boolean requiredFieldWithoutDefault = trackerItemSupport.hasRequiredFieldsWithNoDefault(user, tracker.getId(), fieldHandler, null);

		BranchDto branchDto = (BranchDto) request.getAttribute("branch");

		// With a branch attribute, the tracker becomes the one found by the branch's id, and the
		// id of the tracker it branches from is published as originalTrackerId.
		if (branchDto != null) {
			tracker = trackerManager.findById(user, branchDto.getId());
			Integer originalTrackerId = branchDto.getTrackerIdOfBranch();
			request.setAttribute("originalTrackerId", originalTrackerId);
		}
		else {
			branchDto = BranchDto.narrow(tracker);
		}

		// This is the same reference as tracker after the branch step; access, layout and the
		// status list all come from it.
		TrackerDto trackerUsedForPermissionCheck = tracker;
		int access = fieldHandler.getEntityCache().getAccess(trackerUsedForPermissionCheck);

		boolean anonymous = Config.isAnonymousUser(user);
		// All four conditions must hold: a non-anonymous user, creation allowed by the manager, no
		// hideNewItem attribute equal to TRUE, and no baseline. Folder creation additionally
		// requires folder support.
		boolean canCreateIssue = !anonymous &&
			trackerItemManager.canCreateNewItem(request, user, trackerUsedForPermissionCheck) &&
			!Boolean.TRUE.equals(request.getAttribute("hideNewItem")) &&
			baseline == null;
		boolean canCreateFolder = canCreateIssue && trackerManager.isFolderSupported(user, trackerUsedForPermissionCheck);
		// Unlike mass edit, the delete flag is not tied to the baseline and depends only on the
		// access bits.
		boolean canDeleteIssue = TrackerPermission.issue_delete.check(access);
		boolean canMassEdit = baseline == null && TrackerPermission.issue_mass_edit.check(access);
		request.setAttribute("canCreateIssue", canCreateIssue);
		request.setAttribute("canDeleteIssue", canDeleteIssue);
		request.setAttribute("canCreateFolder", canCreateFolder);
		request.setAttribute("anonymous", anonymous);

		request.setAttribute("requiredFieldWithoutDefault", requiredFieldWithoutDefault);
		request.setAttribute("canMassEdit", canMassEdit);

		boolean canViewAssociations = TrackerPermission.issue_association_view.check(access);
		boolean canCreateAssociations = TrackerPermission.issue_association_edit.check(access);
		request.setAttribute("canViewAssociations", canViewAssociations);
		request.setAttribute("canCreateAssociations", canCreateAssociations);

		boolean canViewCommentsAttachments = TrackerPermission.issue_attachment_view.check(access);
		boolean canAddCommentsAttachments = TrackerPermission.issue_comment_add.check(access);
		request.setAttribute("canViewCommentsAttachments", canViewCommentsAttachments);
		request.setAttribute("canAddCommentsAttachments", canAddCommentsAttachments);

		// The test plan and risk attributes are only considered for requirement-like trackers.
		if (tracker.isRequirementLike()) {
			TrackerDto defaultTestPlan = trackerManager.findDefaultTestPlanTracker(user, tracker);

			if (defaultTestPlan != null) {
				setTestLibraryRelatedAttributes(request, user, fieldHandler, defaultTestPlan);
			}

			if (riskMatrixDiagramManager.hasTrackerRiskRelation(user, tracker)) {
				TrackerDto riskTracker = trackerManager.findDefaultTrackerOfType(user, tracker.getProject().getId(), TrackerTypeDto.RISK);
				// riskTrackerId is set only when a default risk tracker exists in the project and
				// the user may create items in it.
				if (riskTracker != null && trackerItemManager.canCreateNewItem(request, user, riskTracker)) {
					request.setAttribute("riskTrackerId", riskTracker.getId());
				}
			}
		}

		// The layout may be null, as the default value helpers below also accept.
		TrackerLayoutDto layout = fieldHandler.getTrackerLayout(trackerUsedForPermissionCheck.getId(), 2);
		// A release tracker is searched only when the layout exists and contains the version
		// field; otherwise defaultReleasePlan stays null.
		boolean hasReleaseField = (layout != null && layout.getField(TrackerItemFieldHandler.VERSION_LABEL_ID) != null);
		TrackerDto defaultReleasePlan = hasReleaseField
				? trackerManager.findDefaultRelatedTrackerForATracker(user, tracker, tracker.getType(), TrackerTypeDto.RELEASE)
				: null;
		request.setAttribute("defaultReleaseTracker", defaultReleasePlan);
		// defaultReleasePlan may be null here and is still passed to canCreateNewItem.
		request.setAttribute("canCreateRelease", trackerItemManager.canCreateNewItem(request, user, defaultReleasePlan));

		if (baseline == null) {
			// The date and rating filters are only offered when no baseline is shown.
			request.setAttribute("dateFilters", Lists.newArrayList(CardboardDateFilter.today, CardboardDateFilter.yesterday, CardboardDateFilter.last48Hours, CardboardDateFilter.last7Days, CardboardDateFilter.last30Days));

			request.setAttribute("ratingFilters", AverageRatingFilter.AverageRatingInterval.values());
		}

		List<TrackerStatusOptionDto> options = trackerManager.getStatusChoiceList(trackerUsedForPermissionCheck.getId());
		List<TrackerStatusOptionDto> statusFilters = new ArrayList<TrackerStatusOptionDto>();
		for (TrackerStatusOptionDto option : options) {
			// Each style is set on a clone of the option rather than on the option returned by
			// getStatusChoiceList.
			TrackerStatusOptionDto statusFilter = (TrackerStatusOptionDto) option.clone();
			statusFilter.setStyle(issueStatusStyles.getStyle(statusFilter, true).backgroundColor);
			statusFilters.add(statusFilter);
		}
		request.setAttribute("statusFilters", statusFilters);

		// Word export
		if (licenseCode.isEnabled("trackerWordImport")) {
			// The export action gets an empty item list and the view id, or null when no view is
			// given.
			ActionItem exportToWord = TrackerListContextActionMenuBuilder.createExportToWordAction(request, tracker, baseline, Collections.emptyList(), (view == null) ? null : view.getId());
			if (exportToWord != null) {
				// Only the action's data-url attribute is published; a null action leaves
				// exportToWordUrl unset.
				request.setAttribute("exportToWordUrl", exportToWord.getAttributes().get("data-url"));
			}
		}

		// A missing or non-integer subtreeRoot parameter leaves both subtree attributes unset.
		Integer subtreeRootId = Common.tryToCreateInteger(request.getParameter("subtreeRoot"));
		if (subtreeRootId != null) {
			request.setAttribute("buildSubtree", Boolean.TRUE);
			request.setAttribute("subtreeRootId", subtreeRootId);
		}

		// Default field values
		String defaultDescription = getDefaultFieldValue(TrackerItemFieldHandler.DESCRIPTION_LABEL_ID, layout);
		String defaultSummary = getDefaultFieldValue(TrackerItemFieldHandler.NAME_LABEL_ID, layout);
		// Escape the values for use in string literals
		request.setAttribute("defaultDescription", StringEscapeUtils.escapeJava(defaultDescription));
		request.setAttribute("defaultName", StringEscapeUtils.escapeJava(defaultSummary));

		if (layout != null) {
			TrackerLayoutLabelDto summaryField = layout.getField(TrackerItemFieldHandler.NAME_LABEL_ID);
			// Set only when a layout exists, and true only when the summary field is present and
			// its required flag is Boolean true.
			request.setAttribute("summaryRequiredForNewItem", (summaryField != null && (summaryField.getRequired() != null) && summaryField.getRequired()));
		}

		if (tracker.isA(TrackerTypeDto.TESTCASE)) {
			// Set the available Test Run trackers as JSON:
			Set<TrackerDto> testRunTrackers = testRunManager.findTestRunTrackersForTracker(user, tracker);
			if (testRunTrackers.size() > 0) {
				final Map<Integer, String> availableTestRunTrackers = new HashMap<>();
				for (TrackerDto testRunTracker : testRunTrackers) {
					// projectName » trackerName
					availableTestRunTrackers.put(testRunTracker.getId(), testRunTracker.getProject().getName() + " » " + testRunTracker.getName());
				}

				try {
					ObjectMapper objectMapper = new ObjectMapper();
					request.setAttribute("availableTestRunTrackersJSON", objectMapper.writeValueAsString(availableTestRunTrackers));
				} catch (JsonProcessingException e) {
					// On a serialization failure, availableTestRunTrackersJSON is simply not set.
					logger.warn("Cannot parse available Test Run trackers.", e);
				}
			}
		}
		// True only when the tracker type supports the document edit view and the extended
		// parameter parses to true.
		boolean extendedDocumentView = tracker.getType().isDocEditView() &&
				Boolean.TRUE == Common.tryToCreateBoolean(request.getParameter("extended"));
		request.setAttribute("extended", extendedDocumentView);

		// The admin flag relies on isUserAdministrator throwing AccessRightsException; its return
		// value is ignored, and any other exception propagates.
		boolean canAdmin = true;
		try {
			trackerManager.isUserAdministrator(user, tracker);
		}
		catch (AccessRightsException ex) {
			canAdmin = false;
		}
		request.setAttribute("canAdmin", canAdmin);
	}

	/**
	 * canEditTestCases and canCreateTestCase come from the same creation check on the test plan
	 * tracker. canEditSubject is only set when the test plan layout exists, and is true when that
	 * layout contains the subject field.
	 */
	private void setTestLibraryRelatedAttributes(HttpServletRequest request, final UserDto user, TrackerItemFieldHandler fieldHandler, TrackerDto testPlanTracker) {
		request.setAttribute("canEditTestCases", trackerItemManager.canCreateNewItem(request, user, testPlanTracker));

		request.setAttribute("defaultTestPlanTracker", testPlanTracker);
		request.setAttribute("canCreateTestCase", trackerItemManager.canCreateNewItem(request, user, testPlanTracker));

		request.setAttribute("testPlanHasRequiredField", trackerItemSupport.hasRequiredFieldsWithNoDefault(user,
				testPlanTracker.getId(), fieldHandler, null));

		TrackerLayoutDto layout = fieldHandler.getTrackerLayout(testPlanTracker.getId(), 2);
		if (layout != null) {
			TrackerLayoutLabelDto subjectField = layout.getField(TrackerLayoutLabelDto.SUBJECT_LABEL_ID);
			request.setAttribute("canEditSubject", subjectField == null ? Boolean.FALSE : Boolean.TRUE);
		}
	}

	/**
	 * Returns null when the layout is null, when it lacks the field, or when the field has no
	 * default value.
	 */
	private String getDefaultFieldValue(Integer fieldId, TrackerLayoutDto layout) {
		if (layout != null) {
			TrackerLayoutLabelDto field = layout.getField(fieldId);

			if (field != null) {
				return field.getDefaultValue();
			}
		}

		return null;
	}

}
