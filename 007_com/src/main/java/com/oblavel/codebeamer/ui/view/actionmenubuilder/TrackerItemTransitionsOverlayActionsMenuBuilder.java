/*
 * Changes how the transition menu behaves in overlay dialogs. Status and transition actions run by
 * script on the current page, where the inherited builder would send the user to a page. Each
 * override takes the action from the superclass and only adds an onClick. Changes that need no
 * user input run directly through a codebeamer.transitions call. The others open the action's URL
 * in an inline popup that reloads the edited issue when done. For status changes, checkFieldValues
 * makes that choice.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

/**
 * Specialized builder for Overlay dialogs.
 * Transitions and status changes are executed directly or opened in an inline popup.
 */
public class TrackerItemTransitionsOverlayActionsMenuBuilder extends TrackerItemTransitionsActionsMenuBuilder {
	@Override
	protected ActionItem getTransitionAction(final HttpServletRequest request, final UserDto user, final TrackerItemDto item, final WorkflowTransitionDto transition) {
		final ActionItem action = super.getTransitionAction(request, user, item, transition);
		if (action != null) {
			try {
				// A Restart transition on a test-run tracker always opens the popup; for every
				// other transition, canExecuteQuickly decides.
				final boolean isTestRunRestart = item.getTracker().isTestRun() && "Restart".equalsIgnoreCase(transition.getName());
				if (!isTestRunRestart && trackerItemManager.canExecuteQuickly(request, user, item, transition)) {
					action.setOnClick(String.format("codebeamer.transitions.executeTransition(%d, %d, executeTransitionCallback); return false;",
							item.getId(), transition.getId()));
				} else {
					// The appended "&" parameters rely on the inherited URL already having a query
					// string, which both inherited URL builders add.
					action.setOnClick("inlinePopup.show('" + action.getUrl() + "&isPopup=true&noReload=true&callback=reloadEditedIssue', {geometry: 'large'}); return false;");
				}
			} catch (final Throwable t) {
				// ignored, the action keeps its plain link
			}
		}
		return action;
	}

	@Override
	protected ActionItem getStatusAction(final HttpServletRequest request, final UserDto user, final TrackerItemDto item, final TrackerChoiceOptionDto status, final TrackerItemFieldHandler fieldHandler) {
		final ActionItem action = super.getStatusAction(request, user, item, status, fieldHandler);
		if (action != null) {
			// A true result means the target status needs input from the user, so it goes to the
			// popup; a false result updates the status at once.
			if (!checkFieldValues(status.getId(), item, fieldHandler)) {
				action.setOnClick(String.format("codebeamer.transitions.updateStatus(%d, %d, executeTransitionCallback); return false;",
						item.getId(), status.getId()));
			} else {
				action.setOnClick("inlinePopup.show('" + action.getUrl() + "&isPopup=true&noReload=true&callback=reloadEditedIssue', {geometry: 'large'}); return false;");
			}
		}
		return action;
	}

	/**
	 * Checks the item against the target status's field layout and returns true at the first field
	 * that is required but null, or whose non-empty filtered choice subset does not hold the value
	 * (every element, for list values). For example, a filter allowing {A, B} with value [A, C]
	 * gives true, and a null value against a non-empty subset also gives true. A layout with no
	 * fields gives false.
	 */
	protected boolean checkFieldValues(final Integer statusId, final TrackerItemDto item, final TrackerItemFieldHandler handler) {
		final TrackerLayoutDto layout = handler.getStatusLayout(item.getTracker().getId(), statusId);
		final Iterator<TrackerLayoutLabelDto> fieldsIt = layout.getFields().iterator();
		while (fieldsIt.hasNext()) {
			final TrackerLayoutLabelDto field = fieldsIt.next();
			final Object value = field.getValue(item);
			if (field.getRequired() != null && field.getRequired() && value == null) {
				return true;
			}

			final List<? extends NamedDto> subset = handler.decodeChoiceValues(field, field.getFilter());
			if (CollectionUtils.isNotEmpty(subset)) {
				if (value instanceof List && !subset.containsAll((List<?>) value)) {
					return true;
				}
				if (!(value instanceof List) && !subset.contains(value)) {
					return true;
				}
			}
		}
		return false;
	}
}
