/*
 * Strips quoted reply text from the plain-text parts of a received mail. processEmail walks each
 * plain-text part, and processEmailPart rewrites its body in three passes: it drops lines that
 * begin with a quote character, removes the first match of the reply-hint pattern, then collapses
 * runs of empty lines. The constructor compiles the hint pattern from the message source right
 * after autowiring. When the first quoted line of a Thunderbird mail is reached, the output built
 * so far is passed to QuoteUtils.deleteWroteLine at its end position.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

public class PlainTextQuoteCleaner extends DefaultEmailProcessor<Void> {
	private static final Logger logger = Logger.getLogger(PlainTextQuoteCleaner.class);

	/**
	 * Each single character of this string is a separate quote marker. The default ">" makes only
	 * lines that start with ">" count as quotes.
	 */
	private String quoteStartCharacters = ">";

	@Autowired
	private MessageSource messageSource;

	private Pattern hintPattern;

	public PlainTextQuoteCleaner(ApplicationContext applicationContext) {
		// Autowiring must come first because messageSource is null until it is injected, and the
		// hint lookup below reads it.
		ControllerUtils.autoWire(this, applicationContext);

		String hintHTMLRegexp = messageSource.getMessage("email.reply.hint.plaintext.regexp", null, Locale.getDefault());
		hintPattern = Pattern.compile(hintHTMLRegexp);
	}

	/**
	 * @return the quote start characters
	 */
	public String getQuoteStartCharacters() {
		return quoteStartCharacters;
	}

	/**
	 * @param quoteStartCharacters
	 *            the quote start characters to set
	 */
	public void setQuoteStartCharacters(String quoteStartCharacters) {
		this.quoteStartCharacters = quoteStartCharacters;
	}

	@Override
	public Void processEmail(ReceivedMailBean mailBean) {
		Iterator<ReceivedMailBean.Part> iPlainTextParts = mailBean.getPlainTextParts().iterator();
		while (iPlainTextParts.hasNext()) {
			ReceivedMailBean.Part emailPart = iPlainTextParts.next();
			processEmailPart(emailPart);
		}
		return null;
	}

	/**
	 * Non-plain-text parts are left untouched and give false. The order of the passes matters:
	 * blank lines left behind where quotes were dropped are merged only because compression runs
	 * last.
	 */
	protected boolean processEmailPart(ReceivedMailBean.Part emailPart) {
		if (emailPart.isPlainText()) {
			String body = emailPart.getBody();
			body = dropQuotedLines(emailPart, body);
			body = removeEmailReplyHint(body);

			body = compressDuplicateEmptyLines(body);

			emailPart.setBody(body);
			return true;
		}
		return false;
	}

	private String dropQuotedLines(ReceivedMailBean.Part emailPart, String body) {
		// Kept lines are re-joined with "\n" whatever the original separators were, so CRLF bodies
		// come back as LF with a trailing newline.
		BufferedReader lineReader = new BufferedReader(new StringReader(body));
		StringBuffer out = new StringBuffer(body.length());
		try {
			boolean firstQuoteLine = true;
			String line;
			while ((line = lineReader.readLine()) != null) {

				boolean quote = isQuote(line);
				if (!quote) {
					out.append(line).append("\n");
					continue;
				}

				// Only the first quoted line in the whole body triggers this check. The flag stays
				// false afterwards, even across separate quote blocks.
				if (firstQuoteLine) {
					QuoteUtils quoteUtils = new QuoteUtils(emailPart.getReceivedMailBean().getOriginalMessage());
					if (quoteUtils.isThunderbirdMail()) {
						// out.length() is the position just after the last kept line, so the text
						// directly before the first quote is what gets examined.
						quoteUtils.deleteWroteLine(out, out.length());
					}
				}

				firstQuoteLine = false;
			}
		} catch (IOException e) {
			logger.debug("Exception when reading message body of " + emailPart);
			return body;
		}
		return out.toString();
	}

	/**
	 * Removes duplicate empty lines from the String.<br>
	 * This is needed by thunderbird to remove the empty line between the "... wrote:" line and the quote.
	 */
	String compressDuplicateEmptyLines(String body) {
		BufferedReader lineReader = new BufferedReader(new StringReader(body));
		StringBuffer out = new StringBuffer(body.length());
		try {
			boolean lastEmpty = false;
			// An empty line is skipped only when the previously written line was also empty.
			// Example: lines "a", "", "", "b" give "a\n\nb\n".
			for (String line = null; (line = lineReader.readLine()) != null;) {
				boolean emptyLine = StringUtils.isEmpty(line);
				if (emptyLine && lastEmpty) {
					continue;
				}
				out.append(line).append("\n");
				lastEmpty = emptyLine;
			}
		} catch (IOException e) {
			return body;
		}
		return out.toString();
	}

	private String removeEmailReplyHint(String body) {
		Matcher matcher = hintPattern.matcher(body);
		if (matcher.find()) {
			// Only the first occurrence of the hint is removed.
			body = matcher.replaceFirst("");
		}
		return body;
	}

	protected boolean isQuote(String line) {
		// Each character is tested on its own. With ">|", the line "|foo" counts as a quote. An
		// empty line never matches, and an empty marker string makes no line a quote.
		for (int i = 0; i < quoteStartCharacters.length(); i++) {
			String q = quoteStartCharacters.substring(i, i + 1);
			if (line.startsWith(q)) {
				return true;
			}
		}
		return false;
	}
}
