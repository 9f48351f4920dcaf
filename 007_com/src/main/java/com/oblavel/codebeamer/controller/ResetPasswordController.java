package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.event.impl.DefaultUserListener;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Password recovery by mail: {@link #sendResetPasswordEmail} (called by servlet.LostPasswordAction) mails each account a
 * link with a one-time code (kept in the account's {@link UserSetting#PASSWORD_RESET} setting as "code;expiry", like the
 * activation code of {@link ActivateUserController}); the link's page lets the account choose a new password.
 */
@Controller
public class ResetPasswordController {

	/**
	 * Records every reset link sent and every failed password update.
	 */
	private static final Logger logger = Logger.getLogger(ResetPasswordController.class);

	public static final String RESET_PASSWORD_PATH = "/resetPassword.spr";

	private static final String RESET_PASSWORD_JSP = "/account/resetPassword.jsp";

	/** How long a reset link is valid. */
	private static final int VALID_HOURS = 24;

	@Autowired
	private UserDao userDao;

	@Autowired
	private UserManager userManager;

	/**
	 * Stores a new reset code for each account and mails it the link to the reset page.
	 *
	 * @param originator the sender of the mails
	 * @param accounts the accounts (activated, with an email address) to mail
	 */
	public void sendResetPasswordEmail(UserDto originator, List<UserDto> accounts) {
		for (UserDto account : accounts) {
			// Twenty letters and digits from SecureRandom. The user id in the link is plain, so
			// this code is its only secret. It never contains ';', which the "code;expiry" split
			// in findAccount relies on.
			String code = RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
			// Expiry is now plus VALID_HOURS on the server clock; a link mailed at 10:00 stays
			// valid until 10:00 the next day.
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.HOUR_OF_DAY, VALID_HOURS);

			// All of the account's settings are copied so that only the reset entry changes in the
			// map written back.
			Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(account.getId(), null));
			// Each request overwrites the stored code, so only the most recently mailed link is
			// accepted.
			preferences.put(UserSetting.PASSWORD_RESET.getId(), code + ";" + ActivateUserController.EXPIRE_DATE_FORMAT.format(expiry.getTime()));
			userDao.setUserPreferences(account.getId(), preferences);

			Map<String, Object> data = new HashMap<String, Object>();
			// An absolute URL, because the link is opened from a mail client rather than from a
			// page of this server.
			data.put("resetPasswordLink", Config.getCodeBeamerBaseUrl(true) + RESET_PASSWORD_PATH + "?user_id=" + account.getId() + "&code=" + code);
			data.put("validHours", Integer.valueOf(VALID_HOURS));

			logger.info("Sending a password reset link to " + account);
			DefaultUserListener.sendNotificationEmail(originator, Collections.singleton(account), "user_lost_password_notification_script.groovy",
					"user_lost_password_notification_email_subject.vm", "user_lost_password_notification_email_body.vm", account, null, false, data);
		}
	}

	/**
	 * An account administrator's password reset (the account page's menu, UserAccountActionMenuBuilder's
	 * requestPasswordReset): mails the account the link to the reset page, then shows the account's page.
	 */
	@RequestMapping(value = "/requestPasswordReset.spr", method = RequestMethod.POST)
	public String requestPasswordReset(HttpServletRequest request, @RequestParam("user_id") Integer userId) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Only account administrators may start a reset for an account.
		if (!EntityCache.getInstance(user).hasPermission(UserPermission.account_admin)) {
			throw new AccessRightsException(user != null ? user.getName() : null);
		}
		UserDto account = userDao.findById(userId);
		sendResetPasswordEmail(user, Collections.singletonList(account));
		GlobalMessages.getInstance(request).info("user.password.reset.sent", account.getEmail());
		return "redirect:" + account.getUrlLink();
	}

	@RequestMapping(value = RESET_PASSWORD_PATH, method = RequestMethod.GET)
	public String showForm(HttpServletRequest request, @RequestParam(value = "user_id", required = false) Integer userId,
			@RequestParam(value = "code", required = false) String code, Model model) {
		// On an invalid or expired link, findAccount has already queued the error, and the page is
		// shown with a null account.
		UserDto user = findAccount(request, userId, code);
		model.addAttribute("account", user);
		model.addAttribute("code", code);
		return RESET_PASSWORD_JSP;
	}

	@RequestMapping(value = RESET_PASSWORD_PATH, method = RequestMethod.POST)
	public String resetPassword(HttpServletRequest request, @RequestParam(value = "user_id", required = false) Integer userId,
			@RequestParam(value = "code", required = false) String code, @RequestParam(value = "password", required = false) String password,
			@RequestParam(value = "password2", required = false) String password2, Model model) {
		UserDto user = findAccount(request, userId, code);
		model.addAttribute("account", user);
		// The code goes back to the page so that the form posts it again with the new password.
		model.addAttribute("code", code);
		if (user == null) {
			return RESET_PASSWORD_JSP;
		}

		GlobalMessages messages = GlobalMessages.getInstance(request);
		String passwordPolicy = Config.getPasswordPolicyExpression();
		// Only the first failing check is reported: missing password, then mismatch, then policy.
		if (StringUtils.isEmpty(password)) {
			messages.error("user.password.required");
		} else if (!password.equals(password2)) {
			messages.error("user.password.mismatch");
		} else if (StringUtils.isNotBlank(passwordPolicy) && !password.matches(passwordPolicy)) {
			messages.error("error.user.invalid.password", passwordPolicy);
		} else {
			user = new UserDto(user);
			user.setPassword(password);
			ActionData<EnumSet<UserManager.Option>> info = new ActionData<EnumSet<UserManager.Option>>(request);
			// The requester is not logged in. Holding a valid code is what authorizes the change,
			// so the user admin permission check is skipped.
			info.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission));
			try {
				userManager.update(null, user, null, null, info);
			} catch (Exception ex) {
				logger.warn("Resetting the password of " + user + " failed", ex);
				messages.error("user.password.reset.failed", ex.getMessage());
				return RESET_PASSWORD_JSP;
			}

			// the code is used once
			Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
			preferences.put(UserSetting.PASSWORD_RESET.getId(), null);
			userDao.setUserPreferences(user.getId(), preferences);

			messages.info("user.password.reset.done");
			model.asMap().clear();	// the redirect would carry the model (the used code) as query parameters
			return "redirect:/login.spr";
		}
		return RESET_PASSWORD_JSP;
	}

	/**
	 * The activated account whose stored reset code is the given one and has not expired yet; null (with the reason as
	 * a message) otherwise.
	 */
	private UserDto findAccount(HttpServletRequest request, Integer userId, String code) {
		// Settings are read only for an existing, activated account and a non-blank code. In every
		// other case stored stays null and the same "invalid" message results.
		UserDto user = (userId != null ? userDao.findById(userId) : null);
		String stored = null;
		if (user != null && user.isActivated() && StringUtils.isNotBlank(code)) {
			stored = userDao.getUserPreferences(user.getId(), Collections.singletonList(UserSetting.PASSWORD_RESET.getId())).get(UserSetting.PASSWORD_RESET.getId());
		}
		// StringUtils.split returns null for null input, and "code;expiry" gives exactly two
		// parts.
		String[] parts = StringUtils.split(stored, ";");
		if (parts == null || parts.length != 2 || !StringUtils.equals(parts[0], code)) {
			GlobalMessages.getInstance(request).error("user.password.reset.invalid");
			return null;
		}
		try {
			Date expiry = ActivateUserController.EXPIRE_DATE_FORMAT.parse(parts[1]);
			// The link is still accepted at the exact expiry instant, since after() is strict.
			if (new Date().after(expiry)) {
				GlobalMessages.getInstance(request).error("user.password.reset.expired");
				return null;
			}
		} catch (Exception ex) {
			// An expiry that cannot be parsed counts as an invalid link.
			GlobalMessages.getInstance(request).error("user.password.reset.invalid");
			return null;
		}
		return user;
	}
}
