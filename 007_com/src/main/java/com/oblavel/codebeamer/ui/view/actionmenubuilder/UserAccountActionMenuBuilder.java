/*
 * Builds the action menu shown for a user account (subject) as seen by the current user. It holds
 * edit-account, own-home-page, send-mail, password-reset, photo and SSH-key entries, each with its
 * own permission check, keyed by the public constants or a literal key. A null subject or one
 * without an id gives an empty map. An anonymous viewer never gets the edit, mail, reset, photo or
 * SSH-key entries. The home-page entry depends only on the viewer being the subject.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;

public class UserAccountActionMenuBuilder extends AbstractActionMenuBuilder<UserDto> {

	/**
	 * Keys in the returned map, public so callers can find or remove a given entry.
	 */
	public static final String USER_HOME_PAGE = "userHomePage";
	public static final String SEND_MAIL_TO_USER = "sendMailToUser";
	public static final String EDIT_USER_ACCOUNT = "editUserAccount";
	public static final String EDIT_USER_PHOTO = "editUserPhoto";
	public static final String EDIT_USER_SSH_KEYS = "editUserSSHKeys";

	@Autowired
	private WikiPageManager wikiPageManager;

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, UserDto subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		if (subject != null && subject.getId() != null) {
			final EntityCache cache = EntityCache.getInstance(user);

			String contextPath = request.getContextPath();
			// Because && binds tighter than ||, this reads: not anonymous, and either
			// account_admin, or the viewer is the subject and holds account_admin_own or the
			// timezone/date-format permission.
			if (!Config.isAnonymousUser(user)
					&& (cache.hasPermission(UserPermission.account_admin)
							|| IdentifiableDto.equals(user, subject) && (cache.hasPermission(UserPermission.account_admin_own)
									|| hasModifyAccessPartOfData(cache)))) {
				final ActionItem editUserAccount = new ActionItem("user.account.edit", contextPath + "/updateUser.spr?user_id=" + subject.getId());
				actions.put(EDIT_USER_ACCOUNT, editUserAccount);
			}

			if (subject.getId().equals(user.getId())) {
				// Building the menu for one's own profile can therefore write data, since the home
				// page is made here when it does not exist yet.
				WikiPageDto userHomePage = wikiPageManager.findOrCreateUserHomePage(user, subject, request); //it will create the wikipage if needed
				if (userHomePage != null) {
					ActionItem action = new ActionItem("user.wikipage.view", contextPath + userHomePage.getUrlLink());
					actions.put(USER_HOME_PAGE, action);
				}
			}

			if (!Config.isAnonymousUser(user)) {
				if (!StringUtils.isBlank(subject.getEmail())) { //In case we have email
					// The address is HTML-escaped before going into the mailto href, which sits in
					// HTML markup.
					ActionItem sendMailToUser = new ActionItem("user.email.send", "mailto:" + HtmlUtils.htmlEscape(subject.getEmail()));
					actions.put(SEND_MAIL_TO_USER, sendMailToUser);
				}

				// A reset needs account_admin, an enabled subject and a non-blank email; the
				// onClick calls requestPasswordReset with the subject id and returns its result.
				if (cache.hasPermission(UserPermission.account_admin) && !subject.isDisabled() && StringUtils.isNotBlank(subject.getEmail())) {
					final ActionItem requestPasswordReset = new ActionItem("user.password.reset.label", "#", "return requestPasswordReset(" + subject.getId() + ");", "user.password.reset.tooltip");
					actions.put("requestPasswordReset", requestPasswordReset);
				}

				// Same admin-or-own-account rule as the edit entry, except that the
				// timezone/date-format permission alone does not qualify.
				if (cache.hasPermission(UserPermission.account_admin) || IdentifiableDto.equals(user, subject) && cache.hasPermission(UserPermission.account_admin_own)) {
					final ActionItem editUserPhoto = new ActionItem("user.photo.edit", contextPath + "/updateUserPhoto?userId=" + subject.getId());
					actions.put(EDIT_USER_PHOTO, editUserPhoto);

					ActionItem editUserSSHKeys = new ActionItem("user.keys.edit", contextPath + "/updateaccountsshkeys.spr");
					actions.put(EDIT_USER_SSH_KEYS, editUserSSHKeys);
				}
			}
		}

		return actions;
	}

	/**
	 * Covers partial self-editing: this one permission makes the edit-account entry appear when
	 * viewing one's own account.
	 */
	private boolean hasModifyAccessPartOfData(final EntityCache cache) {
		return cache.hasPermission(UserPermission.account_modify_own_timezone_dateformat);
	}


}
