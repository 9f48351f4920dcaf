/*
 * Validates a user form before it is saved, for both new and existing accounts. An account counts
 * as new when it has no id or no stored user matches that id. The validator normalizes the email
 * in place and keeps the stored status unless the license allows disabling users. It then checks
 * license capacity, customer group membership, email and name rules on create or rename, and the
 * password policy. A failed license check ends validation early, while the other checks keep
 * adding errors. The DAO, the manager and the license code come from setters and must be set
 * first.
 */
package com.oblavel.codebeamer.validator;

import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Form validator for <code>UserForm</code>.
 *  - validates uniqueness of user name 
 */
public class UserFormValidator implements Validator {
	private static Logger logger = Logger.getLogger(UserFormValidator.class);

	private UserDao userDao;

	private UserManager userManager;

	private LicenseCode licenseCode;

	public void setUserDao(UserDao dao) {
		userDao = dao;
	}

	public void setUserManager(UserManager manager) {
		userManager = manager;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public boolean supports(Class clazz) {
		return UserForm.class.equals(clazz);
	}

	public void validate(Object target, Errors errors) {
		UserForm userForm = (UserForm) target;
		UserDto user = userForm.getUser();

		// Removes all whitespace and turns null into empty text, so later email matching never
		// sees null; for example, " a b " becomes "ab".
		String email = StringUtils.defaultString(StringUtils.deleteWhitespace(user.getEmail()));
		user.setEmail(email);

		UserDto oldUser = (user.getId() == null ? null : userDao.findById(user.getId()));
		// Without the disableUser feature the form cannot change the status, because the stored
		// value overwrites whatever was submitted.
		if (oldUser != null && !licenseCode.isEnabled("disableUser")) {
		    user.setStatus(oldUser.getStatus());
		}
		
		boolean newAccount = oldUser == null;

		if (newAccount && !validateUserAccountRegistration(user, errors)) {
			return;
		}

		if (user.getKind() != null && user.getKind().getUser() == UserType.CUSTOMER && userForm.getRole() != null && !userForm.getRole().isEmpty()){
		    errors.rejectValue("role", "error.customer.groupMember");
        }

		// License capacity is checked again when an active account is new, was inactive before, or
		// changes its product or user license.
		if (user.isActivated() && (oldUser == null || !oldUser.isActivated()
				|| !licenseCode.getProductLicense(user).equals(licenseCode.getProductLicense(oldUser))
				|| !licenseCode.getUserLicense(user).equals(licenseCode.getUserLicense(oldUser)))) {
			if (!validateUserAccountRegistration(user, errors)) {
				return;
            }
            if (oldUser != null && user.kindOf(UserType.CUSTOMER)) {
                try {
                    userManager.checkCustomer(oldUser, true);
                } catch (Throwable ex) {
                    errors.rejectValue("kind", "errors.message", new Object[]{ex.getMessage()}, ex.getMessage());
                }
            }
		}

		// For an existing user, a null name is treated as empty and compared ignoring case, so
		// changing only the letter case skips these checks.
		if  (newAccount || !StringUtils.defaultString(user.getName()).equalsIgnoreCase(oldUser.getName())) {
			
			if (newAccount && !userForm.isAccountAdmin()) {
				if (!userDao.isEmailAddressAllowed(email)) {
					logger.warn("Not allowed email address <" + email + ">");
					errors.rejectValue("user.email", "error.disabled.email.address");
				} else {
					final String expPat = userForm.getDisallowedEmailAddressExpression();

					// The pattern must match the whole address, because that is how String.matches
					// works.
					if (StringUtils.isNotBlank(expPat) && email.matches(expPat)) {
						logger.warn("Disallowed expression matches <" + expPat + "> <" + email + ">");
						errors.rejectValue("user.email", "error.disallowed.email.address");
					}
				}
			}
			
			UserDto usr = userDao.findByName(user.getName());
			if (usr != null) {
				// A name that is already taken is reported with a different code when its holder
				// is still in inactivation status.
				if ("inactivation".equals(usr.getStatus())) {
					errors.rejectValue("user.name", "inactivation", "User name is under activation.");
				} else {
					errors.rejectValue("user.name", "existing", "User name already exists.");
				}
			}
		}
		
		if (userForm.isPasswordChanged()) {
			final String passwordExpression = userForm.getPasswordPolicyExpression();

			if (StringUtils.isNotBlank(passwordExpression)) {
				if (!StringUtils.defaultString(user.getPassword()).matches(passwordExpression)) {
					errors.rejectValue("user.password", "invalidPassword", "Illegal password according to current policy.");
				}
			}
		}
	}
	
	/**
	 * Asks the license for room for one more user of this type and kind. When there is no room,
	 * the message is filled with the type, the kind and the license limit.
	 */
	protected boolean validateUserAccountRegistration(UserDto user, Errors errors) {
		if (!licenseCode.isNewUsersAvailable(1, user.getType(), user.getKind())) {
			ProductLicense type = licenseCode.getProductLicense(user);
			UserLicense kind = type.getUserLicense(user.getKind());
			Object[] values = new Object[] { type.getType(), kind.getType().toString(), kind.getLicenses() };
			String msg = "No further {0} {1} [max. {2}] available";
			errors.rejectValue("user.name", "errors.typed.licenses.exceeded", values, MessageFormat.format(msg, values));

			return false;
		}

		return true;
	}
}
