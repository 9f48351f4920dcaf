package com.oblavel.codebeamer.installer.step;

import com.oblavel.codebeamer.installer.forms.SystemAdminUserForm;
import com.oblavel.codebeamer.installer.forms.UserForm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;

/**
 * Base of the installer's configuration steps: the checks of the entered user data.
 */
public abstract class AbstractConfigurationStep {

	/**
	 * A user name: letters, digits, '.', '_', '@' and '-'.
	 */
	protected static final Pattern USER_NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}._@-]+");

	/**
	 * One message code for every missing field; the field's label is its argument.
	 */
	private static final String MISSING_FIELD = "post.installer.validation.missing.field.message";

	/**
	 * Checks that the e-mail address and, unless optional, the password are given.
	 *
	 * @param passwordOptional true if a missing password is accepted
	 */
	protected List<MessageResolver> validateEmailAndPassword(SystemAdminUserForm form, boolean passwordOptional) {
		List<MessageResolver> result = new ArrayList<MessageResolver>();
		// isBlank: an address of only whitespace counts as missing.
		if (StringUtils.isBlank(form.getEmail())) {
			result.add(missingField("email", "Email"));
		}
		// isEmpty, unlike the other checks: a password of only spaces is accepted.
		if (!passwordOptional && StringUtils.isEmpty(form.getPassword())) {
			result.add(missingField("password", "Password"));
		}
		return result;
	}

	/**
	 * Checks that the first name is given; the last name may be left empty.
	 */
	protected List<MessageResolver> validateFirstAndLastName(UserForm form) {
		List<MessageResolver> result = new ArrayList<MessageResolver>();
		if (StringUtils.isBlank(form.getFirstName())) {
			result.add(missingField("firstName", "First name"));
		}
		return result;
	}

	private MessageResolver missingField(String source, String label) {
		// The source is the form field that the error is attached to.
		return new MessageBuilder().error().source(source).code(MISSING_FIELD).arg(label).build();
	}

	/**
	 * Closes the connection (if any), ignoring errors.
	 */
	protected void closeQuetly(Connection connection) {
		// Close errors are swallowed, so a failed close never replaces the caller's own result or
		// exception.
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			// NOP
		}
	}
}
