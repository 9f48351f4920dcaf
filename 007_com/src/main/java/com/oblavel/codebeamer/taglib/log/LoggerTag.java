package com.oblavel.codebeamer.taglib.log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A base class that implements a generic JSP tag for logging. This tag is
 * different than the standard <log> tag in that it uses the Apache Log4J
 * package for its underlying logging infrastructure.
 */
public abstract class LoggerTag extends BodyTagSupport {

	private static final String INCLUDE_REQUEST_URI_ATTR = "javax.servlet.include.request_uri";
	private static final String INCLUDE_SERVLET_PATH_ATTR = "javax.servlet.include.servlet_path";

	/**
	 * The category name to use when creating a logger.
	 */
	private String category = null;

	/**
	 * The message to log.
	 */
	private String message = null;

	/**
	 * Creates a new JSP LoggerTag.
	 */
	public LoggerTag() {
		super();
	}

	/**
	 * Sets the category name for this tag.
	 * 
	 * @param c
	 *            the category name
	 */
	public void setCategory(final String c) {
		category = c;
	}

	public void setValue(final String msg) {
		setMessage(msg);
	}

	/**
	 * Sets the message to log.
	 * 
	 * @param v
	 *            the message string to log
	 */
	public void setMessage(final String v) {
		message = v;
	}

	/**
	 * Returns the log4j level to log at.
	 * 
	 * @return the log4j logging level
	 */
	protected abstract Level getLevel();

	/**
	 * Logs the message if it is already known.
	 * 
	 * @return {@link #EVAL_BODY_BUFFERED} if the logging level is enabled and
	 *         the message must be read from the body, otherwise {@link #SKIP_BODY}
	 */
	@Override
	public int doStartTag() {
		final Logger logger = getLogger();
		// When the level is disabled the body is never evaluated, so the cost of building the
		// message is skipped.
		if (logger.isEnabledFor(getLevel())) {
			if (message == null) {
				final BodyContent body = getBodyContent();
				if (body != null) {
					message = body.getString();
				}
			}
			// A blank attribute or body counts as no message.
			message = StringUtils.trimToNull(message);
			if (message == null) {
				// With no message yet, the body is buffered so doAfterBody can log its text.
				return EVAL_BODY_BUFFERED;
			}
			logger.log(getLevel(), message);
		}
		return SKIP_BODY;
	}

	/**
	 * For classes that subclass LoggerTag, do the logging.
	 * 
	 * @return the "do after body" result
	 * @throws JspException
	 */
	@Override
	public int doAfterBody() throws JspException {
		final Logger logger = getLogger();
		if (logger.isEnabledFor(getLevel())) {
			if (message == null) {
				final BodyContent body = getBodyContent();
				if (body != null) {
					// The body text is read only when no message attribute was given; an attribute
					// wins over the body.
					message = body.getString();
				}
			}
			message = StringUtils.trimToNull(message);
			if (message != null) {
				logger.log(getLevel(), message);
			}
		}
		return super.doAfterBody();
	}

	/**
	 * Resets the state of this tag, and then invokes the super class
	 * implementation of <code>doEndTag()</code>.
	 * 
	 * @return the "do end tag" result
	 * @throws JspException
	 */
	@Override
	public int doEndTag() throws JspException {
		// Reset the state so the instance can be reused.
		init();

		return super.doEndTag();
	}

	/**
	 * Returns the Logger configured for this tag. If a category name is set via
	 * the {@link #setCategory} method, a logger is returned for that category.
	 * Otherwise, a logger is returned that is named after the enclosing JSP.
	 * 
	 * @return the logger used for this tag
	 */
	protected Logger getLogger() {
		final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		return getLogger(request, category);
	}

	public static Logger getLogger(final HttpServletRequest request, final String category) {
		// Without a category, the logger is named after the included JSP path,
		// with dots replaced so they don't split the category name.
		String tmpCategory = category;
		if (tmpCategory == null) {
			// The servlet path of the include is preferred, with the request URI as the fallback.
			String url = (String) request.getAttribute(INCLUDE_SERVLET_PATH_ATTR);
			if (url == null) {
				url = (String) request.getAttribute(INCLUDE_REQUEST_URI_ATTR);
			}
			if (url != null) {
				// Dots are replaced because log4j uses them to split a category into a hierarchy,
				// so "/a/page.jsp" becomes "/a/page-jsp".
				tmpCategory = url.replace('.', '-');
			}
		}

		if (tmpCategory == null) {
			// Outside an include, and with no category, messages go to the root logger.
			return Logger.getRootLogger();
		} else {
			return Logger.getLogger(tmpCategory);
		}
	}

	/**
	 * Initialize the internal state so a given instance can be recycled.
	 */
	private void init() {
		message = null;
	}
}
