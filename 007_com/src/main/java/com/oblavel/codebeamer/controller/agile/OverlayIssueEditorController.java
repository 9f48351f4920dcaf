/*
 * Spring MVC handlers for a popup item editor that covers four cases: editing a card, creating an
 * issue for a release, creating a version under a parent, and duplicating an item. Form binding,
 * rendering and saving go through the inherited populateRequest and postRequest. One of two
 * ForwardUrls sets picks the submit URL, the editCard.jsp view and the close page. After each
 * POST, a returned view containing closeInlinePopup is replaced with close.jsp; otherwise
 * hasErrors is set, and the planner cache is cleared either way. The edit POST loads the item
 * before and after saving, so cardboardSupport can tell whether a grouping field changed for the
 * given swimlanes.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class OverlayIssueEditorController extends BaseAddUpdateTaskController<OverlayIssueEditorCommand> {

	private static final Logger LOGGER = Logger.getLogger(OverlayIssueEditorController.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private CardboardSupport cardboardSupport;

	@Autowired
	private PlannerSupport plannerSupport;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Double-brace initialisation: an anonymous ForwardUrls subclass sets these fields in its
	 * instance initializer. The edit and duplicate forms both use it.
	 */
	private static final ForwardUrls EDIT_CARD = new ForwardUrls() {{
		submitNewUrl = "/cardboard/editCard.spr";
		editJSPPage = "/agile/includes/editCard.jsp";
		cancelUrl = "/agile/includes/close.jsp";
	}};

	@RequestMapping(value = {"/cardboard/editCard.spr", "/ajax/editIssue.spr"}, method = RequestMethod.GET)
	public String showUpdateForm(HttpServletRequest request,
	                             @RequestParam(value = "task_id", required = false) Integer taskId,
	                             @RequestParam(value = "statusId", required = false) Integer statusId,
	                             @ModelAttribute("addUpdateTaskForm") OverlayIssueEditorCommand form,
	                             Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// A locked item is still shown, with its locker in the request. Only an item that is not
		// locked gets locked here, through lockItem.
		boolean isLocked = isLocked(user, form);
		model.addAttribute("isLocked", isLocked);
		if (isLocked) {
			request.setAttribute("locker", trackerItemManager.getLocker(user, getTaskId(form)));
		}

		if (!isLocked) {
			lockItem(form, request);
		}

		// A missing or non-numeric task_id becomes -1. When no item is found the handler returns
		// null, so Spring falls back to its default view name.
		Integer itemId = NumberUtils.toInt(form.getTask_id(), -1);
		TrackerItemDto card = trackerItemManager.findById(user, itemId);
		if (card == null) {
			return null;
		}

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		boolean editable = fieldHandler.isEditable(card);
		// Read-only items open in their normal view as a popup. Test runs and test cases go to
		// their own update page in minimal popup mode instead of this editor.
		if (!editable) {
			return "redirect:" + card.getUrlLink() + "?isPopup=true";
		}

		if (card.isA(TrackerTypeDto.TESTRUN) || card.isA(TrackerTypeDto.TESTCASE)) {
			return "redirect:" + card.getUpdateUrlLink() + "?isPopup=true&minimal=true";
		}

		// populateRequest fills the form from the stored item. The statusId override below
		// therefore has to come after this call, or it would be overwritten.
		final String view = populateRequest(form, request, EDIT_CARD);

		// Uses the Integer request parameter, while the form holds the same id as a String.
		request.setAttribute("cardId", taskId);

		if (statusId != null) {
			TrackerChoiceOptionDto choice = fieldHandler.getFieldChoiceOption(card.getTracker()
				, TrackerItemFieldHandler.STATUS_LABEL_ID, statusId);
			form.getTrackerItem().setStatus(choice);

		}
		return view;
	}

	@RequestMapping(value = {"/cardboard/editCard.spr", "/ajax/editIssue.spr"}, method = RequestMethod.POST)
	public String update(HttpServletRequest request, HttpServletResponse response,
	                     @ModelAttribute("addUpdateTaskForm") @Valid OverlayIssueEditorCommand form,
	                     BindingResult bindingResult,
	                     Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Find the item before it was modified.
		TrackerItemDto original = trackerItemManager.findById(user, Integer.valueOf(form.getTask_id()));

		// postRequest performs the save, so original must be read before this call. Only the view
		// name from the returned pair is used.
		String view = postRequest(form, bindingResult, request, response, model, EDIT_CARD, false).getLeft();
		// The inherited flow signals success with a view containing closeInlinePopup, which is
		// swapped for close.jsp. Any other view is treated as the form redisplayed with errors.
		if (view.contains("closeInlinePopup")) {
			view = "/agile/includes/close.jsp";
		} else {
			request.setAttribute("hasErrors", Boolean.TRUE);
		}

		request.setAttribute("duplicate", form.isDuplicate());
		request.setAttribute("cardId", form.getTask_id());
		// Gives edit-version, edit-team or edit-item, depending on the tracker type of the bound
		// item.
		request.setAttribute("editorType", "edit-" + getEditorTypeName(form.getTrackerItem()));

		boolean groupingFieldChanged = false;
		// groupingFieldChanged stays false without an id. Otherwise the freshly reloaded item is
		// compared with original, and the form's swimlanes tell cardboardSupport which grouping to
		// check.
		if (form.getTask_id() != null) {
			// Find the updated version of the item.
			TrackerItemDto updated = trackerItemManager.findById(user, Integer.valueOf(form.getTask_id()));
			groupingFieldChanged = cardboardSupport.didGroupingFieldChange(user, form.getSwimlanes(), original, updated);
		}

		model.addAttribute("groupingFieldChanged", groupingFieldChanged);

		// Runs on every POST, whether or not the save succeeded.
		plannerSupport.clearCache();
		return view;
	}

	@RequestMapping(value = {"/cardboard/createIssue.spr"}, method = RequestMethod.GET)
	public String showCreateForm(HttpServletRequest request,
	                             @ModelAttribute("addUpdateTaskForm") OverlayIssueEditorCommand form,
	                             @RequestParam(value = "release", required = false) Integer releaseId,
	                             Model model) {

        UserDto user = ControllerUtils.getCurrentUser(request);
        ReferenceHandlerSupport referenceHandlerSupport = form.getReferenceHandlerSupport();
        // Reference values bound from the request are written into the item only when at least one
        // is non-blank. A CodebeamerException is logged and the form is still shown.
        if (referenceHandlerSupport.getFieldReferenceData() != null) {
            long nonEmptyValuesCount = referenceHandlerSupport.getFieldReferenceData().values()
                                                              .stream()
                                                              .filter(value -> StringUtils.isNoneBlank(value))
                                                              .count();
            if (nonEmptyValuesCount > 0) {
                try {
                    form.getReferenceHandlerSupport()
                        .saveReferencesToTrackerItem(request,
                                                     form.getTrackerItem().getTracker().getId(),
                                                     form.getTrackerItem(),
                                                     form.getLayoutList());
                } catch (CodebeamerException e) {
                    // Do not unnecessary interrupt the execution.
                    LOGGER.error(e);
                }
            }
        }

        // The looked-up release replaces any versions already bound to the item, as a one-element
        // list.
        TrackerItemDto release = trackerItemManager.findById(user, releaseId);
        form.getTrackerItem().setVersions(Collections.singletonList(release));
		// Loads reference data back from the item after the version is set, so the form's
		// reference fields match the item passed to populateRequest.
		form.getReferenceHandlerSupport().loadReferencesFromTrackerItem(form.getTrackerItem().getTracker().getId(), form.getTrackerItem(), form.getLayoutList(), null);

		String view = populateRequest(form, request, CREATE_ISSUE);
		request.setAttribute("release", releaseId);

		return view;
	}

	/**
	 * Uses the same JSP and cancel page as EDIT_CARD but submits to the create endpoint; new
	 * issues and new versions both use it.
	 */
	private static final ForwardUrls CREATE_ISSUE = new ForwardUrls() {{
		submitNewUrl = "/cardboard/createIssue.spr";
		editJSPPage = "/agile/includes/editCard.jsp";
		cancelUrl = "/agile/includes/close.jsp";
	}};

	@RequestMapping(value = "/cardboard/createIssue.spr", method = RequestMethod.POST)
	public String create(HttpServletRequest request, HttpServletResponse response, @ModelAttribute("addUpdateTaskForm") @Valid OverlayIssueEditorCommand form, BindingResult bindingResult, Model model) {
		// Unlike update, no before/after comparison is made. groupingFieldChanged goes into the
		// request attributes, not the model.
		String view = postRequest(form, bindingResult, request, response, model, CREATE_ISSUE, false).getLeft();
		request.setAttribute("cardId", form.getTrackerItem().getId());
		request.setAttribute("editorType", "new-" + getEditorTypeName(form.getTrackerItem()));
		request.setAttribute("groupingFieldChanged", Boolean.TRUE); // a new item always needs a cardboard reload

		if (view.contains("closeInlinePopup")) {
			view = "/agile/includes/close.jsp";
		} else {
			request.setAttribute("hasErrors", Boolean.TRUE);
		}

		plannerSupport.clearCache();
		return view;
	}

	@RequestMapping(value = "/planner/createVersion.spr", method = RequestMethod.GET)
	public String showCreateVersionForm(HttpServletRequest request,
	                                    @ModelAttribute("addUpdateTaskForm") OverlayIssueEditorCommand form,
	                                    @RequestParam("tracker_id") Integer trackerId,
	                                    @RequestParam(value = "parent_version_id", required = false) String parentVersionId,
	                                    Model model) {
		// Tracker and parent are set from the URL before references are loaded, so the new version
		// form targets that tracker and parent.
		form.setTracker_id(trackerId);
		form.setParent_id(parentVersionId);

		form.getReferenceHandlerSupport().loadReferencesFromTrackerItem(form.getTrackerItem().getTracker().getId(), form.getTrackerItem(), form.getLayoutList(), null);

		return populateRequest(form, request, CREATE_ISSUE);
	}

	@RequestMapping(value = "/planner/duplicateItem.spr", method = RequestMethod.GET)
	public String showDuplicateItemForm(HttpServletRequest request,
	                                    @ModelAttribute("addUpdateTaskForm") OverlayIssueEditorCommand form,
	                                    @RequestParam("task_id") Integer itemId,
	                                    Model model) {
		// The flag is set before the lookup, so it is present even when no item is found and null
		// is returned.
		request.setAttribute("duplicate", Boolean.TRUE);

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		if (item == null) {
			return null;
		}

		// Rendered with EDIT_CARD, so the duplicate form posts to editCard.spr and is handled by
		// update.
		prepareRequestForDuplication(request, item, form);
		return populateRequest(form, request, EDIT_CARD);
	}

	/**
	 * The description is rewritten from the stored item and set only after prepareDuplicate has
	 * replaced the form's item with a copy. Setting it earlier would write it to the item that
	 * gets discarded.
	 */
	private void prepareRequestForDuplication(HttpServletRequest request, TrackerItemDto item, OverlayIssueEditorCommand form) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		boolean hasVisibleSubjectField = hasVisibleSubjectField(user, item);
		setLabelsToHighlight(request, hasVisibleSubjectField);

		setHintMessage(request, hasVisibleSubjectField);

		AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, item);
		String newDescription = rewriter.rewrite(item.getDescription());

		prepareDuplicate(user, item, form);

		form.getTrackerItem().setDescription(newDescription);
	}

	private boolean hasVisibleSubjectField(UserDto user, TrackerItemDto item) {
		TrackerLayoutDto layout = getVisibleEditorFields(user, item);
		// 17 is the summary field
		TrackerLayoutLabelDto subjectField = layout.getField(TrackerLayoutLabelDto.SUBJECT_LABEL_ID);
		// True only when the visible subject field's label starts with "subject", ignoring case. A
		// field with any other label gives the generic hint and no highlight.
		return subjectField != null && subjectField.getLabel().toLowerCase().startsWith("subject");
	}

	private void setLabelsToHighlight(HttpServletRequest request, boolean hasVisibleSubjectField) {
		if (hasVisibleSubjectField) {
			request.setAttribute("labelIdsToHighlight", Collections.singleton(17));
		}
	}

	private void setHintMessage(HttpServletRequest request, boolean hasVisibleSubjectField) {
		String messageCode = hasVisibleSubjectField ? "planner.duplicateHintWithSubject" : "planner.duplicateHint";
		GlobalMessages.getInstance(request).info(messageCode);
	}

	/**
	 * Copies the form's bound item, not the stored one, and clears its id so saving creates a new
	 * item. When the tracker uses a workflow, the copy's status is also cleared instead of
	 * carrying the source's status.
	 */
	private void prepareDuplicate(UserDto user, TrackerItemDto item, OverlayIssueEditorCommand form) {
		boolean usingWorkflow = isTrackerUsingWorkflow(user, item);

		TrackerItemDto newItem = new TrackerItemDto(form.getTrackerItem()); //defensive copy
		newItem.setId(null);

		if (usingWorkflow) {
			newItem.setStatus(null);
		}

		form.setTrackerItem(newItem);
	}

	/**
	 * The layout's tracker supplies only the id. The workflow flag is read from the tracker that
	 * trackerManager.findById returns.
	 */
	private boolean isTrackerUsingWorkflow(UserDto user, TrackerItemDto item) {
		TrackerLayoutDto layout = getVisibleEditorFields(user, item);
		TrackerDto tracker = layout.getTracker();
		tracker = trackerManager.findById(user, tracker.getId());
		return tracker.isUsingWorkflow();
	}

	/**
	 * Takes the tracker's full layout and keeps the fields that filterFields returns for this item
	 * with argument 1. Both duplication helpers call this method.
	 */
	private TrackerLayoutDto getVisibleEditorFields(UserDto user, TrackerItemDto item) {
		// Get layout views according to duplication process
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getTrackerLayout(item.getTracker().getId());
		layout = resolver.filterFields(layout, item, 1);
		return layout;
	}

	/**
	 * RELEASE maps to version, TEAM to team, and any other tracker type to item; callers prefix
	 * the result with edit- or new-.
	 */
	private String getEditorTypeName(TrackerItemDto item) {
		TrackerTypeDto trackerType = item.getTracker().getType();
		if (trackerType.equals(TrackerTypeDto.RELEASE)) {
			return "version";
		} else if (trackerType.equals(TrackerTypeDto.TEAM)) {
			return "team";
		} else {
			return "item";
		}
	}
}
