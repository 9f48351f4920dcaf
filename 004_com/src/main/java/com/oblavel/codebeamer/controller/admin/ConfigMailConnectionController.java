/*
 * Edits and saves the outgoing mail settings. Each submit is bound into a ConfigMailCommand and
 * checked in onBindAndValidate, which can probe the SMTP server, send a test message, and verify
 * the sender address and the local host name. A binding error skips all of these checks. A submit
 * carrying sendTestEmail is treated as a form change, so it only runs the checks and redisplays
 * the form. Any other valid submit reaches onSubmit, which copies the settings into Config and
 * saves them.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class ConfigMailConnectionController extends CancellableFormController {
	
	private static final Logger log = Logger.getLogger(ConfigMailConnectionController.class);
	
	private MessageSource messageSource;

	
	public ConfigMailConnectionController() {
		setCommandClass(ConfigMailCommand.class);
	}
	
	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBindAndValidate(request, command, errors);
		ConfigMailCommand myCommand = (ConfigMailCommand) command;
		
		// May be null; it supplies the default test recipient and, for a test email, the locale
		// and the fallback sender.
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		if (!errors.hasErrors()) {
			boolean sendTestEmail = isSendTestEmailSubmit(request);
			// A host name of "#" means that sending mail is disabled
			boolean emailDisabled = "#".equals(myCommand.getMailServerConfig().getHost());

			// A blank recipient defaults to the current user's email, so an empty field turns into
			// the address on the user's profile.
			if (user!=null && StringUtils.isBlank(myCommand.getTestEmailAddress())) {
				myCommand.setTestEmailAddress(user.getEmail());
			}
			
			// The probe runs when the checkbox is set or a test email is requested, but never
			// while mail is disabled.
			if (!emailDisabled && (myCommand.isCheckConnection() || sendTestEmail)) {
				checkConnection(user, StringUtils.trimToNull(myCommand.getTestEmailAddress()), myCommand.getMailServerConfig(), myCommand.getLocationURL(), errors,
								sendTestEmail, GlobalMessages.getInstance(request));
			}
			
			// Requesting a test email while mail is disabled is reported as an error on the host
			// field.
			if (sendTestEmail && emailDisabled) {
				errors.rejectValue("mailServerConfig.host", "sysadmin.mail.enter.valid.hostname");
			}
			
			String mailMessageFrom = myCommand.getMailServerConfig().getFromAddress();
			// An empty sender is allowed; only a non-empty sender must be a valid address.
			if (StringUtils.isNotEmpty(mailMessageFrom) && !MailMessage.isValidAddress(mailMessageFrom)) {
				errors.rejectValue("mailServerConfig.fromAddress", "sysadmin.mail.invalid.email.address", new Object[] {mailMessageFrom}, "Invalid email address");
			}
			
			String localHostName = myCommand.getLocationURL().getHostName();
			try {
				// Resolving the location URL's host name checks that the name is known; an unknown
				// name raises UnknownHostException, which is an IOException.
				InetAddress.getByName(localHostName);
			} catch (IOException ex) {
				errors.rejectValue("locationURL.hostName", "sysadmin.mail.wrong.hostname", new Object[] { localHostName }, "invalid host name");
			}
		}
	}

	/**
	 * A test-email submit redisplays the form with its messages and never saves the configuration.
	 */
	@Override
	protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
		return isSendTestEmailSubmit(request);
	}

	/**
	 * Validation is never suppressed for a test-email submit, so the checks above still run; for
	 * other submits the superclass decides.
	 */
	@Override
	protected boolean suppressValidation(HttpServletRequest request,
			Object command) {
		return super.suppressValidation(request, command) && !isSendTestEmailSubmit(request);
	}

	private boolean isSendTestEmailSubmit(HttpServletRequest request) {
		return request.getParameter("sendTestEmail")!=null;
	}

	/**
	 * Checks that the SMTP server is reachable and optionally sends a test email.
	 * Problems are reported into the errors parameter.
	 */
	private void checkConnection(UserDto user, final String to, MailServerConfig mailServerConfig, LocationURL locationURL, BindException errors, boolean sendTestEmail, GlobalMessages globalMessages) {
		String server = mailServerConfig.getHost();
		int port = mailServerConfig.getPort();
		try {
			log.debug("Trying to connect to SMTP server <" + server + ">");

			// A bare TCP connect with a 2000 ms timeout tests reachability only, and the socket is
			// closed straight away.
			Socket sock= new Socket();
			sock.connect(new InetSocketAddress(server, port), 2000);
			sock.close();
			log.info("Connection was successful.");
			if (sendTestEmail) {
				// With no recipient, the failed test is reported against the checkConnection
				// field.
				if (StringUtils.isEmpty(to)) {
					errors.rejectValue("checkConnection", "error.smtp.test.failed.user.has.no.email");
				}
				else {
					sendTestEmail(user, to, mailServerConfig, locationURL, globalMessages);
				}
			}
		} catch (UnknownHostException ex) {
			// UnknownHostException is caught before its superclass IOException so that it gets its
			// own message; these connection errors are global and not tied to a field.
			log.info("Connection is failed:", ex);
			errors.reject("error.net.unknown.host", new Object[] { server }, "Unknown host");
		} catch (IOException ex) {
			log.info("Connection is failed:", ex);
			errors.reject("error.io.error", new Object[] {ex.getMessage()}, ex.getMessage());
		} catch (Exception ex) {
			// Any other exception, such as a MessagingException from sending the test email,
			// becomes a sending-failed error that carries its message.
			log.info("Connection is failed:", ex);
			errors.reject("sysadmin.mail.error.sending.failed", new Object[] {ex.getMessage()}, ex.getMessage());
		}
	}

	private void sendTestEmail(UserDto user, final String to, MailServerConfig mailServerConfig, LocationURL locationURL, GlobalMessages globalMessages) throws MessagingException {
		// Subject and body come from the message source in the user's locale, and both receive the
		// base URL as their argument.
		Locale loc = user.getLocale();
		Object[] args = new Object[] {locationURL.getCodeBeamerBaseUrl(true)};
		final String subject = messageSource.getMessage("sysadmin.mail.test.email.subject", args, loc);
		final String content = messageSource.getMessage("sysadmin.mail.test.email.content", args, loc);
		log.info("Sending test email with subject='" + subject + "'" + ", content='" + content + "'");
		MailTransporter transporter = new MailTransporter(mailServerConfig);
		MimeMessage msg = transporter.createMimeMessage();
		
		MimeMessageHelper helper = new MimeMessageHelper(msg);
		helper.setTo(to);
		// The configured sender is used when set; otherwise a default sender derived from the user
		// is used.
		if (StringUtils.isNotEmpty(mailServerConfig.getFromAddress())) {
			helper.setFrom(mailServerConfig.getFromAddress());
		}
		else {
			helper.setFrom(EmailNotifications.getFromAddressWithDefault(user));
		}
		helper.setSubject(subject);
		helper.setText(content);
		transporter.send(msg);
		// Success is reported as a global info message that names the recipient.
		globalMessages.info("sysadmin.mail.test.email.check.mailbox.msg", to);
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		ConfigMailCommand myCommand = (ConfigMailCommand) command;
		log.info("Saving mail configuration: " + myCommand);
		// The settings go into Config before the save; an IOException from the save is shown as a
		// global error, and the form is redisplayed instead of the success view.
		Config.setMailServerConfig(myCommand.getMailServerConfig());
		Config.setLocationURL(myCommand.getLocationURL());
		try {
			Config.save();
		}
		catch (IOException ex) {
			logger.warn("Could not save configuration "+myCommand, ex);
			GlobalMessages.getInstance(request).error("error.io.error", ex.getMessage());
			return showForm(request, response, errors);
		}
		return new ModelAndView(getSuccessView());
	}
	

	/**
	 * Must be set before any test email is sent, because sendTestEmail reads its subject and body
	 * from it.
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
