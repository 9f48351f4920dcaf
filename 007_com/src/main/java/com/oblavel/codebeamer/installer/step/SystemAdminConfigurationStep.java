/*
 * Backs the installer step where the first system administrator account is entered.
 * createSystemAdminForm prefills the form, and validateSystemAdminForm checks it and normalises
 * the user name. storeSystemAdminConfig then writes the values, plus a remote API URL taken from
 * the current request's port, into the static configuration. Each store reloads the whole
 * configuration from the manager, changes it, and saves it back.
 */
package com.oblavel.codebeamer.installer.step;

import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.config.installer.StaticInstallation;
import com.oblavel.codebeamer.config.installer.StaticSystemAdminConfig;
import com.oblavel.codebeamer.installer.forms.LicenseUserForm;
import com.oblavel.codebeamer.installer.forms.SystemAdminUserForm;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;
import org.springframework.stereotype.Component;
import org.springframework.webflow.context.ExternalContext;

@Component("systemAdminConfigurationStep")
public class SystemAdminConfigurationStep extends AbstractConfigurationStep {

	private static final String remoteUrlTemplate = "http://localhost:%d/cb/remote-api";
	private PropertyFileStaticConfigurationManager configurationManager;

	@Autowired
	public SystemAdminConfigurationStep(PropertyFileStaticConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	/**
	 * Copies the email from the license step only if it contains "@". A null or address-less email
	 * leaves the field empty.
	 */
	public SystemAdminUserForm createSystemAdminForm(LicenseUserForm licenseUserForm) {
		SystemAdminUserForm userFormModel = new SystemAdminUserForm();

		if (StringUtils.contains(licenseUserForm.getEmail(), "@")) {
			userFormModel.setEmail(licenseUserForm.getEmail());
		}

		return userFormModel;
	}

	/**
	 * Reads the full configuration first, so saving rewrites it with only the admin fields and
	 * possibly the remote URL changed. The remote URL is left as it was when there is no external
	 * context or no native request.
	 */
	public void storeSystemAdminConfig(SystemAdminUserForm model, ExternalContext context) throws IOException, CodebeamerException {
		StaticConfiguration configuration = configurationManager.load();

		StaticSystemAdminConfig systemAdminConfig = configuration.getSystemAdminConfig();
		systemAdminConfig.setEmail(model.getEmail());
		systemAdminConfig.setFirstName(model.getFirstName());
		systemAdminConfig.setLastName(model.getLastName());
		systemAdminConfig.setPassword(model.getPassword());
		systemAdminConfig.setUserName(model.getUserName());

		if (context != null) {
			// The native request is cast to a servlet request, so this assumes the flow runs in a
			// servlet container.
			HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
			if (request != null) {
				StaticInstallation installation = configuration.getInstallation();
				installation.setRemoteURL(String.format(remoteUrlTemplate, request.getServerPort()));
			}
		}

		configurationManager.save(configuration);
	}

	/**
	 * Collects every problem instead of stopping at the first one; an empty list means the form is
	 * valid. It also trims the user name on the form itself, so a later store saves the trimmed
	 * value.
	 */
	public List<MessageResolver> validateSystemAdminForm(SystemAdminUserForm form) {
		List<MessageResolver> result = new ArrayList<MessageResolver>();

		// Email, password and name checks come from the base class; false is passed through as
		// given.
		result.addAll(validateEmailAndPassword(form, false));
		result.addAll(validateFirstAndLastName(form));

		// Trims before checking, so a name of only spaces is reported as missing rather than as
		// badly formed.
		form.setUserName(StringUtils.trimToEmpty(form.getUserName()));

		if (StringUtils.isBlank(form.getUserName())) {
			result.add(new MessageBuilder().error().source("userName")
					.code("post.installer.validation.missing.field.message").arg("User name").build());
		} else {
			// The whole trimmed name must match the inherited USER_NAME_PATTERN; a partial match
			// is not enough.
			Matcher matcher = USER_NAME_PATTERN.matcher(form.getUserName());

			if (!matcher.matches()) {
				result.add(new MessageBuilder().error().source("userName").code("user.name.required").build());
			}
		}

		return result;
	}
}
