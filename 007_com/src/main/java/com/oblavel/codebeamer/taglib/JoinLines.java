package com.oblavel.codebeamer.taglib;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * TagLib joins the trimmed, non-empty lines of its body into a single line,
 * separated by the new line prefix (a space by default).
 */
public class JoinLines extends BodyTagSupport {

	private String newLinePrefix;
	
	public JoinLines() {
		reset();
	}

	private void reset() {
		newLinePrefix = " ";
	}

	/**
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doAfterBody()
	 */
	public int doAfterBody() throws JspException {
		try {
			BodyContent body = getBodyContent();
			StringBuffer buf = new StringBuffer();

			// Tokenizing on "\n" alone leaves a trailing '\r' on CRLF lines; the per-token trim
			// below removes it. Blank lines yield empty tokens that are skipped, so "a\n\n b \n"
			// becomes "a b".
			StringTokenizer st = new StringTokenizer(body.getString() .trim(), "\n", false);
			while (st.hasMoreTokens()) {
				String s = st.nextToken().trim();
				if (s.length() != 0) {
					// The prefix goes only between lines, never before the first, so an all-blank
					// body prints nothing.
					if (buf.length() != 0) {
						buf.append(newLinePrefix);
					}
					buf.append(s);
				}
			}
			getPreviousOut().print(buf);

		} catch (IOException ex) {
			throw new JspException("IO error: " + ex.getMessage());
		}

		return SKIP_BODY;
	}

	/**
	 * @param prefix text put between the joined lines
	 */
	public void setNewLinePrefix(String prefix) {
		newLinePrefix = prefix;
	}

	/**
	 * @see javax.servlet.jsp.tagext.IterationTag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		// Restores the default prefix because the container may reuse this handler instance for
		// the next tag occurrence.
		reset();
		return super.doEndTag();
	}

}
