/*
 * Turns a mail message into diagnostic text and extracts its sender addresses. dumpEmail parses
 * the message with MailParser into a ReceivedMailBean and dumps that bean's body text. It then
 * puts the header lines from dumpHeaders in front, so a parse failure still yields the headers
 * plus a stack trace. getFrom collects the trimmed, non-blank From addresses, and isFrom checks
 * one address against that list.
 */
package com.oblavel.codebeamer.inbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.CollectionUtils;

public class MailUtils {
	/**
	 * Never throws: a null part, or any failure while reading headers, becomes a message in the
	 * returned text. Otherwise it returns one name=value line per header, in the order getHeaders
	 * gives them.
	 */
	public static String dumpHeaders(javax.mail.Part message) {
		if (message == null) {
			return "Message is null";
		}
		StringBuffer buf = new StringBuffer();
		try {
			List<Pair<String, String>> headers = getHeaders(message);
			for (Pair<String, String> header : headers) {
				buf.append(header.getKey()+"="+header.getValue());
				buf.append("\n");
			}
		} catch (Throwable ex) {
			buf.append("Could not get headers:").append(ex.getMessage());
		}
		return buf.toString();
	}

	/**
	 * Returns an immutable empty list for null. Otherwise it returns a new list of name/value
	 * pairs in the order of getAllHeaders, so a header that occurs several times appears once per
	 * occurrence.
	 */
	public static List<Pair<String, String>> getHeaders(Part message) throws MessagingException {
		if (message == null) {
			return Collections.emptyList();
		}
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		Enumeration enumHeaders = message.getAllHeaders();
		while (enumHeaders.hasMoreElements()){
			Header header = (Header)(enumHeaders.nextElement());
			headers.add(Pair.of(header.getName(), header.getValue()));
		}
		return headers;
	}

	public static String dumpBody(ReceivedMailBean mailBean) {
		if (mailBean == null) {
			return "Can not extract email body";
		}
		return mailBean.dumpBody();
	}

	public static String dumpEmail(Message mailMessage) {
		MailParser parser = new MailParser();
		ReceivedMailBean mailBean = null;
		String body;
		try {
			mailBean = parser.analyseMailMessage(mailMessage);
			body = dumpBody(mailBean);
		} catch (Throwable ex) {
			body = "Can not parse email:"+mailMessage+", Exception:"+ExceptionUtils.getFullStackTrace(ex);
		}
		return dumpHeaders(mailMessage)+"\n"+body;
	}

	public static List<String> getFrom(Message message) throws MessagingException {
		List<String> from = new ArrayList<String>();
		if (message == null || message.getFrom() == null) {
			return from;
		}

		for (Address address : message.getFrom()) {
			// Each address is trimmed and blank results are dropped, so the list can be shorter
			// than the message's own From array.
			String fromAddr = StringUtils.trimToEmpty(MailParser.getEmailAddress(address));
			if (!StringUtils.isBlank(fromAddr)) {
				from.add(fromAddr);
			}
		}
		return from;
	}

	/**
	 * Checks whether the given email address is among the senders of the message.
	 * @param message the email message.
	 * @param email the email address to look for.
	 * @return true if the message is from the given address.
	 * @throws MessagingException the exception.
	 */
	public static boolean isFrom(Message message, String email) throws MessagingException {
		List<String> from = getFrom(message);
		if (CollectionUtils.isEmpty(from)) {
			return false;
		}
		// A null email becomes an empty string, which never matches because getFrom drops blanks.
		// The match is exact and case-sensitive, since List.contains uses String.equals.
		email = StringUtils.trimToEmpty(email);
		boolean match = from.contains(email);
		return match;
	}
}
