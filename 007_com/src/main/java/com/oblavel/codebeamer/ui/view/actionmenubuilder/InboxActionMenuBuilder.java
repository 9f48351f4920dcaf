/*
 * Builds the inbox administration menu, and returns an empty map unless the user is a system
 * admin. Admins always get createInbox. An InboxDto subject adds editInbox for that inbox. A null
 * subject adds createMainInbox, which is the create URL with the default-inbox flag set. Any other
 * subject type leaves only createInbox.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Build actions for InboxDto object.
 * These are exclusively system admin rights.
 */
public class InboxActionMenuBuilder extends AbstractActionMenuBuilder {

	/**
	 * Base create URL; the default-inbox item reuses it and appends "&inboxDto.defaultInbox=true".
	 */
	private static final String CREATE_INBOX_URL = "/sysadmin/configAnInbox.spr?action=Add";

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		final String contextPath = request.getContextPath();
		final boolean canAdminInboxes = EntityCache.getInstance(user).isSystemAdmin();

		if (canAdminInboxes) {	// needs sysadmin

			String createUrl = contextPath + CREATE_INBOX_URL;
			ActionItem action = new ActionItem("inbox.create.label", createUrl);
			action.setToolTip("inbox.create.tooltip");
			actions.put("createInbox", action);

			if (subject != null && subject instanceof InboxDto) {	// needs that the inbox exist
				InboxDto inbox = (InboxDto) subject;

				// The edit link identifies the inbox by its id instead of using action=Add.
				String editUrl = contextPath + "/sysadmin/configAnInbox.spr?inboxId=" + inbox.getId();
				action = new ActionItem("inbox.config.label", editUrl);
				action.setToolTip("inbox.config.tooltip");
				actions.put("editInbox", action);
			}

			// This branch and the InboxDto branch never both apply, so an admin sees at most two
			// items.
			if (subject == null) {	// no inbox given: offer creating the default inbox
				String createDefaultInboxUrl = new StringBuilder()
					.append(contextPath)
					.append(CREATE_INBOX_URL)
					.append("&inboxDto.defaultInbox=true")
					.toString();
				action = new ActionItem("inbox.create.main.label", createDefaultInboxUrl);
				action.setToolTip("inbox.create.main.tooltip");
				actions.put("createMainInbox", action);
			}
		}

		return actions;
	}

}
