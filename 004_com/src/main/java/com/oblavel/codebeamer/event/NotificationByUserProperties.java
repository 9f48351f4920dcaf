/*
 * Bean holding a phone, a country and an email regular expression, plus the notification address
 * tied to them. expressionMatches tests a user's phone, country, country name and email in that
 * order and stops at the first match.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang.StringUtils;

/**
 * Regular expressions matched against user properties, selecting an extra address for outgoing notifications.
 */
public class NotificationByUserProperties {

    private String emailExpression;
    private String phoneExpression;
    private String countryExpression;
    private String notificationEmailAddress;

    public String getNotificationEmailAddress() {
        return notificationEmailAddress;
    }

    public void setNotificationEmailAddress(String notificationEmailAddress) {
        this.notificationEmailAddress = notificationEmailAddress;
    }

    public String getCountryExpression() {
        return countryExpression;
    }

    public void setCountryExpression(String countryExpression) {
        this.countryExpression = countryExpression;
    }

    public String getEmailExpression() {
        return emailExpression;
    }

    public void setEmailExpression(String emailExpression) {
        this.emailExpression = emailExpression;
    }

    public String getPhoneExpression() {
        return phoneExpression;
    }

    public void setPhoneExpression(String phoneExpression) {
        this.phoneExpression = phoneExpression;
    }

    /**
     * The user must not be null, since its getters are called directly. The country expression is
     * checked against both the country and the country name.
     */
    public boolean expressionMatches(UserDto user) {
        return expressionMatches(getPhoneExpression(), user.getPhone()) ||
                expressionMatches(getCountryExpression(), user.getCountry()) ||
                expressionMatches(getCountryExpression(), user.getCountryName()) ||
                expressionMatches(getEmailExpression(), user.getEmail());
    }

    private static boolean expressionMatches(String expr, String value) {
        // A blank expression turns that check off instead of being applied.
        if (StringUtils.isBlank(expr) || StringUtils.isBlank(value)) {
            return false;
        }
        // String.matches requires the whole value to match, e.g. \+49.* matches +49 30 1234 but 49
        // does not. The pattern is compiled on each call, and an invalid one throws
        // PatternSyntaxException.
        return value.matches(expr);
    }

    @Override
    public String toString() {
        // Fields print in the order phone, country, email, address, with unset ones shown as null.
        return "Extra-user notification : <" + phoneExpression + "> <" + countryExpression + ">" + " <" + emailExpression + "> <" + notificationEmailAddress + ">";
    }


}
