/*
 * Deletes every stretch of text matching a configured regular expression from the HTML and/or
 * plain-text parts of a received email. For each selected part, the body is copied into a buffer.
 * A PatternScan built on the regexp reports each match to a callback that cuts the matched range
 * out of that buffer. The buffer is written back to the part only when the scan reports a match.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;

import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Deletes parts matching given regexp.
 */
public class RegexpDelete extends DefaultEmailProcessor<Void> {

	private static final Logger logger = Logger.getLogger( RegexpDelete.class );

	private String regexp = null;

	private boolean isHTMLParts = true;
	private boolean isPlainTextParts = true;


	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public boolean isHTMLParts() {
		return isHTMLParts;
	}

	public void setHTMLParts(boolean isHTMLParts) {
		this.isHTMLParts = isHTMLParts;
	}

	public boolean isPlainTextParts() {
		return isPlainTextParts;
	}

	public void setPlainTextParts(boolean isPlainTextParts) {
		this.isPlainTextParts = isPlainTextParts;
	}

	@Override
	public Void processEmail( ReceivedMailBean mailBean )
	{
		deleteMatchingParts( mailBean );
		return null;
	}

	/** Override it to change parts processed. By default it processes HTML, plain-text (by settings). */
	protected boolean deleteMatchingParts( ReceivedMailBean mailBean )
	{
		// Becomes true once any part has been rewritten; processEmail ignores this value.
		boolean onceFound = false;
		for (Iterator iParts = mailBean.getParts().iterator() ; iParts.hasNext(); )
		{
			final ReceivedMailBean.Part emailPart = (ReceivedMailBean.Part) iParts.next();
			
			if( isProcessPart( emailPart ))
			{
				// Working copy: deletions go here, while the scan below runs over the part's
				// original, unmodified body string.
				final StringBuffer body = new StringBuffer( emailPart.getBody() );
				PatternScan scanner = new PatternScan( regexp )
				{
					@Override
					public boolean onFound( String str, Matcher matcher )
					{
						if( RegexpDelete.logger.isDebugEnabled() )
							RegexpDelete.logger.debug( "Deleting message part between" + matcher.start()
								+ "," + matcher.end() + " deleted:<"
								+ body.substring(matcher.start(), matcher.end()) + ">" );
						//Delete whole content from 'matcher.start()' to 'matcher.end()'
						body.delete( matcher.start(), matcher.end() );
						// Deletion happens on the copy even when debug logging is off; the log
						// line only reads the range before it is removed.
						return true;
					}
				};

				boolean found = scanner.scan( emailPart.getBody() );
				if( found )
				{
					// Parts with no match keep their body untouched.
					emailPart.setBody( body.toString() );
					onceFound = true;
				}
			}
		}

		return onceFound;
	}

	/** Override it to change processed parts selection */
	protected boolean isProcessPart( ReceivedMailBean.Part emailPart )
	{
		// Example: with isHTMLParts=false, an HTML part is processed only if it also reports
		// itself as plain text.
		return (isHTMLParts && emailPart.isHTML()) || (isPlainTextParts && emailPart.isPlainText());
	}

}
