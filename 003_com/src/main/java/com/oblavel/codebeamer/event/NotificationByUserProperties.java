/*
 * Holds regular expressions over a user's phone, country and e-mail together with an extra
 * notification address, and tests whether a user matches them. expressionMatches checks phone,
 * then country, then e-mail and stops at the first match; a blank expression or a blank user value
 * never matches.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang.StringUtils;

public class NotificationByUserProperties {
	private String emailExpression;
	private String phoneExpression;
	private String countryExpression;
	private String notificationEmailAddress;

	/**
	 * @return the notificationEmailAddress
	 */
	public String getNotificationEmailAddress() {
		return notificationEmailAddress;
	}

	/**
	 * @param notificationEmailAddress the notificationEmailAddress to set
	 */
	public void setNotificationEmailAddress(String notificationEmailAddress) {
		this.notificationEmailAddress = notificationEmailAddress;
	}

	/**
	 * @return the countryExpression
	 */
	public String getCountryExpression() {
		return countryExpression;
	}

	/**
	 * @param countryExpression the countryExpression to set
	 */
	public void setCountryExpression(String countryExpression) {
		this.countryExpression = countryExpression;
	}

	/**
	 * @return the emailExpression
	 */
	public String getEmailExpression() {
		return emailExpression;
	}

	/**
	 * @param emailExpression the emailExpression to set
	 */
	public void setEmailExpression(String emailExpression) {
		this.emailExpression = emailExpression;
	}

	/**
	 * @return the phoneExpression
	 */
	public String getPhoneExpression() {
		return phoneExpression;
	}

	/**
	 * @param phoneExpression the phoneExpression to set
	 */
	public void setPhoneExpression(String phoneExpression) {
		this.phoneExpression = phoneExpression;
	}

	/**
	 * Any one matching field is enough, so a user with a matching phone matches even if the
	 * country and e-mail expressions fail.
	 */
	public boolean expressionMatches(UserDto user) {
		return expressionMatches(getPhoneExpression(), user.getPhone())
			   || expressionMatches(getCountryExpression(), user.getCountry())
			   || expressionMatches(getEmailExpression(), user.getEmail());
	}

	private static boolean expressionMatches(final String expr, final String value) {
		if (StringUtils.isBlank(expr) || StringUtils.isBlank(value)) {
			return false;
		}

		// String.matches needs the whole value to match, so the expression H[UR] matches HU but
		// not HUN. An expression that is not valid regex syntax throws PatternSyntaxException
		// here.
		return value.matches(expr);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Extra-user notification : <" + phoneExpression + "> <" + countryExpression + "> <"
			   + emailExpression + "> <" + notificationEmailAddress + ">";
	}
}
