/*
 * Builds the in-table menu for a tracker item by adding entries to the inherited transition menu.
 * Child test runs get an empty map before any inherited building happens. After the inherited
 * entries it can add, in order, a separator and an edit link when the item is editable, an
 * add-comment popup when the user has comment rights, then ChatOps channel management and
 * set-as-root entries from static helpers.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.chatops.ChatOpsChannelManagementController;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Table-specific extension of Transition actions builder.
 * 
 * It is used for in-table action menus to add additional features.
 */
@Component
public class TrackerTableTransitionMenuBuilder extends TrackerItemTransitionsActionsMenuBuilder {
	
	@Autowired
	private LicenseCode licenseCode;
	
	@Override
	public Map<String, ActionItem> build(final HttpServletRequest request, final UserDto user, final TrackerItemDto subject) throws Exception {
		// Do not show anything for child test runs
		if (TestRun.isTestRunType(subject) && subject.getParent() != null) {
			return new LinkedHashMap<String, ActionItem>();
		}

		// The entries below are added to the same ordered map, so they always come after the
		// transitions and statuses.
		final Map<String, ActionItem> actions = super.build(request, user, subject);

		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		if (fieldHandler.isEditable(subject)) {
			// The separator only divides existing entries from the edit link, so a menu that would
			// be empty does not begin with one.
			if (!actions.isEmpty()) {
				actions.put("separator", new ActionItem.Separator());
			}

			final ActionItem action = new ActionItem("action.edit.label", request.getContextPath() + subject.getUpdateUrlLink());
			action.setToolTip("issue.edit.tooltip");
			actions.put("edit", action);
		}

		// Comment rights are read from the access bits on their own, so the add-comment entry can
		// appear even when the item is not editable.
		final int access = fieldHandler.getUserItemAccess(subject);
		final boolean canAddComment = TrackerPermission.issue_comment_add.check(access);
		if (canAddComment) {
			final ActionItem action = new ActionItem("attachment.add.label", "#");
			// Opens the add-attachment form for this item id in a large inline popup, with
			// showCommentSaveResult as the script callback after saving.
			action.setOnClick("inlinePopup.show('" + request.getContextPath() + "/proj/tracker/addAttachment.spr?task_id=" + subject.getId()
					+ "&jsCallbackAfterSave=showCommentSaveResult', { dialogClass: 'inlinePopupDialog', geometry : 'large'}); return false;");
			actions.put("addComment", action);
		}
		
		// Both static helpers write their own entries, if any, into the same map, so they come
		// last.
		ChatOpsChannelManagementController.addManageChatOpsChannelsAction(request, actions, subject);

		TrackerItemMenuUtils.addSetAsRootAction(licenseCode, request, subject, actions);
		
		return actions;
	}
}
