/*
 * Serves pages that compare two tracker items, or two revisions of one item, and accepts the merge
 * a user submits from such a page. Each handler takes the current user from the request and loads
 * each side at its head or at a given revision through TrackerItemManager or TrackerItemDao. For
 * an association it may swap or re-pick the sides according to the association's direction. It
 * then calls populate, which stores copy, original and the field diff in the model and renders an
 * inline HTML diff of the description field. Flags such as editable and justView tell the JSP what
 * to offer, and the POST handler passes the user's choices to IssueDiffMergeSupport.sync.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.ui.view.shared.TrackerItemActionMenuHelper;
import com.oblavel.codebeamer.utils.dateprovider.DateProvider;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for issue diff merge page.
 */
@Controller
public class IssueDiffMergeController {
	
	/**
	 * Default view for most handlers; the private getDiff also returns it early, with only a
	 * warning, when the copy cannot be loaded.
	 */
	private static final String DIFF_VIEW_NAME = "/diff/diff.jsp";

	/**
	 * Returned by the private getDiffSuspected only when its bi-directional flag is set, which
	 * only getCombinedDiff passes on, taken from the association.
	 */
	private static final String BI_DIRECT_SUSPECTED_VIEW_NAME = "/diff/biDirectSuspectedDiff.jsp";

	/**
	 * Used by getCombinedDiff when the full merge page can be shown.
	 */
	private static final String DIFF_COMBINED_VIEW_NAME = "/diff/diffCombined.jsp";
	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private IssueDiffMergeSupport issueDiffMergeSupport;

	@Autowired
	private DateProvider currentDateProvider;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private TrackerItemActionMenuHelper trackerItemActionMenuHelper;

	@Autowired
	private ArtifactDao artifactDao;

	/**
	 * Compares copy and original at their head versions (revision is null) in the standard view;
	 * the private getDiff throws IllegalArgumentException unless both items load.
	 */
	@RequestMapping("/issuediff/diff.spr")
	public String getDiff(HttpServletRequest request, @RequestParam("copy_id") Integer copyId,
			@RequestParam(value = "original_id", required = false) Integer originalId,
			@RequestParam(value = "association_id", required = false) Integer associationId,
			@RequestParam(value = "disableEditing", defaultValue = "false") boolean disableEditing, Model model) throws IllegalArgumentException {
		return getDiff(request, copyId, originalId, associationId, null, disableEditing, model, DIFF_VIEW_NAME);
	}

	/**
	 * When association_id is given, the association's from side becomes the left item and its to
	 * side the right item, replacing whatever copy_id and original_id carried. With a revision,
	 * the association itself is read as it was at that revision.
	 */
	@RequestMapping("/issuediff/diffCombined.spr")
	public String getCombinedDiff(HttpServletRequest request, @RequestParam("copy_id") Integer leftId,
			@RequestParam(value = "original_id", required = false) Integer rightId,
			@RequestParam(value = "association_id", required = false) Integer associationId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "disableEditing", defaultValue = "false") boolean disableEditing, Model model) throws IllegalArgumentException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean isReference = false;
		boolean referencesVersion = false;
		boolean isBiDirectional = false;
		// Without an association, isReference stays false, so showMergePage below is false and the
		// request always ends in the suspected-change view.
		if (associationId != null) {
			AssociationDto<?, ?> association = revision == null ? associationManager.findById(user, associationId) : associationDao.findRevision(user, associationId, revision);
			isBiDirectional = association.isBiDirectReference();
			isReference = true;
			if (rightId == null) {
				rightId = association.getFrom().getId();
			}
			leftId = association.getFrom().getId();
			rightId = association.getTo().getId();
			VersionReferenceDto<?> versionReference = association.getTo();
			// Handles an association whose to side is the same item as the from side: if the
			// referenced version differs from the item's head version, it points at an older
			// version. Example: item 42 at head version 7 referring to itself at version 5 sets
			// referencesVersion to true.
			if (leftId.equals(versionReference.getId())) {
				// Uses the cache-then-deleted-items lookup so that a deleted item's head version
				// can still be compared; if nothing is found, referencesVersion stays false.
				TrackerItemDto copyOnHead = this.getItemHeadVersion(user, leftId);
				if (copyOnHead != null) {
					if (!copyOnHead.getVersion().equals(versionReference.getVersion())) {
						referencesVersion = true;
					}
				}
			}
		}
		TrackerItemDto copy = this.trackerItemManager.findById(user, leftId);
		// A copy the user cannot load is tolerated only in the version-reference case, where the
		// merge page is skipped anyway.
		if (copy == null && !referencesVersion) {
			String message = "User " + user + " has no permission for the item with id " + leftId;
			throw new AccessRightsException(message);
		}
		// Lacking edit rights only adds a warning; the diff is still shown read-only.
		boolean editableAtAll = isMergeable(user, copy);
		if (!editableAtAll) {
			GlobalMessages.getInstance(request).warn("diffTool.no.permission.warning");
		}

		TrackerItemDto original = this.trackerItemManager.findById(user, rightId);

		// The order of the && terms matters: when referencesVersion is true, evaluation stops
		// before copy.getTracker() is reached, so a null copy there is never dereferenced. Merging
		// needs an association, no version reference, and trackers of the same type on both sides.
		boolean showMergePage = !referencesVersion && isReference && (original.getTracker().getType().equals(copy.getTracker().getType()));
		model.addAttribute("showMergePage", showMergePage);
		model.addAttribute("revision", revision);
		if (!showMergePage) {
			// Falls back to showing how the right item changed against its previous visible
			// version, never editable, with the left id passed on as the association task id.
			return this.getDiffSuspected(request, rightId, associationId, isReference, leftId, revision, model, false, false, isBiDirectional);
		}

		// Editing is switched off whenever a historic revision is viewed, regardless of the
		// disableEditing parameter.
		return this.getDiff(request, leftId, rightId, associationId, revision, revision != null || disableEditing, model, DIFF_COMBINED_VIEW_NAME);
	}

	/**
	 * Drops history entries newer than the head's version and clones each kept entry before
	 * handing the list to findRevisions for the permission check. It returns the second entry of
	 * the checked list, or null when fewer than two remain; for example, with visible versions 7,
	 * 6, 5 in that order it returns 6.
	 */
	public TrackerItemRevisionDto getAvailablePreviousVersion(UserDto user, TrackerItemDto head) {
		List<TrackerItemRevisionDto> itemHistory = this.trackerItemManager.getRevisionHistory(user, head, false, false, false);
		List<TrackerItemRevisionDto> historyWithPermissionCheck = new ArrayList<>();
		for (TrackerItemRevisionDto historyItem : itemHistory) {
			if (historyItem.getVersion() <= head.getVersion()) {
				historyWithPermissionCheck.add((TrackerItemRevisionDto) historyItem.clone());
			}
		}
		historyWithPermissionCheck = this.trackerItemDao.findRevisions(user, historyWithPermissionCheck);
		Optional<TrackerItemRevisionDto> secondElement = historyWithPermissionCheck.stream().skip(1).findFirst();
		return secondElement.orElse(null);
	}

	/**
	 * False for a missing copy or one without a tracker; otherwise true if the field handler
	 * allows editing the item, or if the tracker allows editing through a merge for this user.
	 */
	private boolean isMergeable(UserDto user, TrackerItemDto copy) {
		if (copy == null) {
			return false;
		}
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		return copy.getTracker() != null && (fieldHandler.isEditable(copy) || this.trackerItemManager.allowMerge(copy.getTracker(), user, EnumSet.of(TrackerItemManager.ActionOptions.ALLOW_EDIT_VIA_MERGE)));
	}

	/**
	 * Diffs the earlier revision against the head revision and collects the right-hand layout
	 * label of every field that differs, that is, the fields changed in the latest step.
	 */
	private List<TrackerLayoutLabelDto> getFieldsTriggeringSuspected(HttpServletRequest request, UserDto user, TrackerItemRevisionDto headRevision, TrackerItemRevisionDto revisionDto) {
		List<TrackerLayoutLabelDto> triggeringFields = new ArrayList<>();
		TrackerItemFieldDiffResult suspectedChanges = this.issueDiffMergeSupport.diff(request, user, revisionDto.getDto(), headRevision.getDto());
		for (TrackerItemFieldDiff fieldDiff : suspectedChanges.getDiff()) {
			if (fieldDiff.isDifferent()) {
				TrackerLayoutLabelDto field = fieldDiff.getFieldPair().getRight();
				triggeringFields.add(field);
			}
		}
		return triggeringFields;
	}

	/**
	 * Compares the given revision of an item with newVersion of the same item, or with its head
	 * version when newVersion is absent; the result is always read-only.
	 */
	@RequestMapping("/issuediff/diffVersion.spr")
	public String getDiffFromVersion(HttpServletRequest request, @RequestParam("issue_id") Integer taskId,
			@RequestParam("revision") Integer revision, @RequestParam(value = "newVersion", required = false) Integer newVersion, Boolean isEditable, Model model) throws IllegalArgumentException {
		this.populateModelForVersionDiff(request, taskId, taskId, revision, newVersion, Boolean.FALSE, model);
		return DIFF_VIEW_NAME;
	}

	/**
	 * Compares a revision of issue_id with newVersion of targetItemId. With editable=true the
	 * model is marked as a revert that carries both version numbers, even if the item later turns
	 * out not to be editable.
	 */
	@RequestMapping("/issuediff/editable/diffVersion.spr")
	public String getEditableDiffFromVersion(HttpServletRequest request, @RequestParam("issue_id") Integer taskId,
			@RequestParam("targetItemId") Integer targetTaskId, @RequestParam("revision") Integer revision,
			@RequestParam(value = "newVersion", required = true) Integer newVersion, @RequestParam(value = "editable", required = true) Boolean isEditable, Model model) throws IllegalArgumentException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto head = this.trackerItemManager.findById(user, taskId);
		// Only the source item is checked here; populateModelForVersionDiff loads the target item
		// separately.
		if (head == null) {
			String message = "User " + user + " has no permission to access the item with id: " + taskId;
			throw new AccessRightsException(message);
		}

		if (isEditable != null && isEditable.equals(Boolean.TRUE)) {
			model.addAttribute("copyVersion", newVersion);
			model.addAttribute("originalVersion", revision);
			model.addAttribute("isRevert", Boolean.TRUE);
			model.addAttribute("hideSuspected", Boolean.TRUE);
		}

		// Editing is passed through only when the action-menu helper reports the source item
		// editable for this user; otherwise the same diff is built read-only.
		if (this.trackerItemActionMenuHelper.isTrackerItemEditable(request, user, head)) {
			this.populateModelForVersionDiff(request, taskId, targetTaskId, revision, newVersion, isEditable, model);
		} else {
			this.populateModelForVersionDiff(request, taskId, targetTaskId, revision, newVersion, Boolean.FALSE, model);
		}

		return DIFF_VIEW_NAME;
	}

	/**
	 * Builds the same suspected-change diff as the page handler, but in ajax mode and not
	 * editable, and returns the rendered JSP as text/html inside a JsonView.
	 */
	@RequestMapping("/ajax/issuediff/diffSuspected.spr")
	public JsonView getDiffSuspectedAjax(HttpServletRequest request, @RequestParam("issue_id") Integer taskId,
			@RequestParam("association_id") Integer associationId,
			@RequestParam(value = "is_reference", required = false) Boolean isReference,
			@RequestParam(value = "association_task_id", required = false) Integer associationTaskId, @RequestParam(value = "revision", required = false) Integer revision, Model model) throws IllegalArgumentException {

		model.addAttribute("showMergePage", Boolean.TRUE);
		String view = this.getDiffSuspected(request, taskId, associationId, isReference, associationTaskId, revision, model, true, false, false);
		// The JSP is rendered by hand through renderJSP rather than through view resolution, so
		// the model entries must be copied into request attributes, or the page would render
		// without its data.
		for (Map.Entry<String, Object> entry : model.asMap().entrySet()) {
			request.setAttribute(entry.getKey(), entry.getValue());
		}
		JsonView result = new JsonView();
		result.setContentType("text/html");
		String rendered = ControllerUtils.renderJSP(request, view);
		result.setJson(rendered);
		return result;
	}

	/**
	 * Page version of the suspected-change diff; editing is requested, but the private method
	 * still turns it off whenever a revision is given.
	 */
	@RequestMapping("/issuediff/diffSuspected.spr")
	public String getDiffSuspected(HttpServletRequest request, @RequestParam("issue_id") Integer taskId,
			@RequestParam("association_id") Integer associationId,
			@RequestParam(value = "is_reference", required = false) Boolean isReference,
			@RequestParam(value = "association_task_id", required = false) Integer associationTaskId, @RequestParam(value = "revision", required = false) Integer revision, Model model) throws IllegalArgumentException {
		return this.getDiffSuspected(request, taskId, associationId, isReference, associationTaskId, revision, model, false, true, false);
	}

	/**
	 * Diffs the item's current state against the newest revision submitted before the end of a
	 * cardboard date window. An unknown modifiedIn key, or no revision old enough, returns the
	 * diff view with no items in the model.
	 */
	@RequestMapping("/issuediff/diffDate.spr")
	public String getDiffFromDate(HttpServletRequest request, @RequestParam("issue_id") Integer issueId, @RequestParam("modifiedIn") String modifiedIn, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = this.trackerItemManager.findById(user, issueId);
		CardboardDateFilter filter = CardboardSupport.DATE_OPTIONS.get(modifiedIn);
		if (filter != null) {
			Date date = filter.getEndDate(this.currentDateProvider);
			// Clamps the cutoff to the item's last modification time, so a window ending in the
			// future, or one with no end date, compares against the state before the last change.
			if (date == null || date.after(issue.getModifiedAt())) {
				date = issue.getModifiedAt();
			}
			List<TrackerItemRevisionDto> revisions = this.trackerItemManager.getRevisionHistory(user, issue, true, false);
			TrackerItemRevisionDto toDiff = null;
			for (TrackerItemRevisionDto revision : revisions) {
				// The comparison is strict, so a revision submitted exactly at the cutoff is
				// skipped; taking the first match relies on the order in which getRevisionHistory
				// returns revisions.
				if (revision.getSubmittedAt().before(date)) {
					toDiff = revision;
					break;
				}
			}
			if (toDiff != null) {
				TrackerItemDto other = toDiff.getDto();
				model.addAttribute("justView", Boolean.TRUE);
				model.addAttribute("editable", Boolean.FALSE);
				// The older revision goes into the original slot and the current item into the
				// copy slot, and the view is marked read-only.
				this.populate(request, user, other, issue, model);
				model.addAttribute("originalRevision", toDiff);
			}
			return DIFF_VIEW_NAME;
		}
		return DIFF_VIEW_NAME;
	}

	/**
	 * Receives the merge form. Each side is loaded at its head version, or at the revision given
	 * in the command, and IssueDiffMergeSupport.sync applies the change. Vetoes, timeouts and
	 * access errors propagate; on success the response closes the popup.
	 */
	@RequestMapping(value = "/ajax/issuediff/diff.spr", method = { RequestMethod.POST })
	public String sync(HttpServletRequest request, HttpServletResponse response,
			@ModelAttribute("command") IssueDiffCommand command, Model model) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto copy;
		if (command.getCopyVersionId() != null) {
			TrackerItemRevisionDto copyRevision = this.trackerItemDao.findRevision(user, command.getCopyId(), command.getCopyVersionId());
			copy = copyRevision.getDto();
		} else {
			copy = this.trackerItemManager.findById(user, command.getCopyId());
		}
		TrackerItemDto original;
		if (command.getOriginalVersionId() != null) {
			TrackerItemRevisionDto originalRevision = this.trackerItemDao.findRevision(user, command.getOriginalId(), command.getOriginalVersionId());
			original = originalRevision.getDto();
		} else {
			original = this.trackerItemManager.findById(user, command.getOriginalId());
		}

		this.issueDiffMergeSupport.sync(request, user, copy, original, command);

		return "/menu/closePopup.jsp";
	}

	/**
	 * Populates the model, and creates the human readable diff if applicable.
	 */
	private void populate(final HttpServletRequest request, final UserDto user, final TrackerItemDto original, final TrackerItemDto copy, final Model model) {
		// Variant for head versions, so no revision objects go to the diff.
		this.populate(request, user, original, null, copy, null, model);
	}

	/**
	 * Populates the model, and creates the human readable diff if applicable.
	 */
	private void populate(final HttpServletRequest request, final UserDto user, final TrackerItemDto original, TrackerItemRevisionDto originalRevision, final TrackerItemDto copy, TrackerItemRevisionDto copyRevision, final Model model) {
		// The copy is passed before the original; the result drives the warnings, the model
		// attributes and the description rendering below.
		TrackerItemFieldDiffResult diff = this.issueDiffMergeSupport.diff(request, user, copy, original, null, copyRevision, originalRevision, null);
		boolean notReadableDifference = diff.hasNotReadableDifference();
		if (notReadableDifference) {
			GlobalMessages.getInstance(request).warn("diffTool.not.readable.difference");
		}

		model.addAttribute("copy", copy);
		model.addAttribute("original", original);
		model.addAttribute("diff", diff);
		int differenceCount = diff.getDifferenceCount();
		int editableChangeCount = diff.getEditableChangeCount();
		// True when none of the differences can be applied by editing, letting the JSP treat the
		// diff as view-only.
		model.addAttribute("onlyReadonlyChanges", editableChangeCount == 0);

		// Only the description field gets an inline HTML diff, and only its first differing entry,
		// because of the break. Blank values become empty strings so the renderer always gets
		// text. The renderer's first result is stored as the copy's HTML and its second as the
		// original's HTML.
		if (differenceCount > 0) {
			for (TrackerItemFieldDiff fieldDiff : diff.getDiff()) {
				if (fieldDiff.isDifferent() &&
					fieldDiff.getFieldPair().getLeft().getId().equals(TrackerItemFieldHandler.DESCRIPTION_LABEL_ID)) {
					List<String> diffs = new InlineUnidiffRenderer().highlightChanges(StringUtils.defaultIfBlank((String)fieldDiff.getCopy(), ""),
																					  StringUtils.defaultIfBlank((String)fieldDiff.getOriginal(), ""),
																					  true,
																					  false,
																					  500, 100);
					fieldDiff.setCopyHtml(diffs.get(0));
					fieldDiff.setOriginalHtml(diffs.get(1));
					break;
				}
			}
		}
	}

	/**
	 * Loads both items at head, or replaces each with the given revision, becoming null when that
	 * revision is missing. Association data can then swap the sides. The model gets ids and edit
	 * flags, and the method throws IllegalArgumentException unless both sides exist.
	 */
	private String getDiff(final HttpServletRequest request, Integer copyId, Integer originalId, Integer associationId, Integer revision, boolean disableEditing, final Model model, String diffViewName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto copy = this.trackerItemManager.findById(user, copyId);
		TrackerItemDto original = this.trackerItemManager.findById(user, originalId);

		if (revision != null) {
			copy = Optional.ofNullable(this.trackerItemDao.findRevision(user, copyId, revision)).map(TrackerItemRevisionDto::getDto).orElse(null);
			original = Optional.ofNullable(this.trackerItemDao.findRevision(user, originalId, revision)).map(TrackerItemRevisionDto::getDto).orElse(null);
		}

		boolean isReverseSuspect = false;
		if (associationId != null) {
			AssociationDto<?, ?> association = this.associationManager.findById(user, associationId);
			// A missing originalId is filled from the association only for the model and for the
			// triggering-field lookup; the original item itself was already looked up with the id
			// from the request.
			if (originalId == null) {
				originalId = association.getFrom().getId();
			}
			// For a reverse association, the loaded copy moves to the original slot and the copy
			// slot receives that same item one version earlier. Example: a copy at version 8
			// yields version 8 as original and version 7 as copy, so the page shows its latest
			// change.
			if (association.isReverse()) { // for compare, the positions of original and copy has to be swapped
				original = copy;
				copy = this.trackerItemDao.findRevision(user, original.getId(), original.getVersion() - 1).getDto();
			}
			isReverseSuspect = association.isReverse();
			model.addAttribute("isBidirectionalAssociation", Boolean.valueOf(association.isBiDirectReference()));
		}

		boolean editableAtAll = isMergeable(user, copy);
		if (!editableAtAll) {
			GlobalMessages.getInstance(request).warn("diffTool.no.permission.warning");
			// Without a copy there is nothing to render, so the plain view is returned with only
			// the warning and no model data.
			if (copy == null) {
				return DIFF_VIEW_NAME;
			}
		}

		model.addAttribute("associationId", associationId);
		model.addAttribute("originalId", originalId);
		model.addAttribute("copyId", copyId);
		if (disableEditing) {
			model.addAttribute("justView", Boolean.TRUE);
		}
		// Editable only if the caller allows editing and the user may merge into the copy;
		// justView is set only in the disabled case.
		model.addAttribute("editable", !disableEditing && editableAtAll);

		if (original != null && copy != null) {
			// The triggering fields are taken from the copy side for a reverse association and
			// from the original side otherwise.
			List<TrackerLayoutLabelDto> triggeringFields = getFieldsTriggeringSuspected(request, user, originalId, copyId, revision, isReverseSuspect);
			model.addAttribute("triggeringFields", triggeringFields);
			populate(request, user, original, copy, model);
		} else {
			throw new IllegalArgumentException();
		}

		return diffViewName;
	}

	/**
	 * Shows how one item changed against its previous visible version. For a reverse association
	 * the association task id is compared instead of taskId. Editing and clearing the suspect mark
	 * are offered only when no revision is given and, for editing, only when the caller allows it.
	 */
	private String getDiffSuspected(final HttpServletRequest request, final Integer taskId, final Integer associationId, final Boolean isReference,
			final Integer associationTaskId, final Integer revision, final Model model, final boolean ajax, final boolean editable, boolean isBiDirectional) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Integer comparedId = taskId;
		if (associationId != null) {
			AssociationDto<?, ?> association = this.associationManager.findById(user, associationId);
			if (association.isReverse()) {
				comparedId = associationTaskId;
			}
		}
		// With a revision, the head is that historic revision, and its baseline is looked up from
		// the same revision number for the wrapping revision object.
		TrackerItemDto head = revision == null ? this.trackerItemManager.findById(user, comparedId) : this.trackerItemDao.findRevision(user, comparedId, revision).getDto();
		TrackerItemRevisionDto headRevision = new TrackerItemRevisionDto(head, head.getVersion(), this.artifactDao.getBaseline(revision));

		TrackerItemRevisionDto revisionDto = this.getAvailablePreviousVersion(user, head);

		model.addAttribute("ajax", ajax);
		model.addAttribute("editable", revision == null && editable);
		model.addAttribute("justView", Boolean.TRUE);
		model.addAttribute("clearSuspect", revision == null);
		model.addAttribute("associationId", associationId);
		model.addAttribute("isReference", Boolean.TRUE.equals(isReference));
		if (associationId != null) {
			model.addAttribute("taskId", taskId);
			model.addAttribute("associationTaskId", associationTaskId);
		}
		if (head != null && revisionDto != null) {
			// The newer state goes into the original slot and the previous version into the copy
			// slot.
			this.populate(request, user, headRevision.getDto(), headRevision, revisionDto.getDto(), revisionDto, model);
		} else {
			if (head != null) {
				model.addAttribute("copy", head);
				model.addAttribute("original", head);
			}
			// With no previous version to compare, both slots show the same item and noDiff tells
			// the JSP to say so.
			model.addAttribute("noDiff", Boolean.TRUE);
		}

		return isBiDirectional? BI_DIRECT_SUSPECTED_VIEW_NAME: DIFF_VIEW_NAME;
	}

	/**
	 * Compares a revision of the source item, put in the original slot, with the target item at
	 * newVersion, or at its head when newVersion is null, put in the copy slot. Editable and
	 * justView are always opposites, and a null isEditable counts as false.
	 */
	private void populateModelForVersionDiff(HttpServletRequest request, Integer taskId, Integer targetTaskId, Integer revision,
			Integer newVersion, Boolean isEditable, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto head = this.trackerItemManager.findById(user, targetTaskId);
		TrackerItemDto sourceItem = this.trackerItemManager.findById(user, taskId);
		TrackerItemRevisionDto otherRevision = new TrackerItemRevisionDto(head, head.getVersion(), null);

		if (newVersion != null) {
			otherRevision = this.trackerItemDao.findRevision(user, head.getId(), newVersion);
		}
		TrackerItemRevisionDto revisionDto = this.trackerItemDao.findRevision(user, sourceItem.getId(), revision);

		model.addAttribute("editable", isEditable != null && !isEditable.equals(Boolean.FALSE) ? Boolean.TRUE : Boolean.FALSE);
		model.addAttribute("justView", isEditable != null && !isEditable.equals(Boolean.FALSE) ? Boolean.FALSE : Boolean.TRUE);
		if (head != null && revisionDto != null) {
			this.populate(request, user, revisionDto.getDto(), revisionDto, otherRevision.getDto(), otherRevision, model);
		} else {
			// A revision number that does not exist for the source item ends the request with
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Looks up the head version of the item in the entity cache, falling back to a query on deleted items.
	 */
	private TrackerItemDto getItemHeadVersion(UserDto user, Integer itemId) {
		TrackerItemDto copyOnHead = EntityCache.getInstance(user).getTrackerItem(itemId);
		if (copyOnHead == null) {

			Criterion deleted = TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, true);
			Criterion trackerIdMatch = Restrictions.eq("TASK.id", itemId);
			Criteria criteria = new Criteria(trackerIdMatch, deleted);

			List<TrackerItemDto> deletedItems = trackerItemDao.findByCriteria(user, criteria,
				EnumSet.of(TrackerItemDto.Flag.InProgress));
			// Takes the first deleted match; when neither the cache nor the query finds the item,
			// null is returned.
			if (CollectionUtils.isNotEmpty(deletedItems)) {
				copyOnHead = deletedItems.get(0);
			}
		}
		return copyOnHead;
	}

	/**
	 * Picks the copy side for a reverse suspect and the original side otherwise, loads it at the
	 * given revision or at head, and diffs it against its previous visible version. The result is
	 * null, not an empty list, when no previous version exists, and that null goes into the model
	 * as triggeringFields.
	 */
	private List<TrackerLayoutLabelDto> getFieldsTriggeringSuspected(HttpServletRequest request, UserDto user, Integer originalId, Integer copyId, Integer revision, boolean isReverseSuspect) {
		TrackerItemRevisionDto triggeringRevision = null;
		Integer comparedId = isReverseSuspect ? copyId : originalId;
		if (revision != null) {
			triggeringRevision = trackerItemDao.findRevision(user, comparedId, revision);
		} else {
			TrackerItemDto head = this.trackerItemManager.findById(user, comparedId);
			triggeringRevision = new TrackerItemRevisionDto(head, head.getVersion(), null);
		}
		TrackerItemRevisionDto revisionDto = this.getAvailablePreviousVersion(user, triggeringRevision.getDto());
		List<TrackerLayoutLabelDto> triggeringFields = null;
		if (revisionDto != null) {
			triggeringFields = this.getFieldsTriggeringSuspected(request, user, triggeringRevision, revisionDto);
		}
		return triggeringFields;
	}
}
