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
 * Validates the UserForm form. Checks field values in {@link com.oblavel.codebeamer.controller.form.UserForm}
 */
public class UserFormValidator implements Validator {
	/**
	 * Validates creating or editing a user: license limits, customer restrictions, email rules for
	 * self-registration, name uniqueness and password policy.
	 */
	private static Logger logger = Logger.getLogger(UserFormValidator.class);

	private UserDao userDao;
	private UserManager userManager;
	private LicenseCode licenseCode;

	public void setUserDao(UserDao dao) {
		this.userDao = dao;
	}

	public void setUserManager(UserManager manager) {
		this.userManager = manager;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	public boolean supports(Class clazz) {
		return UserForm.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		UserForm userForm = (UserForm)target;
		UserDto user = userForm.getUser();

		// Eliminate whitespace from user mail address
		final String email = StringUtils.defaultString(StringUtils.deleteWhitespace(user.getEmail()));
		user.setEmail(email);

		final UserDto oldUser = (user.getId() == null) ? null : userDao.findById(user.getId());
		// Unless the license enables disabling users, the form cannot change the stored status.
		if (oldUser != null && !licenseCode.isEnabled("disableUser")) {
			user.setStatus(oldUser.getStatus()); // preserve user.status from database
		}

		// check license availability for new accounts separately, to avoid proceeding to the remaining validations
		final boolean newAccount = (oldUser == null);
		// A new account beyond the license limit stops all further checks, leaving only the
		// license error.
		if (newAccount && !validateUserAccountRegistration(user, errors)) {
			return;
		}

		if (user.getKind() != null
				&& user.getKind().getUser() == UserType.CUSTOMER
				&& userForm.getRole() != null
				&& !userForm.getRole().isEmpty()) {
			errors.rejectValue("role", "error.customer.groupMember");
		}

		// The license is checked again whenever an active user needs a seat it did not hold
		// before; a new account passes this twice.
		if (user.isActivated() &&
				(oldUser == null ||
				 !oldUser.isActivated() ||
				 !licenseCode.getProductLicense(user).equals(licenseCode.getProductLicense(oldUser)) ||
				 !licenseCode.getUserLicense(user).equals(licenseCode.getUserLicense(oldUser))))
		{
			// new, newly activated or re-licensed user
			if (!validateUserAccountRegistration(user, errors)) {
				return;
			} else if (oldUser != null && user.kindOf(UserType.CUSTOMER)) {
				// check if the user can be converted to a customer user
				try {
					// Any failure here, of whatever type, is shown as an error on the kind field
					// with its message.
					userManager.checkIfCanBeConvertedToCustomer(oldUser, true);
				} catch (Throwable ex) {
					errors.rejectValue("kind", "errors.message", new Object[] { ex.getMessage() }, ex.getMessage());
				}
			}
		}

		// Name and email are only checked for new accounts or a renamed user; the name comparison
		// ignores case, so a case-only change is skipped.
		if (newAccount || !StringUtils.defaultString(user.getName()).equalsIgnoreCase(oldUser.getName())) {
			// for new accounts created by non-admins the email address
			//   must be allowed and
			//   must not match a predefined email pattern provided by an administrator
			// the user name must be unique
			if (newAccount && !userForm.isAccountAdmin()) {
				// validate email address
				if(!userDao.isEmailAddressAllowed(email)) {
					logger.warn("Not allowed email address <" + email + ">");
					errors.rejectValue("user.email", "error.disabled.email.address");
				} else {
					final String expPat = userForm.getDisallowedEmailAddressExpression();
					// An address matching the administrator's expression as a whole is rejected.
					if (StringUtils.isNotBlank(expPat) && email.matches(expPat)) {
						logger.warn("Disallowed expression matches <" + expPat + "> <" + email + ">");
						errors.rejectValue("user.email", "error.disallowed.email.address");
					}
				}
			}

			final UserDto usr = userDao.findByName(user.getName());
			if (usr != null) {
				// user exists with same name found
				if ("inactivation".equals(usr.getStatus())) {
					errors.rejectValue("user.name", "error.user.inactivation");
				} else {
					errors.rejectValue("user.name", "error.user.exists");
				}
			}
		}

		//let's check the password only if it was changed
		if (userForm.isPasswordChanged()) {
			final String passwordExpression = userForm.getPasswordPolicyExpression();
			// A blank policy expression accepts any password; otherwise the whole password, null
			// as empty, must match.
			if ((StringUtils.isNotBlank(passwordExpression) && !StringUtils.defaultString(user.getPassword()).matches(passwordExpression))) {
				// checks if the password matches the password policy
				errors.rejectValue("user.password", "error.user.invalid.password");
			}
		}
	}

	/**
	 * Returns false and rejects on user.name when no seat is left for one more user of this type
	 * and kind.
	 */
	protected boolean validateUserAccountRegistration(UserDto user, Errors errors) {
		if (!licenseCode.isNewUsersAvailable(1, user.getType(), user.getKind())) {
			ProductLicense productLicense = licenseCode.getProductLicense(user);
			UserLicense userLicense = productLicense.getUserLicense(user.getKind());

			Object[] values = new Object[] { productLicense.getType(), userLicense.getType().toString(), userLicense.getLicenses()};
			final String msg = "No further {0} {1} [max. {2}] available";
			errors.rejectValue("user.name", "errors.typed.licenses.exceeded", values, MessageFormat.format(msg, values));
			return false;
		}
		return true;
	}
}
