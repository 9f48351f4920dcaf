/*
 * Serves the installer wizard's AJAX and restart endpoints. Database and mail tests each return a
 * map with a success flag and, on failure or database results, a localized message. The database
 * test delegates fully to InstallerSupport. The mail test first checks the SMTP host and port,
 * then sends a test email. Only when both succeed does it write the form into the stored static
 * configuration. That stored configuration is what the restart endpoint depends on: it exits early
 * when none exists; otherwise it restarts the Spring context, migrates the configuration,
 * re-initializes the application and redirects to the root.
 */
package com.oblavel.codebeamer.installer;

import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.config.installer.StaticConfigurationMigrator;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.controller.MailConnectionSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.installer.forms.DatabaseConnectionForm;
import com.oblavel.codebeamer.installer.forms.SmtpForm;
import com.oblavel.codebeamer.installer.forms.SystemAdminUserForm;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ContextUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
public class PostInstallController {

	/**
	 * the installer support
	 */
	@Autowired
	protected InstallerSupport installerSupport;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	protected MailConnectionSupport mailConnectionSupport;

	@Autowired
	private PropertyFileStaticConfigurationManager staticConfigurationManager;

	/**
	 * Returns true without checking anything; it has no request mapping, so it is not reachable as
	 * an endpoint.
	 */
	@SuppressWarnings("static-method")
	public boolean testConnection() {
		return true;
	}

	/**
	 * Test the provided database connection.
	 * 
	 * @param request
	 * @param databaseForm
	 * @return information about the configured connection: {success, message} 
	 */
	@RequestMapping(value = "/installer/testconnection.spr", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> testConnection(HttpServletRequest request, @RequestBody DatabaseConnectionForm databaseForm) {
		// The DatabaseInfoModel carries the success flag plus either the product name and version
		// or an error message, which become the message arguments below.
		DatabaseInfoModel databaseInfo = installerSupport.testConnection(databaseForm);

		Map<String, Object> connectionStatus = null;
		String message = null;
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
		connectionStatus = new HashMap<String, Object>();
		if (databaseInfo.isConnectionSuccess()) {
			message = messageResolver.getMessage("post.installer.connection.test.success.message", databaseInfo.getDatabaseProductName(), databaseInfo.getDatabaseProductVersion());
		} else {
			message = messageResolver.getMessage("post.installer.validation.database.connection.error", databaseInfo.getErrorMessage());
		}

		connectionStatus.put("success", databaseInfo.isConnectionSuccess());
		// The message is HTML-escaped here, so the client can insert it as markup; success stays a
		// Boolean.
		connectionStatus.put("message", HtmlUtils.htmlEscape(message));

		return connectionStatus;
	}

	/**
	 * Test the configured SMTP mail settings: first the connection to the SMTP host and port,
	 * then sending a test email to the given address.
	 * 
	 * @param request
	 * @param smtpForm collected form data from multiple tab forms of the installer wizard
	 * @param systemAdminForm
	 * @return success true, if connection was successful and the test email was sent
	 */
	@RequestMapping(value = "/installer/testMailSettings.spr", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> testMailSettings(final HttpServletRequest request, @RequestBody final SmtpForm smtpForm, @ModelAttribute final SystemAdminUserForm systemAdminForm) throws CodebeamerException {

		Map<String, Object> connectionStatus = new HashMap<String, Object>();
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

		// Test the smtp connection first
		try {
			// Any exception from the host/port check ends the request with success false and the
			// exception text in the localized message, before any email is sent.
			mailConnectionSupport.testConnection(smtpForm.getHost(), smtpForm.getPort());
		} catch(Exception ex) {
			connectionStatus.put("success", Boolean.FALSE);
			connectionStatus.put("message", messageResolver.getMessage("post.installer.validation.mail.connection.error", ex.getMessage()));

			return connectionStatus;
		}

		try {
			// The LocationURL is built from the form's server scheme, host and port, not from the
			// SMTP fields, and is handed to sendTestEmail with the sender, recipient and a
			// MailServerConfig made from the same form.
			LocationURL	locationURL = new LocationURL();
			locationURL.setHostName(smtpForm.getServerHost());
			locationURL.setPort(smtpForm.getServerPort());
			locationURL.setScheme(smtpForm.getServerScheme());
			mailConnectionSupport.sendTestEmail(request, smtpForm.getFrom(), smtpForm.getTestEmail(), new MailServerConfig(smtpForm), locationURL);
		} catch(Exception ex) {

			connectionStatus.put("success", Boolean.FALSE);
			connectionStatus.put("message", messageResolver.getMessage("post.installer.validation.mail.send.email.error", ex.getMessage()));

			return connectionStatus;
		}

		// the tested settings are the installation's mail settings (the summary shows them, the restart takes them over)
		StaticConfiguration configuration = staticConfigurationManager.load();
		// This is reached only after both tests passed; the loaded configuration keeps its other
		// settings, and only its email part is replaced before saving.
		configuration.setEmailConfig(smtpForm);
		staticConfigurationManager.save(configuration);

		// A successful result has no message key.
		connectionStatus.put("success", Boolean.TRUE);

		return connectionStatus;
	}

	@RequestMapping("/installer/restart.spr")
	public void reloadContext(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// A new manager instance is used here rather than the injected one. If no static
		// configuration exists yet, the method returns without writing or redirecting anything.
		PropertyFileStaticConfigurationManager staticConfigurationManager = new PropertyFileStaticConfigurationManager();
		if (!staticConfigurationManager.exists()) {
			return;
		}

		// clear cached users
		final UserDaoImpl userDao = UserDaoImpl.getInstance();
		// Cached users are dropped before the restart so that none survive into the reloaded
		// context.
		userDao.clearCache();

		ContextUtils.restartContext(applicationContext);

		// migrate the static configuration and re-initialize the application
		applicationContext.getBean(StaticConfigurationMigrator.class).migrate();
		applicationContext.getBean(CodebeamerApplicationInitializer.class).initialize();

		resp.sendRedirect(req.getContextPath());
	}

}
