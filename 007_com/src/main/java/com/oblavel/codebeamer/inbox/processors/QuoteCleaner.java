/*
 * Removes quoted earlier messages from the HTML parts of a received reply mail. processEmail
 * stores a QuoteUtils built from the original message in a field that the later helpers read, so
 * cleanBody and the client-specific cleaners depend on processEmail having run first for the same
 * mail. Each HTML body is first cut down to the contents of its body element and tried against
 * Gmail markup. If that changes nothing, Thunderbird or Outlook handling follows, based on the
 * detected client, or else only the reply hint is removed. Outlook 2002–2007 quotes are cut from a
 * start marker to the end of a footer matched by a message-source regexp and replaced with a
 * comment marker, while Thunderbird quotes are cut tag by tag. Outlook 2013+ and Gmail quotes are
 * removed through the jsoup DOM.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

public class QuoteCleaner implements IIncomingEmailProcessor<Boolean> {
	private static final Logger logger = Logger.getLogger(QuoteCleaner.class);
	private QuoteUtils quoteUtils;

	@Autowired
	private MessageSource messageSource;

	private Pattern hintPattern;

	/**
	 * When true (the default), a mail from a client QuoteUtils cannot identify makes processEmail
	 * return FALSE without changing any part.
	 */
	private boolean onlyProcessFromKnownMailClients = true;

	public boolean isOnlyProcessFromKnownMailClients() {
		return onlyProcessFromKnownMailClients;
	}

	public void setOnlyProcessFromKnownMailClients(boolean onlyProcessFromKnownMailClients) {
		this.onlyProcessFromKnownMailClients = onlyProcessFromKnownMailClients;
	}

	public QuoteCleaner(ApplicationContext ctx) {
		// messageSource is injected here, so this call must come before the hint lookup.
		ControllerUtils.autoWire(this, ctx);

		String hintHTMLRegexp = messageSource.getMessage("email.reply.hint.html.regexp", null, Locale.getDefault());
		hintPattern = Pattern.compile(hintHTMLRegexp);
	}

	@Override
	public Boolean processEmail(ReceivedMailBean mailBean, IUserEmailResolvingStrategy userEmailResolvingStrategy) {
		quoteUtils = new QuoteUtils(mailBean.getOriginalMessage());

		if (onlyProcessFromKnownMailClients && quoteUtils.getEmailClients().isEmpty()) {
			logger.info("Unknown mail client, only " + Arrays.toString(QuoteUtils.EmailClient.values()) + " supported. Processing skipped.");
			return Boolean.FALSE;
		}

		for (ReceivedMailBean.Part part : mailBean.getHtmlParts()) {
			String body = part.getBody();
			String cleanedBody = null;
			try {
				cleanedBody = cleanBody(body, mailBean);
			} catch (MessagingException e) {
				// A MessagingException from client detection aborts the rest of the mail. Parts
				// processed before it keep their cleaned bodies.
				throw new CodebeamerRuntimeException(e);
			}
			part.setBody(cleanedBody);
		}

		return Boolean.TRUE;
	}

	/**
	 * Cleans up the HTML body by deleting quotes
	 */

	protected String cleanBody(String body, ReceivedMailBean mailBean) throws MessagingException {
		// Because this runs first, every path returns only the inner body HTML. Even the
		// fallthrough path drops the html and head wrappers.
		body = keepOnlyBody(body);

		// Gmail is detected by content, not by a header. If no Gmail quotes are found, the
		// unchanged string comes back and equals() routes the body on to the client checks. Note
		// that Gmail and Thunderbird results skip the reply-hint removal.
		String modified = cleanBodyGmail(body);
		if (!body.equals(modified)) {
			return modified;
		}
		if (quoteUtils.isThunderbirdMail()) {
			return cleanBodyThunderbird(body);
		}
		if (quoteUtils.isOutlookMail()) {
			return cleanBodyOutlook(body, mailBean);
		}

		body = removeEmailReplyHint(body);

		return body;
	}

	private String removeEmailReplyHint(String body) {
		Matcher matcher = hintPattern.matcher(body);
		if (matcher.find()) {
			body = matcher.replaceFirst("");
		}
		return body;
	}

	protected String keepOnlyBody(String body) {
		// The greedy (.*) runs to the last </body>, and DOTALL spans newlines. Example:
		// "<html><body class=x>\n hi \n</body></html>" gives "hi".
		Pattern bodyPattern = Pattern.compile("(?s)(?i)<body(.*?)>(.*)</body>");
		Matcher bodyMatcher = bodyPattern.matcher(body);
		if (bodyMatcher.find()) {
			String onlyBody = bodyMatcher.group(2);
			onlyBody = onlyBody.trim();
			return onlyBody;
		}

		return body;
	}

	protected String cleanBodyGmail(String body) {
		try {
			Document doc = Jsoup.parse(body);
			// Each element matching any of the three selectors is removed together with its
			// children.
			Elements quotes = doc.select("blockquote.gmail_quote,div.gmail_extra,div.gmail_quote");
			if (quotes.isEmpty()) {
				return body;
			}
			logger.info("Found Gmail specific quotes: removing them");

			if (logger.isDebugEnabled())
				logger.debug("Removing:" + quotes);
			for (Element q : quotes) {
				q.remove();
			}
			// doc.toString() serializes the whole document, so html, head and body wrappers are
			// added back around the content.
			String modified = doc.toString();
			return modified;
		} catch (Throwable th) {
			logger.warn("Failed to clean up Gmail quotes in <" + body + ">", th);
			return body;
		}
	}

	protected String cleanBodyThunderbird(String body) {
		// A blockquote is removed when its opening matches a cite="mid:..." attribute. The
		// callback runs after each removal but acts only on the first, passing the marker position
		// to deleteWroteLine.
		body = deleteQuoteInsideTag(body, "blockquote", "(?s)(?i)<blockquote(.*)cite=\"mid:(.*)\"", new IAfterBlockRemoved() {
			boolean firstBlockQuote = true;

			@Override
			public void afterBlockRemoved(StringBuffer buf, int position) {
				if (firstBlockQuote) {
					quoteUtils.deleteWroteLine(buf, position);
				}
				firstBlockQuote = false;
			}
		});
		return body;

	}

	protected String cleanBodyOutlook(String body, ReceivedMailBean mailBean) throws MessagingException {
		String outlookVersion = quoteUtils.getOutlookVersion();

		if (outlookVersion != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("--- cleaning body for Outlook version:" + outlookVersion + "---");
				logger.debug(body);
				logger.debug("--- end of body ---");
			}
			// "10", "11" and "12" pick the matching cleaner. Any other non-null value goes to the
			// DOM-based 2013+ cleaner. A null version leaves only the hint removal.
			if (outlookVersion.equals("10")) {
				// Outlook 2002
				body = cleanOutlook2002(body);

			} else if (outlookVersion.equals("11")) {
				// Outlook 2003
				body = cleanOutlook2003(body);

			} else if (outlookVersion.equals("12")) {
				// Outlook 2007
				body = cleanOutlook2007(body);
			} else {
				// Outlook 2013 or later
				body = cleanOutlook2013orLater(body);
			}
		}
		body = removeEmailReplyHint(body);
		return body;
	}

	/**
	 * This is matched with matches() against the style with all whitespace stripped. Example:
	 * "border:none; border-top:solid #E1E1E1 1.0pt; padding:3.0pt 0in 0in 0in" becomes
	 * "border:none;border-top:solid#E1E1E11.0pt;padding:3.0pt0in0in0in", which matches.
	 */
	protected String outlook2013QuoteStyleRegexp = "(?s)(?i)border:none;border-top:solid(.*?)pt;padding:([\\d|\\.]+)(.*?)";

	public final static String FOOTER_COPYRIGHT_REGEXP_MESSAGE_KEY = "email.codebeamer.copyright.footer.html.regexp";
	public static final String OUTLOOK_ORIGINAL_MESSAGE_REGEXP = "[-]{3,5}(.*)Original(.*)Message(.*)[-]{3,5}";

	private String cleanOutlook2013orLater(String body) {
		Document doc = Jsoup.parse(body);
		doc.outputSettings().prettyPrint(true);

		Element bodyEl = doc.body();

        // The divs come in document order, so the first matching div found marks the start of the
        // quote.
        Elements divs = bodyEl.select("div");

        Element firstQuoteDiv = findFirstQuoteDiv(divs);

        if (firstQuoteDiv != null) {
            // That div and everything after it in the document are removed.
            deleteFollowingItems(firstQuoteDiv, true);
        }
        return bodyEl.html();
    }

    /**
     * Removes all nodes following the given node, including the following siblings of its ancestors.
     *
     * @param n
     *            node for which following nodes will be removed
     * @param deleteNode
     *            remove the node itself even if it still has children
     */
    private void deleteFollowingItems(Node n, boolean deleteNode) {
        // Siblings are collected before any removal, since removing nodes while following
        // nextSibling would break the chain.
        List<Node> nextSiblings = collectNextSiblings(n);

        removeNodes(nextSiblings);

        Node parent = n.parentNode();

        // An ancestor is kept while it still has children, so content before the quote survives,
        // and the recursion ends at the root, whose parent is null. Example: with body > A > [p,
        // Q, p2], p2 and Q go, then A's later siblings go, and A stays because p remains.
        if (deleteNode || n.childNodeSize() == 0) {
            n.remove();
        }

        if (parent != null) {
            deleteFollowingItems(parent, false);
        }
    }

    private void removeNodes(List<Node> nodes) {
        for (Node n : nodes) {
            n.remove();
        }
    }

    private List<Node> collectNextSiblings(Node n) {
        ArrayList<Node> nextSiblings = new ArrayList<Node>();

        while (n != null) {
            n = n.nextSibling();

            if (n != null) {
                nextSiblings.add(n);
            }
        }
        return nextSiblings;
    }

    private Element findFirstQuoteDiv(Elements divs) {
        Pattern re = Pattern.compile(outlook2013QuoteStyleRegexp);

        for (Element div : divs) {
            String style = div.attr("style");
            if (StringUtils.isBlank(style)) {
                continue;
            }
            style = style.replaceAll("\\s", "");
            if (re.matcher(style).matches()) {
                // found
                return div;
            }
        }
        return null;
    }

	protected String getFooterRegexp() {
		return messageSource.getMessage(FOOTER_COPYRIGHT_REGEXP_MESSAGE_KEY, null, Locale.getDefault());
	}

	protected String cleanOutlook2002(String body) {
		PatternScan scanForParagraphs = new PatternScan("(?s)(?i)<p(.*?)class=MsoNormal(.*?)</p>") {
			private Pattern originalMsgRE = Pattern.compile("(?s)(?i)" + OUTLOOK_ORIGINAL_MESSAGE_REGEXP);

			@Override
			public boolean onFound(String str, Matcher matcher) {
				String matchedStr = str.substring(matcher.start(), matcher.end());
				Matcher matcherOriginalMsg = originalMsgRE.matcher(matchedStr);
				if (matcherOriginalMsg.find()) {
					return true; // found exactly the paragraph we are looking for
				}
				return false;
			}
		};

		boolean found = scanForParagraphs.scan(body);
		if (!found) {
			logger.debug("Start quote block not found, keeping original message.");
			return body;
		}

		// The start is the opening <p of the matched paragraph, so the "Original Message"
		// paragraph is deleted too.
		int startIdx = scanForParagraphs.getLastMatcher().start();

		// The footer is searched from the start of the body, not from startIdx.
		int endIdx = findBottomOfQuote(body);
		if (endIdx == -1) {
			return body;
		}

		return deleteQuoteBetween(body, startIdx, endIdx);
	}

	protected int findBottomOfQuote(String body) {
		// The footer match is extended to the next </p>, so the footer paragraph is deleted along
		// with the quote. "." crosses newlines only if the footer regexp turns that on itself.
		final String regexp = getFooterRegexp() + "(.*?)</p>";

		Pattern endRE = Pattern.compile(regexp);
		Matcher matcherEndRE = endRE.matcher(body);
		if (!matcherEndRE.find()) {
			logger.debug("End quote block not found, keeping original message.");
			return -1;
		}
		return matcherEndRE.end();
	}

	/**
	 * Matches the style of the div that starts the quote in Outlook 2003 HTML mails.
	 */
	protected String outlook2003QuoteDivHeaderRegexp = "(?s)(?i)style=(.*?)'border:none;border-left:solid blue (.*?)pt;padding:(.*?)0(.*?)\\s0(.*?)\\s0(.*?)\\s([\\d|\\.]+)pt";

	protected String cleanOutlook2003(String body) {
		body = cleanOutlookWithStartingDiv(body, outlook2003QuoteDivHeaderRegexp);
		return body;
	}

	/**
	 * Outlook 2007 divs start with style=3D"border:none; border-top:solid
	 * #B5C4DF 1.0pt; padding:3.0pt 0cm 0cm 0cm"
	 */
	protected String outlook2007QuoteDivHeaderRegexp = "(?s)(?i)style=(.*?)'border:none;\\s*border-top:solid(.*?)pt;padding:([\\d|\\.]+)(.*?)\\s(.*?)\\s(.*?)\\s(.*?)'";

	protected String cleanOutlook2007(String body) {
		body = cleanOutlookWithStartingDiv(body, outlook2007QuoteDivHeaderRegexp);
		return body;
	}

	protected String cleanOutlookWithStartingDiv(String body, String headerRegexp) {
		StringBuffer buf = new StringBuffer(body);

		// Only the start offset of the div is used. The end of the deleted range comes from the
		// footer, not from the div's own end.
		final int[] tagposition = SimpleHtmlScanner.findTag(buf, "div", headerRegexp, 0);
		if (tagposition != null) {
			int endIdx = findBottomOfQuote(body);
			if (endIdx != -1) {
				return deleteQuoteBetween(body, tagposition[0], endIdx);
			}
		}
		return body;
	}

	public static interface IAfterBlockRemoved {
		public void afterBlockRemoved(StringBuffer buf, int position);
	}

	protected String deleteQuoteInsideTag(String body, String tag, String tagheaderregexp, IAfterBlockRemoved afterBlockRemovedCallback) {

		int[] tagposition;
		StringBuffer buf = new StringBuffer(body);
		do {
			// Each search restarts at 0 because earlier offsets shift after every replacement. The
			// loop ends when no matching tag is left.
			tagposition = SimpleHtmlScanner.findTag(buf, tag, tagheaderregexp, 0);
			if (tagposition != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Removing '" + tag + "' tag between:" + tagposition[0] + "," + tagposition[1]);
				}
				deleteQuoteBetween(buf, tagposition[0], tagposition[1]);

				if (afterBlockRemovedCallback != null) {
					// tagposition[0] is now where the inserted marker begins. The text before it
					// is unchanged, so the callback can work backwards from there.
					afterBlockRemovedCallback.afterBlockRemoved(buf, tagposition[0]);
				}
			}
		} while (tagposition != null);

		return buf.toString();
	}

	/**
	 * This marker replaces each removed range, so the place of the dropped quote stays visible in
	 * the HTML source.
	 */
	protected String deletedQuoteText = "\n<!-- original quoted message dropped -->";

	/**
	 * Replaces the part of the string between startIdx and endIdx with the dropped-quote marker.
	 */
	protected final String deleteQuoteBetween(String str, int startIdx, int endIdx) {
		StringBuffer buf = new StringBuffer(str);
		deleteQuoteBetween(buf, startIdx, endIdx);
		return buf.toString();
	}

	private void deleteQuoteBetween(StringBuffer buf, int startIdx, int endIdx) {
		// StringBuffer.replace throws if startIdx is negative, past the length or greater than
		// endIdx. An endIdx beyond the length is clamped to the length.
		buf.replace(startIdx, endIdx, deletedQuoteText);
	}

	public void setUserEmailResolver(IUserEmailResolver emailResolver) {
		// NOOP
	}
}
