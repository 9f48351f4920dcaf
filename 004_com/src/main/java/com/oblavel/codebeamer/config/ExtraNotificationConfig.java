/*
 * Turns each "login.extraNotification" entry of a configuration into a
 * NotificationByUserProperties holding a notification address plus optional email, phone and
 * country expressions. Each parse() call rebuilds the list held by this object.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.event.NotificationByUserProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration for extra Notification using notfication address
 *
 */
public class ExtraNotificationConfig {

	private static final Logger log = Logger.getLogger(ExtraNotificationConfig.class);

	private List<NotificationByUserProperties> extraNotificationList = new ArrayList<NotificationByUserProperties>();

	public List<NotificationByUserProperties> getExtraNotificationList() {
		return extraNotificationList;
	}

	/**
	 * Parses the extra notification entries of the login configuration
	 * 
	 * @param config
	 */
	public void parse(Configuration config) {
		// Clearing first means a second parse replaces the earlier entries instead of appending
		// duplicates.
		extraNotificationList.clear();

		String prefix = "login.extraNotification";

		// The loop count is the number of notificationAddress attribute values found, and each
		// index i is read through the matching indexed sub-configuration.
		List list = config.getList(prefix + "[@notificationAddress]");
		int len = list.size();
		for (int i = 0; i < len; i++) {
			Configuration subset = config.subset(prefix + "(" + i + ")");

			String phone = subset.getString("[@phone]");
			String country = subset.getString("[@country]");
			String email = subset.getString("[@email]");
			String notificationAddress = subset.getString("[@notificationAddress]");
			notificationAddress = StringUtils.trimToNull(notificationAddress);

			// Entries whose address is missing or blank are skipped. The other attributes are
			// trimmed, and blank ones become null.
			if (notificationAddress != null) {
				NotificationByUserProperties notif = new NotificationByUserProperties();
				notif.setNotificationEmailAddress(notificationAddress);
				notif.setEmailExpression(StringUtils.trimToNull(email));
				notif.setPhoneExpression(StringUtils.trimToNull(phone));
				notif.setCountryExpression(StringUtils.trimToNull(country));

				extraNotificationList.add(notif);

				log.debug(extraNotificationList.toString());
			}
		}
	}
}
