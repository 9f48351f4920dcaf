/*
 * Produces the user-profile entries for the menu. Each method returns an icon-mode ActionItem
 * whose HTML fragment is the user-profile-information template, or null when the user is not the
 * kind it handles. The anonymous variant shows the default photo and a localized label. The
 * signed-in variant shows a photo or initials, the full name, localized license names, the license
 * company and an optional evaluation warning. The two guards are negations of each other, so for a
 * given user only one of the methods builds an item.
 */
package com.oblavel.codebeamer.ui.view.action;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.table.renderer.UserDtoFieldRenderers;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserProfileActionItemBuilder {

	private final TemplateRenderer templateRenderer;

	private final UserManager userManager;

	private final UserPhotoManager userPhotoManager;

	private final UserDtoFieldRenderers userDtoFieldRenderers;

	private final LocalizedTextRetriever localizedTextRetriever;

	@Autowired
	public UserProfileActionItemBuilder(TemplateRenderer templateRenderer, UserManager userManager, UserPhotoManager userPhotoManager, UserDtoFieldRenderers userDtoFieldRenderers, LocalizedTextRetriever localizedTextRetriever) {
		this.templateRenderer = templateRenderer;
		this.userManager = userManager;
		this.userPhotoManager = userPhotoManager;
		this.userDtoFieldRenderers = userDtoFieldRenderers;
		this.localizedTextRetriever = localizedTextRetriever;
	}

	/**
	 * Returns null for any user that is not anonymous, and the profile link is '#' instead of a
	 * user page.
	 */
	public ActionItem createAnonymusUserProfileActionItem(HttpServletRequest request, UserDto user) {
		ActionItem result = null;
		if (Config.isAnonymousUser(user)) {
			VelocityContext velocityContext = new VelocityContext();
			velocityContext.put("styles", request.getContextPath() + UrlVersioned.buildUrl("/stylesheet/user-profile-information.less"));

			result = new ActionItem();
			// The item is shown as an icon with the hidden-link CSS class, and its visible content
			// comes entirely from the HTML fragment set below.
			result.setActionIconMode(true);
			result.setCssClass("hidden-link");

			velocityContext.put("imageUrl", request.getContextPath() + this.userPhotoManager.getDefaultUserPhotoUrl(true));
			velocityContext.put("userName", this.localizedTextRetriever.getText(request.getLocale(), "sysadmin.userRegistration.anonymousUser.label", ""));
			velocityContext.put("userUrl", "#");

			String userProfileDetails = this.templateRenderer.renderTemplateOnPath("menu/user-profile-information.vm", velocityContext, new TemplateRenderer.Parameters(request.getLocale(), false));
			result.setHtmlFragment(userProfileDetails);
		}

		return result;
	}

	/**
	 * Returns null for the anonymous user. For others, user and licenseCode must be non-null,
	 * since their getters are called without checks.
	 */
	public ActionItem createUserProfileActionItem(HttpServletRequest request, UserDto user, LicenseCode licenseCode) {
		ActionItem result = null;
		if (!Config.isAnonymousUser(user)) {
			VelocityContext velocityContext = new VelocityContext();
			velocityContext.put("styles", request.getContextPath() + UrlVersioned.buildUrl("/stylesheet/user-profile-information.less"));

			result = new ActionItem();
			result.setActionIconMode(true);
			result.setCssClass("hidden-link");

			// With a stored photo the template gets its URL. Otherwise imageMarkup holds the
			// user's rendered initials with the given photo CSS classes.
			if (this.userPhotoManager.hasPhoto(request, user.getId())) {
				velocityContext.put("imageUrl", request.getContextPath() + this.userPhotoManager.getUserPhotoUrl(user.getId(), true));
			} else {
				velocityContext.put("imageMarkup", this.userDtoFieldRenderers.renderUserNameInitials(user, "largePhoto photoBox profilePhoto"));
			}
			velocityContext.put("imageUrl", request.getContextPath() + this.userPhotoManager.getUserPhotoUrl(user.getId(), true));
			// The name is first and last name joined by a space, and by Java string concatenation
			// a null part shows up as "null".
			velocityContext.put("userName", user.getFirstName() + " " + user.getLastName());

			Map<String, UserLicenseType> userLicenses = this.userManager.getUserLicenseTypes(user);
			// License codes are keyed by localized product name, falling back to the code itself.
			// Two codes that localize to the same name collapse into one entry.
			Map<String, UserLicenseType> convertedLicenseSet = new HashMap<>();
			for (String code : userLicenses.keySet()) {
				convertedLicenseSet.put(this.localizedTextRetriever.getText(request.getLocale(), "sysadmin.license.product." + code, code), userLicenses.get(code));
			}
			// Only the names reach the template, joined with '|', so two licenses give "A|B".
			// HashMap key order is not fixed, so the order of the names can vary.
			velocityContext.put("license", StringUtils.join(convertedLicenseSet.keySet(), "|"));
			velocityContext.put("licenseCompany", licenseCode.getCompanyName());
			velocityContext.put("userUrl", request.getContextPath() + user.getUrlLink());

			// The warning is added when the host id is exactly "EVAL" or the "evaluation" feature
			// is enabled. getHostId must not return null here, since equals is called on its
			// result.
			if (licenseCode.getHostId().equals("EVAL") || licenseCode.isEnabled("evaluation")) {
				velocityContext.put("warning", this.localizedTextRetriever.getText(request.getLocale(), "cb.evaluation.warning", ""));
			}

			// The same template as the anonymous entry is rendered in the request locale, and its
			// output becomes the item's fragment.
			String userProfileDetails = this.templateRenderer.renderTemplateOnPath("menu/user-profile-information.vm", velocityContext, new TemplateRenderer.Parameters(request.getLocale(), false));
			result.setHtmlFragment(userProfileDetails);
		}

		return result;
	}
}
