/*
 * Turns a received message into diagnostic text and checks its senders. dumpEmail parses the
 * message with MailParser into a ReceivedMailBean, then joins the header dump and the body dump.
 * Each dump helper catches its own failures and writes an error text into the result instead of
 * throwing.
 */
package com.oblavel.codebeamer.inbox;

import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class MailUtils {

	/**
	 * Writes one "name=value" line per header; if reading headers fails partway, the lines already
	 * written are kept and the error message is appended.
	 */
	public static String dumpHeaders(Part message) {
		if (message == null) {
			return "Message is null";
		}

		StringBuffer buf = new StringBuffer();
		try {
			Enumeration enumHeaders = message.getAllHeaders();

			while (enumHeaders.hasMoreElements()) {
				Header header = (Header) enumHeaders.nextElement();
				buf.append(header.getName() + "=" + header.getValue());
				buf.append("\n");
			}
		} catch (MessagingException ex) {
			buf.append("Could not get headers:").append(ex.getMessage());
		}

		return buf.toString();
	}

	public static String dumpBody(ReceivedMailBean mailBean) {
		if (mailBean == null) {
			return "Can not extract email body";
		}

		// The bean joins the trimmed, non-blank part bodies, separated by "------" lines.
		return mailBean.dumpBody();
	}

	public static String dumpEmail(Message mailMessage) {
		MailParser parser = new MailParser();
		ReceivedMailBean mailBean = null;
		String body; // parsing may fail, e.g. for a spam message with a corrupted body
		try {
			mailBean = parser.analyseMailMessage(mailMessage);
			body  = dumpBody(mailBean);
		} catch (Exception ex) {
			// Any Exception is caught so that a parse failure still yields the headers, followed
			// by the full stack trace.
			body = "Can not parse email:" + mailMessage + ", Exception:" + ExceptionUtils.getFullStackTrace(ex);
		}

		String emailInfo = dumpHeaders(mailMessage) + "\n" + body;

		return emailInfo;
	}

	/**
	 * Check if an email is from a particular email address
	 * @param message
	 * @param email
	 * @return true if one of the sender addresses equals the email
	 * @throws MessagingException
	 */
	public static boolean isFrom(Message message, String email) throws MessagingException {
		if (message == null || message.getFrom() == null) {
			return false;
		}

		email = StringUtils.trimToEmpty(email);
		Address[] fromAddresses = message.getFrom();
		for (Address address : fromAddresses) {
			String fromAddr = StringUtils.trimToEmpty(MailParser.getEmailAddress(address));
			if (fromAddr.equals(email)) {
				return true;
			}
		}

		return false;
	}
}
