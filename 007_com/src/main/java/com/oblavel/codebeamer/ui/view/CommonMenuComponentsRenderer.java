/*
 * Builds the HTML for the signed-in user's header widgets: the search box in the header or the
 * toolbar, and the user link with its drop-down quick menu. getUserLinkAndHistory collects
 * ActionItems in display order: profile, service desk, history, account and preferences entries
 * for named users, a single profile entry for anonymous users, then help, language choices and
 * login or logout. It hands the items to a MenuRenderer with the user link as the top item. Every
 * public method returns the empty string for a null user, and setUserPhoto picks the link's icon.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.ServiceDeskUserDetector;
import com.oblavel.codebeamer.taglib.actionmenu.MenuRenderer;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;
import com.oblavel.codebeamer.ui.view.action.ToolbarSearchBoxRenderer;
import com.oblavel.codebeamer.ui.view.action.UserProfileActionItemBuilder;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.LanguageChoiceMenuBuilder;
import com.oblavel.codebeamer.ui.view.table.renderer.UserDtoFieldRenderers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class CommonMenuComponentsRenderer {
	private final MessageSource messageSource;
	private final LicenseCode licenseCode;
	private final UserPhotoManager userPhotoManager;
	private final LanguageChoiceMenuBuilder languageChoiceMenuBuilder;
	private final UserDtoFieldRenderers userDtoFieldRenderers;
	private final UserProfileActionItemBuilder userProfileActionItemBuilder;
	private final ToolbarSearchBoxRenderer toolbarSearchBoxRenderer;
	private final UserManager userManager;

	@Autowired
	public CommonMenuComponentsRenderer(MessageSource messageSource,
		LicenseCode licenseCode,
		UserPhotoManager userPhotoManager,
		LanguageChoiceMenuBuilder languageChoiceMenuBuilder,
		UserDtoFieldRenderers userDtoFieldRenderers,
		UserProfileActionItemBuilder userProfileActionItemBuilder,
		ToolbarSearchBoxRenderer toolbarSearchBoxRenderer, UserManager userManager) {
		this.messageSource = messageSource;
		this.licenseCode = licenseCode;
		this.userPhotoManager = userPhotoManager;
		this.languageChoiceMenuBuilder = languageChoiceMenuBuilder;
		this.userDtoFieldRenderers = userDtoFieldRenderers;
		this.userProfileActionItemBuilder = userProfileActionItemBuilder;
		this.toolbarSearchBoxRenderer = toolbarSearchBoxRenderer;
		this.userManager = userManager;
	}

	/**
	 * Delegates to the search box renderer only when a user is present; a null user yields the
	 * empty string, so the result can be concatenated into a page unconditionally.
	 */
	public String getSearchMenuInHeader(HttpServletRequest request, UserDto user, Locale locale) {
		String result = "";
		if (user != null) {
			result = toolbarSearchBoxRenderer.renderInHeader(request, licenseCode);
		}
		return result;
	}

	/**
	 * Same rule as the header variant: the toolbar search box is rendered only for a non-null
	 * user, otherwise the empty string is returned.
	 */
	public String getSearchMenuInToolbar(HttpServletRequest request, UserDto user, Locale locale) {
		String result = "";
		if (user != null) {
			result = toolbarSearchBoxRenderer.renderInToolbar(request, licenseCode);
		}
		return result;
	}

	/**
	 * Assembles the menu items into one list and renders them inline under the user link, wrapped
	 * in a userLinkContainer div. Both the label and the item set depend on whether Config treats
	 * the user as anonymous.
	 */
	public String getUserLinkAndHistory(HttpServletRequest request, UserDto user, Locale locale) {
		if (user != null) {
			// Anonymous users get a localized label from the message source, while everyone else
			// is shown by the alias name the user manager resolves.
			String userName = Config.isAnonymousUser(user) ? messageSource.getMessage("user.anonymous.label", null, locale)
					: userManager.getAliasName(user);
			// The name is XML-escaped because it becomes the visible text of an HTML link; the
			// link target is the user's URL prefixed with the context path.
			ActionItem userLink = new ActionItem(StringEscapeUtils.escapeXml11(userName), request.getContextPath() + user.getUrlLink());
			userLink.setCssClass("userQuickMenu userLink");
			// Cancelling the default navigation means a click on the user link does not leave the
			// page.
			userLink.setOnClick("return false;");
			setUserPhoto(request, userLink, user);

			Map<String, String> userLinkAttributes = new HashMap<>(1);
			userLinkAttributes.put("data-at", "left bottom+8");
			userLink.setAttributes(userLinkAttributes);
			// The originating request URI is cleaned and HTML-encoded before it is placed after
			// targetURL= in the login and logout links.
			String currentURL = ControllerUtils.getOriginatingRequestUri(request, false, true);
			currentURL = XSSPreventionTools.removeXSSCodeAndHtmlEncode(currentURL);

			List<ActionItem> menuItems = new ArrayList<ActionItem>();
			// One separator instance, flagged as a group title, is added several times to mark
			// group boundaries between the menu sections.
			ActionItem separator = new ActionItem();
			separator.setGroupTitle(true);

			if (!Config.isAnonymousUser(user)) {
				menuItems.add(userProfileActionItemBuilder.createUserProfileActionItem(request, user, licenseCode));

				if (ServiceDeskUserDetector.isServiceDeskEnabledForUser(user, userManager)) {
					menuItems.add(separator);
					ActionItem serviceDeskItem = new ActionItem();
					serviceDeskItem.setLabel(messageSource.getMessage("service.desk.menu.label", null, locale));
					serviceDeskItem.setUrl("/servicedesk/serviceDesk.spr");
					serviceDeskItem.setIcon("/images/newskin/header/icon-service-desk.png");
					menuItems.add(serviceDeskItem);
				}

				menuItems.add(separator);

			/* History */
				ActionItem historyItem = new ActionItem();
				// The history entry keeps a plain URL, but its click handler opens the
				// context-path-prefixed address in an inline popup and returns false to stop the
				// link from navigating.
				historyItem.setLabel(messageSource.getMessage("user.history.label", new String[0], locale));
				historyItem.setUrl("/history.do");
				historyItem.setOnClick("inlinePopup.show('" + request.getContextPath() + "/history.do'); return false;");
				historyItem.setIcon("/images/newskin/header/icon_user_history.png");
				menuItems.add(historyItem);

			/* Account settings */
				ActionItem accountSettingsItem = new ActionItem();
				accountSettingsItem.setLabel(messageSource.getMessage("user.account.settings.label", null, locale));
				accountSettingsItem.setUrl(user.getUrlLink());
				accountSettingsItem.setIcon("/images/newskin/header/icon_user_account_settings.png");
				menuItems.add(accountSettingsItem);

			/* User preferences */
				ActionItem userPreferencesItem = new ActionItem();
				userPreferencesItem.setLabel(messageSource.getMessage("user.preferences.label", null, locale));
				userPreferencesItem.setUrl("/userPreferences.spr");
				userPreferencesItem.setOnClick("inlinePopup.show('" + request.getContextPath() + "/userPreferences.spr'); return false;");
				userPreferencesItem.setIcon("/images/newskin/header/icon_user_preferences.png");
				menuItems.add(userPreferencesItem);

			} else {
				// Anonymous users get only the anonymous profile entry and a separator, then fall
				// through to the shared help, language and login entries below.
				menuItems.add(userProfileActionItemBuilder.createAnonymusUserProfileActionItem(request, user));
				menuItems.add(separator);
			}

        /* Help */
			ActionItem helpItem = new ActionItem();
			helpItem.setLabel(messageSource.getMessage("cb.help.label", null, locale));
			helpItem.setUrl(messageSource.getMessage("cb.help.url", null, locale));
			// Reads the same help URL message again to build the click handler (with the context path, as
			// the popups' URLs need it), so both places always point to the same address.
			helpItem.setOnClick("launch_url('" + request.getContextPath() + messageSource.getMessage("cb.help.url", null, locale) + "'); return false;");
			helpItem.setIcon("/images/newskin/header/icon_user_help.png");
			menuItems.add(helpItem);
			menuItems.add(separator);

			/* Language selectors */
			try {
				// The language menu is built from the browser's request locale rather than the
				// locale argument. A null result adds neither entries nor a trailing separator.
				Map<String, ActionItem> languageSelectors = languageChoiceMenuBuilder.build(request, user, request.getLocale());
				if (languageSelectors != null) {
					for (ActionItem actionItem : languageSelectors.values()) {
						menuItems.add(actionItem);
					}
					menuItems.add(separator);
				}
			} catch (Exception e) {
				// Any failure while building language choices is printed and swallowed, so the
				// rest of the menu still renders without the language entries.
				e.printStackTrace();
			}

			/* Login/Logout */
			if (Config.isAnonymousUser(user)) {
				ActionItem loginItem = new ActionItem(messageSource.getMessage("Login", new String[0], locale),
						"/login.spr?targetURL=" + currentURL);
				loginItem.setIcon("/images/newskin/header/login/icon_login_blue.png");
				menuItems.add(loginItem);
			} else {
				ActionItem logoutItem = new ActionItem(messageSource.getMessage("Logout", new String[0], locale),
						"/logout.spr?targetURL=" + currentURL);
				logoutItem.setIcon("/images/newskin/header/icon_user_logout.png");
				menuItems.add(logoutItem);
			}

			StringBuilder builder = new StringBuilder();
			MenuRenderer menuRenderer = new MenuRenderer(request, messageSource, RequestResourceManager.getInstance(request));
			menuRenderer.setTopItemCSSClass("toolbarTopMenu");
			menuRenderer.setInline(true);
			menuRenderer.renderMenu(builder, null, userLink.renderAsHTMLLink(request, true, true), null,
					"userQuickMenuPopup" + System.currentTimeMillis(), false, menuItems);

			return "<div class=\"userLinkContainer\">" + builder.toString() + "</div>";
		}
		return "";
	}

	/**
	 * Three cases: a named user with a photo gets the photo URL as the icon; a named user without
	 * one gets no icon and rendered name initials instead; an anonymous user gets the default
	 * photo URL. Every URL is prefixed with the context path.
	 */
	private void setUserPhoto(HttpServletRequest request, ActionItem actionItem, UserDto user) {
		if (!Config.isAnonymousUser(user)) {
			if (userPhotoManager.hasPhoto(request, user.getId())) {
				actionItem.setIcon(request.getContextPath() + userPhotoManager.getUserPhotoUrl(user.getId(), false));
			} else {
				actionItem.setIcon(null);
				actionItem.setImageHtmlFragment(userDtoFieldRenderers.renderUserNameInitials(user, "tableIcon"));
			}
		} else {
			actionItem.setIcon(request.getContextPath() + userPhotoManager.getDefaultUserPhotoUrl(false));
		}
	}
}
