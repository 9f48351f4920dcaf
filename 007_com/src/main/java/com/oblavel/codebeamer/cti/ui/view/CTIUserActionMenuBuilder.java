/*
 * Builds the ordered map of menu actions offered for a user subject in the CTI view. The map holds
 * a link to that user's open tracker items and a link to create a new tracker item with the
 * subject as default owner. The result is empty for an anonymous viewer or a null subject. It is
 * also empty when CTI is disabled or the "trackers" license code is not enabled. The CTI
 * configuration and license code are injected through setters and must be set before doBuild runs,
 * since both are dereferenced without null checks.
 */
package com.oblavel.codebeamer.cti.ui.view;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.cti.CTIConfiguration;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.AbstractActionMenuBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CTIUserActionMenuBuilder extends AbstractActionMenuBuilder<UserDto> {
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, UserDto subject) throws Exception {
		// A LinkedHashMap keeps insertion order, so the owned-items action always precedes the
		// create action in the menu.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		if (Config.isAnonymousUser(user) || subject == null) {
			return actions;
		}

		if (!ctiConfiguration.isEnabled() || !licenseCode.isEnabled("trackers")) {
			return actions;
		}

		final String contextPath = request.getContextPath();

		// actions available for a registered user
		ActionItem action = createShowOwnedByAction(subject, contextPath);
		actions.put("showOwnedByTrackerItems", action);

		// create new Tracker Item action
		action = createNewItemAction(subject, contextPath);
		actions.put("createNewTrackerItem", action);

		return actions;
	}

	/**
	 * Create "show owned Tracker Items".
	 */
	private ActionItem createShowOwnedByAction(UserDto subjuser, String contextPath) {
		String ownedByUrl = contextPath + "/browseIssues.spr?user_id=" + subjuser.getId() + "&itemsFilter=0&onlyOwnedByUser=true&onlyDirectUserItems=true&show=Open";
		return new ActionItem("user.issues.open", ownedByUrl);
	}

	/**
	 * Create "new" tracker item view.
	 */
	private ActionItem createNewItemAction(UserDto subjuser, String contextPath) {
		String createNewTIUrl = contextPath + "/proj/tracker/newIssue.spr";

		// The first query parameter starts with "?" and every later one with "&", so this order
		// must be kept when parameters are added.
		createNewTIUrl += "?CTIMode=true";
		createNewTIUrl += "&comeBack=true";

		// defaultTracker is added only when one is configured; e.g. with context path "/cb",
		// tracker 12 and user 5 the URL becomes
		// "/cb/proj/tracker/newIssue.spr?CTIMode=true&comeBack=true&defaultTracker=12&defaultOwner=5".
		if (ctiConfiguration.getDefaultTrackerId() != null)  {
			createNewTIUrl += "&defaultTracker=" + ctiConfiguration.getDefaultTrackerId();
		}
		createNewTIUrl += "&defaultOwner=" + subjuser.getId();

		ActionItem action = new ActionItem("cti.new.issue.label", createNewTIUrl);
		action.setToolTip("cti.new.issue.tooltip");
		
		return action;
	}

	private CTIConfiguration ctiConfiguration;
	private LicenseCode licenseCode;

	public void setCtiConfiguration(CTIConfiguration ctiConfiguration) {
		this.ctiConfiguration = ctiConfiguration;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/** Name of the Javascript Window object the edit page is loaded to. */
	public static final String EDIT_WINDOW_NAME = "incomingCallEditWindow";
}
