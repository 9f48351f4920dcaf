/*
 * Decides whether a received message is a bounce and, if so, which recipient address bounced. The
 * message must come from the configured sender, unless that setting is blank. The configured
 * failed-recipients header is tried first. Only if it yields nothing are the plain-text parts from
 * MailParser scanned with a regular expression. Sender, header name, pattern and group index can
 * all be set, which replaces the defaults.
 */
package com.oblavel.codebeamer.inbox;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * The default implementation tries to detect bounced emails.
 */
public class DefaultBouncedEmailDetector implements IBouncedEmailDetector {

	public static final Logger logger = Logger.getLogger(DefaultBouncedEmailDetector.class);

	public static final String AMAZON_BOUNCE_FROM = "MAILER-DAEMON@amazonses.com";
	/**
	 * DOTALL pattern: group 1 is the lazily matched text after rfc822; up to the first newline.
	 * The match also needs a later Diagnostic-Code line carrying either the suppression notice or
	 * smtp; 550.
	 */
	public static final String AMAZON_BOUNCE_PATTERN = "(?s)Final-Recipient:\\s*rfc822;(.*?)\n(.*)((\\QDiagnostic-Code: Amazon SES has suppressed sending to this address because it has a recent history of bouncing as an invalid address\\E)|(Diagnostic-Code:\\s*smtp;\\s*550))";

	// detect bounced emails, which comes from this address
	private String bouncedEmailComesFrom = AMAZON_BOUNCE_FROM;
	/*
	 * We try to find first occurrence of the bounced email address in the body
	 * for example: Final-Recipient: rfc822;user@example.com Diagnostic-Code: smtp;550
	 */
	private Pattern bouncedEmailPattern = Pattern.compile(AMAZON_BOUNCE_PATTERN);
	private int emailGroup = 1; // in the pattern of which group is the email

	public static final String X_FAILED_RECIPIENTS_HEADER = "X-Failed-Recipients";
	private String failedRecipientsHeader = X_FAILED_RECIPIENTS_HEADER;

	@Override
	public String getBouncedEmailAddress(Message message) throws MessagingException, IOException {
		if (message == null) {
			return null;
		}
		
		// A blank sender setting turns the sender check off, so every message is examined.
		boolean fromMatches = StringUtils.isBlank(bouncedEmailComesFrom) || MailUtils.isFrom(message, bouncedEmailComesFrom);
		if (fromMatches == false) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("From address of email is matching, checking header or content");
		}

		String bouncedEmail = getBouncedEmailFromMessageHeader(message);
		if (bouncedEmail != null) {
			return bouncedEmail;
		}

		MailParser mailParser = null;
		// Any failure while parsing the content, not only I/O errors, is logged at info and ends
		// in a null result.
		try {
			mailParser = new MailParser();
			ReceivedMailBean mailBean = mailParser.analyseMailMessage(message);
			List<ReceivedMailBean.Part> plainTexts = mailBean.getPlainTextParts();
			// all plain text parts are checked, the first one containing a bounced email wins
			for(ReceivedMailBean.Part part: plainTexts) {
				String body = part.getBody();
				bouncedEmail = checkEmailBody(body);
				if (bouncedEmail != null) {
					return bouncedEmail;
				}
			}
		} catch (Throwable t) {
			logger.info("Can not extract content from email", t);
		}

		return null;
	}

	protected String checkEmailBody(String body) {
		if (StringUtils.isBlank(body)) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Checking if email body is containing bounce <" + body + ">");
		}
		Matcher matcher = bouncedEmailPattern.matcher(body);
		if (matcher.find()) {
			// If rfc822; is followed by a space, an address and CR LF, the group holds the leading
			// space and the carriage return, and trimToNull strips both. An all-blank group
			// becomes null.
			String bouncedEmail = matcher.group(emailGroup);
			return StringUtils.trimToNull(bouncedEmail);
		}
		return null;
	}

	protected String getBouncedEmailFromMessageHeader(Message message) throws MessagingException {
		// A blank header name skips the header check entirely.
		if (StringUtils.isBlank(failedRecipientsHeader)) {
			return null;
		}

		// if header exist but does not contain the bounced email address. we'll loop
		// later over the content.
		if (logger.isDebugEnabled()) {
			logger.debug("Checking if header <" + failedRecipientsHeader + "> contains bounced email address");
		}
		String[] headers = message.getHeader(failedRecipientsHeader);
		// Only the first header value is used; an empty value falls through to the body scan.
		if (headers != null && headers.length > 0) {
			String email = headers[0];
			if (StringUtils.isNotEmpty(email)) {
				return email;
			}
		}

		return null;
	}

	public String getFailedRecipientsHeader() {
		return failedRecipientsHeader;
	}

	public void setFailedRecipientsHeader(String failedRecipientsHeader) {
		this.failedRecipientsHeader = failedRecipientsHeader;
	}

	public String getBouncedEmailComesFrom() {
		return bouncedEmailComesFrom;
	}

	public void setBouncedEmailComesFrom(String bouncedEmailComesFrom) {
		this.bouncedEmailComesFrom = bouncedEmailComesFrom;
	}

	public String getBouncedEmailPattern() {
		return bouncedEmailPattern == null ? null : bouncedEmailPattern.pattern();
	}

	public void setBouncedEmailPattern(String pattern) {
		// An invalid expression throws PatternSyntaxException here and the previous pattern stays
		// in place.
		this.bouncedEmailPattern = Pattern.compile(pattern);
	}

	public int getEmailGroup() {
		return emailGroup;
	}

	/**
	 * Must name a group that exists in the current pattern. Otherwise a successful match makes
	 * matcher.group throw IndexOutOfBoundsException.
	 */
	public void setEmailGroup(int emailGroup) {
		this.emailGroup = emailGroup;
	}

	@Override
	public String toString() {
		// Lists all fields through reflection, so a logged detector shows its whole configuration.
		return ReflectionToStringBuilder.toString(this);
	}
}
