package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.utils.SocketUtils;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Checks the connection to an SMTP server and sends test emails through it.
 */
@Component
public class MailConnectionSupport {
	private static final Logger log = Logger.getLogger(MailConnectionSupport.class);

	/**
	 * Only a TCP connect to the server, closed at once; no SMTP exchange takes place.
	 *
	 * @throws IOException if the server cannot be reached
	 */
	public void testConnection(String host, int port) throws IOException {
		SocketUtils.testConnection(host, port);
	}

	/**
	 * Sends a test email through the given mail server. Subject and content are localized for the
	 * request and name the server's base URL.
	 */
	public void sendTestEmail(HttpServletRequest request, String from, String to, MailServerConfig mailServerConfig, LocationURL locationURL) throws MessagingException {
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		// The base URL is the only message argument, used in both the subject and the content.
		Object[] args = new Object[] {locationURL.getCodeBeamerBaseUrl(true)};
		final String subject = messageSource.getMessage("sysadmin.mail.test.email.subject", args, request.getLocale());
		final String content = messageSource.getMessage("sysadmin.mail.test.email.content", args, request.getLocale());
		// Logs subject and content at info level. The recipient and the server settings are not
		// logged.
		log.info("Sending test email with subject='" + subject + "'" + ", content='" + content + "'");

		// Built from the given configuration on every call, so the test uses exactly the settings
		// passed in.
		MailTransporter transporter = new MailTransporter(mailServerConfig);
		MimeMessage msg = transporter.createMimeMessage();

		// Text only, without multipart. An invalid to or from address throws a MessagingException
		// here, before anything is sent.
		MimeMessageHelper helper = new MimeMessageHelper(msg);
		helper.setTo(to);
		helper.setFrom(from);
		helper.setSubject(subject);
		helper.setText(content);
		transporter.send(msg);
	}
}
