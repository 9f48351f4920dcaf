/*
 * Serves the user preferences popup. GET reads each stored setting for the current user into the
 * command for the JSP, and POST writes the submitted command back. Both paths check the agile
 * license first, and only with it are the planner backlog and release view settings read or
 * written. Settings are kept as strings, with booleans as "true" or "false".
 */
package com.oblavel.codebeamer.controller.usersettings;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UserPreferencesController {

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private AgileSupport agileSupport;

	@RequestMapping(value = "/userPreferences.spr", method = RequestMethod.GET)
	public ModelAndView handleGetRequest(HttpServletRequest request, UserPreferencesCommand command) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// No default is given, so an unset target reads as null and tab opening shows as off.
		String newWindowTarget = userSettingSupport.getUserSetting(user, UserSetting.NEW_BROWSER_WINDOW_TARGET);
		// These defaults apply only when nothing is stored: context menu icons shown, both
		// double-click options off.
		String alwaysDisplayContextMenuIconsStr = userSettingSupport.getUserSetting(user,
				UserSetting.ALWAYS_DISPLAY_CONTEXT_MENU_ICONS, Boolean.TRUE.toString());
		String doubleClickEditOnDocViewStr = userSettingSupport.getUserSetting(user,
				UserSetting.DOUBLE_CLICK_EDIT_ON_DOC_VIEW, Boolean.FALSE.toString());
		String doubleClickEditOnWikiSectionStr = userSettingSupport.getUserSetting(user,
				UserSetting.DOUBLE_CLICK_EDIT_ON_WIKI_SECTION, Boolean.FALSE.toString());

		command.setBrowserTabOpeningSupported("_blank".equals(newWindowTarget));
		// Boolean.valueOf is true only for "true" in any letter case, so a malformed stored value
		// reads as false.
		command.setAlwaysDisplayContextMenuIcons(Boolean.valueOf(alwaysDisplayContextMenuIconsStr));
		command.setDoubleClickEditOnDocView(Boolean.valueOf(doubleClickEditOnDocViewStr));
		command.setDoubleClickEditOnWikiSection(Boolean.valueOf(doubleClickEditOnWikiSectionStr));

		boolean hasAgileLicense = agileSupport.hasAgileLicense();
		if (hasAgileLicense) {
			String openPlannerProductBacklog = userSettingSupport.getUserSetting(user,
					UserSetting.OPEN_PLANNER_PRODUCT_BACKLOG, Boolean.TRUE.toString());

			command.setOpenPlannerProductBacklog(Boolean.valueOf(openPlannerProductBacklog));
			
			// Common Planner and Release Dashboard view selection.
			String releaseView = userSettingSupport.getUserSetting(user,
					UserSetting.RELEASE_VIEW, ReleaseViewType.RELEASE_DASHBOARD.getName());
			// The stored string goes to the form as is, without the lookup the POST path applies.
			command.setReleaseView(releaseView);
		}

		String expandDefaultViewsSectionStr = userSettingSupport.getUserSetting(user,
				UserSetting.EXPAND_DEFAULT_VIEWS_SECTION, Boolean.FALSE.toString());
		command.setExpandDefaultViewsSection(Boolean.valueOf(expandDefaultViewsSectionStr));		

		// Puts the license result on the request so the view sees the same answer that decided
		// whether the agile fields were filled.
		request.setAttribute("hasAgileLicense", hasAgileLicense);

		return new ModelAndView("/account/userPreferences.jsp");
	}

	@RequestMapping(value = "/userPreferences.spr", method = RequestMethod.POST)
	public String handlePostRequest(HttpServletRequest request, UserPreferencesCommand command) {
		// Stays empty unless the agile branch adds parameters, leaving targetURL with no value.
		String urlFragment = "";

		UserDto user = ControllerUtils.getCurrentUser(request);

		// The inverse of the GET check: tab opening maps to "_blank" and off maps to "_top".
		String newWindowTarget = command.isBrowserTabOpeningSupported() ? "_blank" : "_top";
		String alwaysDisplayContextMenuIconsStr = Boolean.toString(command.isAlwaysDisplayContextMenuIcons());
		String doubleClickEditOnDocViewStr = Boolean.toString(command.isDoubleClickEditOnDocView());
		String doubleClickEditOnWikiSectionStr = Boolean.toString(command.isDoubleClickEditOnWikiSection());

		userSettingSupport.setUserSetting(user, UserSetting.NEW_BROWSER_WINDOW_TARGET, newWindowTarget);
		userSettingSupport.setUserSetting(user, UserSetting.ALWAYS_DISPLAY_CONTEXT_MENU_ICONS, alwaysDisplayContextMenuIconsStr);
		userSettingSupport.setUserSetting(user, UserSetting.DOUBLE_CLICK_EDIT_ON_DOC_VIEW, doubleClickEditOnDocViewStr);
		userSettingSupport.setUserSetting(user, UserSetting.DOUBLE_CLICK_EDIT_ON_WIKI_SECTION, doubleClickEditOnWikiSectionStr);

		boolean hasAgileLicense = agileSupport.hasAgileLicense();
		if (hasAgileLicense) {
			String openPlannerProductBacklog = Boolean.toString(command.isOpenPlannerProductBacklog());
			userSettingSupport.setUserSetting(user, UserSetting.OPEN_PLANNER_PRODUCT_BACKLOG, openPlannerProductBacklog);
			
			// Common Planner and Release Dashboard view selection.
			ReleaseViewType releaseViewType = ReleaseViewType.lookup(command.getReleaseView());
			// lookup matches names ignoring case and returns null for blank or unknown input. So
			// "planner" is stored as "PLANNER", while "foo" or a missing field is stored as
			// RELEASE_DASHBOARD.
			if (releaseViewType != null) {
				userSettingSupport.setUserSetting(user, UserSetting.RELEASE_VIEW, releaseViewType.getName());
			} else {
				userSettingSupport.setUserSetting(user, UserSetting.RELEASE_VIEW, ReleaseViewType.RELEASE_DASHBOARD.getName());
			}
			
			// Produces "&noReload=true&callback=reloadReleasePageAfterUserPreferenceChange" as the
			// targetURL value.
			StringBuilder builder = new StringBuilder();
			builder.append('&').append("noReload=true");
			builder.append('&').append("callback=" + "reloadReleasePageAfterUserPreferenceChange");
			urlFragment = builder.toString();
		}
		
		String expandDefaultViewsSectionStr = Boolean.toString(command.isExpandDefaultViewsSection());
		// Saved whether or not the agile license is present, matching the GET path.
		userSettingSupport.setUserSetting(user, UserSetting.EXPAND_DEFAULT_VIEWS_SECTION, expandDefaultViewsSectionStr);
		
		return "/menu/closeInlinePopup.jsp?targetURL=" + (StringUtils.isNotBlank(urlFragment) ? urlFragment : "");
	}
}
