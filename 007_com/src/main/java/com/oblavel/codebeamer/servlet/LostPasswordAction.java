/*
 * Handles the lost-password form. A request with a "send" parameter looks up accounts by the
 * trimmed user name or email, keeps only activated accounts that have an email address, and asks
 * the injected reset-password controller to mail them. A request without "send" only shows the
 * form. A cancelled request, or a setup that does not allow mailing lost passwords, goes to the
 * "cancel" forward before anything else runs.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ResetPasswordController;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.springframework.beans.factory.annotation.Autowired;

public class LostPasswordAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(LostPasswordAction.class);
	
	@Autowired
	private UserDao userDao;
	
	@Autowired
	private LdapRealmConfigurator ldapRealmConfigurator;

	@Autowired
	private ResetPasswordController resetPasswordController;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {

		// validate access
		if (isCancelled(request) || !Config.isSendLostPasswordPerMailAllowed(ldapRealmConfigurator)) {
			return mapping.findForward("cancel");
		}
		// Without the "send" parameter the form is only being shown, so no lookup or validation
		// happens.
		if (request.getParameter("send") != null) {
			DynaActionForm form = (DynaActionForm) actionForm;
			String userName = StringUtils.trimToNull(form.getString("user"));
			String email = StringUtils.trimToNull(form.getString("email"));
			ActionMessages errors = getErrors(request);

			// trimToNull turns blank input into null, so two blank fields give this error instead
			// of a lookup.
			if (userName == null && email == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE,
						new ActionMessage("login.lost.account"));
			} else {
				// An empty list after filtering gets the same not-found message as no match at
				// all.
				List<UserDto> users = filterAccounts(userDao.findByNameOrEmail(userName, email));
				if (!users.isEmpty()) {
					sendPassword(users);

					return mapping.findForward("success");
				} else {
					errors.add(ActionMessages.GLOBAL_MESSAGE,
							new ActionMessage("login.lost.not_found"));
				}
			}

			saveErrors(request, errors);
			return mapping.findForward("failure");
		} else {
			return mapping.findForward("populate");
		}
	}

	/**
	 * Skipped accounts are only logged, so the user cannot tell a filtered account from a missing
	 * one.
	 */
	private List<UserDto> filterAccounts(List<UserDto> accounts) {
		List<UserDto> result = new ArrayList<UserDto>();
		for(UserDto account : accounts) {
			if(StringUtils.isBlank(account.getEmail())) {
				log.info("Cannot send lost password: email address is not avilable ("+account+")");
				continue;
			}
			if(!account.isActivated()) {
				log.info("Cannot send lost password: account is not activated (" + account + ")");
				continue;
			}
			result.add(account);
		}
		return result;
	}

	/**
	 * One call sends the reset email to every matched account, from a fixed sender name and the
	 * configured registration notification address.
	 */
	private void sendPassword(List<UserDto> accounts) {
		UserDto originator = new UserDto();
		originator.setName("Password recovery");
		originator.setEmail(Config.getRegistrationNotificationSender());
		resetPasswordController.sendResetPasswordEmail(originator, accounts);
	}
}
