/*
 * Builds the CTI action menu for the user being viewed. A non-anonymous viewer with a subject, CTI
 * enabled and trackers licensed gets two links: one to the subject's open owned items and one to a
 * new-item form in CTI mode with the subject as default owner. ctiConfiguration must be set before
 * doBuild runs.
 */
package com.oblavel.codebeamer.cti.ui.view;

import com.oblavel.codebeamer.cti.CTIConfiguration;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.AbstractActionMenuBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CTIUserActionMenuBuilder extends AbstractActionMenuBuilder<UserDto>
{
	private CTIConfiguration ctiConfiguration;

	static public final String EDIT_WINDOW_NAME = "incomingCallEditWindow";

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, UserDto subject) throws Exception
	{
		// Insertion order keeps the owned-items link ahead of the new-item link.
		Map<String, ActionItem> actions = new LinkedHashMap<>();
		// Returns an empty map, never null, so callers can iterate unchecked.
		if (Acl.isAnonymousUser(user) || subject == null) {
			return actions;
		}

		if (ctiConfiguration.isEnabled() && licenseCode.isEnabled("trackers"))
		{
			String contextPath = request.getContextPath();
			ActionItem action = createShowOwnedByAction(subject, contextPath);
			actions.put("showOwnedByTrackerItems", action);
			action = createNewItemAction(subject, contextPath);
			actions.put("createNewTrackerItem", action);
		}

		return actions;
	}

	private ActionItem createShowOwnedByAction(UserDto subjuser, String contextPath)
	{
		// Only Open items owned directly by the subject are listed.
		String ownedByUrl = contextPath + "/browseIssues.spr?user_id=" + subjuser.getId() + "&itemsFilter=0&onlyOwnedByUser=true&onlyDirectUserItems=true&show=Open";
		ActionItem action = new ActionItem("user.issues.open", ownedByUrl);
		return action;
	}

	private ActionItem createNewItemAction(UserDto subjuser, String contextPath)
	{
		String createNewTIUrl = contextPath + "/proj/tracker/newIssue.do?CTIMode=true";
		
		createNewTIUrl += "&comeBack=true";
		// With default tracker 42 and subject id 7, the URL ends
		// "&comeBack=true&defaultTracker=42&defaultOwner=7"; without one, defaultTracker is
		// omitted.
		if (ctiConfiguration.getDefaultTrackerId() != null)
		{
			createNewTIUrl += "&defaultTracker=" + ctiConfiguration.getDefaultTrackerId();
		}
		createNewTIUrl += "&defaultOwner=" + subjuser.getId();
		ActionItem action = new ActionItem("cti.new.issue.label", createNewTIUrl);
		action.setToolTip("cti.new.issue.tooltip");
		return action;
	}

	public void setCtiConfiguration(CTIConfiguration ctiConfiguration)
	{
		this.ctiConfiguration = ctiConfiguration;
	}
}
