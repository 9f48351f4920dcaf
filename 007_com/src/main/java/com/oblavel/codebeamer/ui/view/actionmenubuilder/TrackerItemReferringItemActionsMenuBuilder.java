/*
 * Builds the "new referring item" menu for a tracker item. It adds one entry per tracker or branch
 * in the request's "referringTrackers" attribute, each linking to that tracker's create page with
 * the current item as source. The menu is empty when the item's project is missing, disabled,
 * closed or deleted, or when no referring trackers are set. Non-branch trackers come first in
 * localized sort order, each followed by those of its branches that are also referring trackers;
 * any remaining branches are appended at the end. Entries for trackers listed in
 * "unavailableReferringTrackers" are disabled and carry a no-permission tooltip.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

public class TrackerItemReferringItemActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private BranchSupport branchSupport;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
		// Insertion order is kept, so entries appear in the menu in the order they are added
		// below.
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		ProjectDto project_=item.getProject();
		if(project_==null||Boolean.TRUE.equals(project_.isDisabled())||project_.isClosed()||project_.isDeleted()) {
			return actions;
		}

		// add referring trackers to menu
		final Collection<TrackerDto> referringTrackers = (Collection<TrackerDto>) request.getAttribute("referringTrackers");
		// Both attributes are read from the request with unchecked casts; the caller must store
		// Collections of TrackerDto under these names.
		final Collection<TrackerDto> unavailableReferringTrackers = (Collection<TrackerDto>) request.getAttribute("unavailableReferringTrackers");
		if (referringTrackers != null && referringTrackers.size() > 0) {
			Locale locale = request.getLocale();

			// The localized type name of the current item fills the {1} slot in the tooltips.
			String currentItemType = trackerManager.getText(locale, "tracker.type." + item.getTypeName(), item.getTypeName());

			// Branch trackers are skipped in the main loop and placed under their origin tracker
			// instead. Each branch placed there is removed from this list, so only the leftover
			// ids are added after the loop.
			List<Integer> branchTrackerIds = new ArrayList<>();
			for (TrackerDto tracker : referringTrackers) {
				if (tracker.isBranch()) {
					branchTrackerIds.add(tracker.getId());
				}
			}

			// create action items to the menu
			for (TrackerDto tracker : trackerManager.getLocalizedTrackerSet(referringTrackers, locale,
					new TrackerManager.TrackerComparator(Collator.getInstance(locale)))) {
				if(tracker == null) {
					continue;
				}

				if(tracker.isBranch()) {
					continue;
				}

				try {
					// A missing license throws ChangeVetoedException, caught at the end of the
					// loop body. The tracker and its branch lookup are then both skipped.
					trackerManager.checkUserLicense(request, user, tracker, 1);

					// For item 42 the link ends in
					// "?source_task_id=42&discard_template_field=true". decorateUrl lets
					// subclasses alter it.
					String actionUrl = decorateUrl(request.getContextPath() + tracker.getCreateContainedUrlLink() + "?source_task_id=" + item.getId() + "&discard_template_field=true");

					String trackerLabel = getLongTrackerLabel(request, tracker);
					String newItemLabel = trackerManager.getText(locale, "tracker.type." + tracker.getItemName() + ".create.label", "New " + tracker.getItemName());

					ActionItem action = new ActionItem(trackerLabel, actionUrl);
					// When any tracker is unavailable, only the disabled entries get a tooltip.
					// When none are unavailable, every entry gets the "create referring" tooltip.
					if (unavailableReferringTrackers != null && !unavailableReferringTrackers.isEmpty()) {
						for (TrackerDto trackerDto : unavailableReferringTrackers) {
							if (trackerDto.getId().equals(tracker.getId())) {
								action.setDisabled(true);
								action.setToolTip(trackerManager.getText(locale, "reference.field.create.no.permission",
										"At this time you have no permission to create a reference of this tracker."));
								break;
							}
						}
					} else {
						action.setToolTip(
								trackerManager.getText(locale, "issue.newReferringIssue.tooltip", "Create a {0} referring to this {1} in {2}", newItemLabel, currentItemType, trackerLabel));
					}
					action.setIconBgColor(coloredEntityIconProvider.getIconBgColor(tracker));

					addAction(actions, "newReferringTrackerItem" + tracker.getId(), action);

					// Branch lookup runs only while referring branch ids remain and the user may
					// view branches in this tracker's project.
					if (!branchTrackerIds.isEmpty() && !tracker.isBranch()) {
						if (EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {
							try {
								List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
								// The hierarchy is flattened before each branch is matched against
								// branchTrackerIds.
								branchNodes = BranchNode.flatten(branchNodes);

								if (branchNodes != null && !branchNodes.isEmpty()) {
									for (BranchNode branchNode : branchNodes) {
										BranchDto branchDto = branchNode.getBranch();
										if (branchTrackerIds.contains(branchDto.getId())) {
											actionUrl = decorateUrl(
													request.getContextPath() + branchDto.getCreateContainedUrlLink() + "?source_task_id=" + item.getId() + "&discard_template_field=true");
											newItemLabel = trackerManager.getText(locale, "tracker.type." + branchDto.getItemName() + ".create.label", "New " + branchDto.getItemName());

											ActionItem branchAction = new ActionItem(getLongTrackerLabel(request, branchDto), actionUrl);
											// The "branchTracker" CSS class is set only when no
											// tracker is unavailable, the same condition that
											// decides the tooltip.
											if (unavailableReferringTrackers == null || unavailableReferringTrackers.isEmpty()) {
												branchAction.setCssClass("branchTracker");
												branchAction.setToolTip(
														trackerManager.getText(locale, "issue.newReferringIssue.tooltip", "Create a {0} referring to this {1} in {2}",
																newItemLabel, currentItemType, getLongTrackerLabel(request, branchDto)));
											} else {
												for (TrackerDto trackerDto : unavailableReferringTrackers) {
													if (trackerDto.getId().equals(branchDto.getId())) {
														branchAction.setDisabled(true);
														branchAction.setToolTip(trackerManager.getText(locale, "reference.field.create.no.permission",
																"At this time you have no permission to create a reference of this tracker."));
														break;
													}
												}
											}

											// The id is an Integer object, so remove(Object)
											// deletes it by value, not by index. Removing it stops
											// the trailing loop from adding this branch a second
											// time.
											branchTrackerIds.remove(branchDto.getId());
											addAction(actions, "newReferringTrackerItem" + branchDto.getId(), branchAction);
										}
									}
								}
							} catch (AccessRightsException e) {
								// branches that cannot be accessed are not offered
							}
						}
					}
				} catch (ChangeVetoedException e) {
					// trackers the user has no license to create items in are skipped
				}
			}

			// These are branches that were not reached under an origin tracker, for example
			// because the origin was not listed, had no license, or its project denies branch
			// viewing. Each is loaded by id and added after all other entries.
			if (!branchTrackerIds.isEmpty()) {
				for (Integer branchId : branchTrackerIds) {
					TrackerDto tracker = trackerManager.findById(user, branchId);

					String actionUrl = decorateUrl(request.getContextPath() + tracker.getCreateContainedUrlLink() + "?source_task_id=" + item.getId() + "&discard_template_field=true");
					String newItemLabel = trackerManager.getText(locale, "tracker.type." + tracker.getItemName() + ".create.label", "New " + tracker.getItemName());

					ActionItem branchAction = new ActionItem(getLongTrackerLabel(request, tracker), actionUrl);
					if (unavailableReferringTrackers == null || unavailableReferringTrackers.isEmpty()) {
						branchAction.setCssClass("branchTracker");
						branchAction.setToolTip(trackerManager.getText(locale, "issue.newReferringIssue.tooltip", "Create a {0} referring to this {1} in {2}",
								newItemLabel, currentItemType, getLongTrackerLabel(request, tracker)));
					} 
					else {
						for (TrackerDto trackerDto : unavailableReferringTrackers) {
							if (trackerDto.getId().equals(branchId)) {
								branchAction.setDisabled(true);
								branchAction.setToolTip(trackerManager.getText(locale, "reference.field.create.no.permission",
										"At this time you have no permission to create a reference of this tracker."));
								break;
							}
						}
					}

					addAction(actions, "newReferringTrackerItem" + branchId, branchAction);
				}
			}
		}

		return actions;
	}
	
	/**
	 * Returns the URL unchanged; subclasses may override it to add parameters.
	 */
	protected String decorateUrl(String url){
		return url;
	}

	/**
	 * Scans, in layout order, the fields left after filterFields with argument 2. It returns the
	 * first dynamic-choice field with reference filters whose evaluated trackers include one of
	 * the given type. It returns null if the filtered layout is null or nothing matches.
	 */
	protected TrackerLayoutLabelDto getFirstFieldByTpe(UserDto user, TrackerItemDto item, TrackerTypeDto type) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = fieldHandler.filterFields(fieldHandler.getItemLayout(item), item, 2);
		if (layout == null) {
			return null;
		}

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (!field.isDynamicChoice() || field.getReferenceFilters() == null || field.getReferenceFilters().size() <= 0) {
				continue;
			}
			List<TrackerDto> references = trackerManager.evaluate(user, field.getReferenceFilters(), null);

			if (references != null) {
				for (TrackerDto referenceTracker : references) {
					if (referenceTracker.isA(type)) {
						return field;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Pairs the tracker's field that references the type with the trackers that field points to.
	 * It returns null when no such field exists or when the field is not in the item's filtered
	 * layout.
	 */
	protected Pair<TrackerLayoutLabelDto, Collection<TrackerDto>> findReferencingTrackersByType(UserDto user, TrackerItemDto item, TrackerTypeDto type) {
		TrackerLayoutLabelDto field = trackerManager.getFieldReferencingType(user, item.getTracker(), type);

		if (field != null) {
			//Check the user has the permission to set reference on the current tracker item
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			TrackerLayoutDto itemLayout = fieldHandler.getItemLayout(item);
			TrackerLayoutDto editableFields = fieldHandler.filterFields(itemLayout, item, 2);

			// The field counts as modifiable when the filtered layout still holds a field with its
			// id.
			boolean canModify = editableFields.getField(field.getId()) != null;

			if (canModify) {
				Collection<TrackerDto> trackers = trackerManager.getOutgoingReferencedTrackers(user, field);

				return Pair.of(field, trackers);
			}
		}

		return null;
	}

	@Override
	protected String getLongTrackerLabel(HttpServletRequest request, TrackerDto tracker) {
		if (tracker.isBranch()) {
			BranchDto branch = BranchDto.narrow(tracker);
			UserDto user = ControllerUtils.getCurrentUser(request);
			TrackerDto originalTracker = EntityCache.getInstance(user).getTracker(branch.getTrackerIdOfBranch());
			String originalTrackerLabel = getLongTrackerLabel(request, originalTracker);
			return originalTrackerLabel + " » " + branch.getName();
		}

		// Non-branch trackers end the recursion with "Project » Tracker".
		return tracker.getProject().getName() + " » " + tracker.getName();
	}
}
