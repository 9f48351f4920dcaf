package com.oblavel.codebeamer.taglib;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.tags.form.PasswordInputTag;
import org.springframework.web.servlet.tags.form.TagWriter;

public class PasswordTag extends PasswordInputTag {

	/**
	 * Hidden password place holder.
	 */
	private static final String PASSWORD_PLACEHOLDER = ".,#*[];:";

	/**
	 * If true, we render a hidden password place holder in the input field;
	 * If false, we render empty field (to prevent placeholder rendering and submission in the next update).
	 */
	private boolean showPlaceholder = true;

	@Override
	public void setShowPassword(final boolean showPassword) {
		// Whatever value is passed, the real password is never written into the page.
		super.setShowPassword(false);
	}


	public void setShowPlaceholder(final boolean showPlaceholder) {
		this.showPlaceholder = showPlaceholder;
	}

	@Override
	protected void writeValue(final TagWriter tagWriter) throws JspException {
		// never write the real password, only the place holder
		final String value = showPlaceholder ? PASSWORD_PLACEHOLDER : "";
		// The value still goes through processFieldValue like other form fields.
		tagWriter.writeAttribute("value", processFieldValue(getName(), value, getType()));
	}

	/**
	 * Handles the place holder rendered instead of a hidden password.
	 *
	 * During binding it saves the password value in the session.
	 * If the user submits a place holder, it restores the previous password,
	 * or the default password if no previous password was saved.
	 */
	public static abstract class HiddenPasswordHandler {
		public final static Logger logger = Logger.getLogger(HiddenPasswordHandler.class);

		/**
		 * The HTTP request.
		 */
		private HttpServletRequest request;

		/**
		 * The session attribute id.
		 */
		private static final String SESSION_ATTRIBUTE = HiddenPasswordHandler.class.getName() + "lastHiddenPassword";
		/**
		 * The value to use if no password is saved.
		 */
		private String defaultPassword;

		/**
		 * Constructor.
		 *
		 * @param request
		 */
		public HiddenPasswordHandler(final HttpServletRequest request) {
			this.request = request;
		}

		public abstract String getPassword();

		public abstract void setPassword(final String password);

		/**
		 * Saves a submitted real password in the session, or restores the saved one if a place holder was submitted.
		 */
		public void saveHiddenPasswordOnBind() {
			// A blank or placeholder value means the user did not change the password.
			final String password = getPassword();

			if (!isHiddenPassword(password)) {
				logger.info("Saving password to session.");

				// store last password in session
				final HttpSession session = request.getSession(true);
				session.setAttribute(SESSION_ATTRIBUTE, password);
			} else {
				// retain previous password
				resolveHiddenPassword(false);
			}
		}

		/**
		 * Restores the saved password if a place holder was submitted, and removes it from the session.
		 */
		public void resolveHiddenPassword() {
			resolveHiddenPassword(true);
		}

		private void resolveHiddenPassword(boolean remove) {
			final String password = getPassword();
			// Only placeholder or blank values are replaced; a real password is left as it is.
			if (isHiddenPassword(password)) {
				// retain last (unchanged) password
				final HttpSession session = request.getSession(true);
				String lastPassword = (String) session.getAttribute(SESSION_ATTRIBUTE);
				if (remove) {
					session.removeAttribute(SESSION_ATTRIBUTE);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Retrieved last password from session.");
				}

				// using default if no last password.
				if (StringUtils.isBlank(lastPassword)) {
					lastPassword = getDefaultPassword();

					if (logger.isDebugEnabled()) {
						logger.debug("Using default password.");
					}
				}

				setPassword(lastPassword);
			}
		}

		/**
		 * @return the defaultPassword
		 */
		protected String getDefaultPassword() {
			return defaultPassword;
		}

		/**
		 * @param defaultPassword the default password to set
		 */
		public final HiddenPasswordHandler setDefaultPassword(final String defaultPassword) {
			this.defaultPassword = defaultPassword;
			return this;
		}

		private boolean isHiddenPassword(final String password) {
			// Surrounding whitespace is ignored, so " .,#*[];: " still counts as the placeholder.
			return StringUtils.isBlank(password) || (password != null && PASSWORD_PLACEHOLDER.equals(password.trim()));
		}
	}
}
