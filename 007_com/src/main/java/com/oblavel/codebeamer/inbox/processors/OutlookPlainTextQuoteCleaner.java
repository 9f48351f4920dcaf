package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;

import java.util.Locale;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

/**
 * Removes the original message from the reply for the with Outlook designed plain-text reply-emails.
 */
public class OutlookPlainTextQuoteCleaner extends RegexpDelete {
	/**
	 * The logger is registered under PlainTextQuoteCleaner, so messages from this class appear
	 * under that logger's name and level.
	 */
	private static final Logger logger = Logger.getLogger(PlainTextQuoteCleaner.class);
	private QuoteUtils quoteUtil;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Matches zero or more CR/LF characters, so the header fields may be on separate lines or run
	 * together.
	 */
	private static final String NEWLINE = "([\\r\\n])*";
	private static final String EN_START_REGEXP_OUTLOOK = NEWLINE + "From:(.*?)" + NEWLINE + "Sent:(.*?)" + NEWLINE + "To:(.*?)" + NEWLINE + "Subject:(.*?)" + NEWLINE;
	private static final String DE_START_REGEXP_OUTLOOK = NEWLINE + "Von:(.*?)" + NEWLINE + "Gesendet:(.*?)" + NEWLINE + "An:(.*?)" + NEWLINE + "Betreff:(.*?)" + NEWLINE;

	public OutlookPlainTextQuoteCleaner(ApplicationContext applicationContext) {
		ControllerUtils.autoWire(this, applicationContext);
	}

	@Override
	public Void processEmail(ReceivedMailBean mailBean) {
		// Built again for every mail, because the Outlook version comes from the original message
		// of the bean being processed.
		this.quoteUtil = new QuoteUtils(mailBean.getOriginalMessage());

		String outlookversion =  null;

		try {
			outlookversion = quoteUtil.getOutlookVersion();
		} catch (MessagingException ex) {
			logger.info("Could not determine if message is from Outlook, skipping processing", ex);
			return null;
		}

		// Mails without an Outlook version are left unchanged.
		if (outlookversion != null) {
			boolean success = false;

			// first try by-language strings
			success |= deleteOutlookQuote(mailBean, outlookversion, EN_START_REGEXP_OUTLOOK);
			// Runs even when the English pass succeeded, because |= does not short-circuit, so a
			// German header is also removed. The combined result is never read.
			success |= deleteOutlookQuote(mailBean, outlookversion, DE_START_REGEXP_OUTLOOK);
		}
		return null;
	}

	/**
	 * Deletes a specific quote from the received-mail-bean representation by regex scan.
	 *
	 * @param mailBean
	 *            The JavaMailBean representation.
	 * @param outlookversion
	 *            The associated Outlook version number (e.g. "12" for 2007).
	 * @param localizedStartRegexp
	 *            The language-specific regexp matching the start of the quote.
     * @return true, if the quote has been deleted.
	 */
	private boolean deleteOutlookQuote(ReceivedMailBean mailBean, String outlookversion, String localizedStartRegexp) {
		String startRegexp = "(?s)(?i)";
		String endRegexp = messageSource.getMessage("email.codebeamer.copyright.footer.plaintext.regexp", null, Locale.getDefault());
		if (StringUtils.isEmpty(endRegexp)) {
			return false;
		}

		// only the plain-text parts are processed
		this.setHTMLParts(false);
		this.setPlainTextParts(true);

		// The greedy (.*) groups let the dashes, "Original" and "Message" be far apart. The lazy
		// group before the footer stops at its first match.
		String quoteRegexp = startRegexp + "[-]{3,5}(.*)Original(.*)Message(.*)[-]{3,5}(.*?)" + endRegexp;
		setRegexp(quoteRegexp);
		if (deleteMatchingParts(mailBean)) {
			return true;
		}

		// Fallback for replies that have no "Original Message" separator and start with the
		// localized From/Sent/To/Subject header.
		quoteRegexp = startRegexp + localizedStartRegexp + "(.*?)" + endRegexp;
		setRegexp(quoteRegexp);
		return deleteMatchingParts(mailBean);
	}
}
