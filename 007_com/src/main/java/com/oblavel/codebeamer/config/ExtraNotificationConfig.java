/*
 * Reads the indexed login.extraNotification entries from a Configuration and turns each one with a
 * non-blank notificationAddress into a NotificationByUserProperties, kept in a list that parse
 * rebuilds and the getter returns. Email, phone and country values are trimmed, with blank ones
 * stored as null.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.event.NotificationByUserProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExtraNotificationConfig {
	private static final Logger log = Logger.getLogger(ExtraNotificationConfig.class);
	private List<NotificationByUserProperties> extraNotificationList = new ArrayList<NotificationByUserProperties>();

	public List<NotificationByUserProperties> getExtraNotificationList() {
		return extraNotificationList;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void parse(Configuration config){
		// Clearing, not replacing, keeps the same list object, so a list taken earlier from the
		// getter is emptied and refilled in place.
		extraNotificationList.clear();
		String prefix = "login.extraNotification";
		// The number of indexed entries decides how many are read; without hierarchical access,
		// the number of notificationAddress attributes is used.
		List list = config.getList(prefix+"[@notificationAddress]");
		int len = list.size();
		if (config instanceof HierarchicalConfiguration) {
			// getMaxIndex gives the highest index, so entries 0..2 yield 2 and len 3; with no
			// entries it gives -1 and len 0.
			len = ((HierarchicalConfiguration) config).getMaxIndex(prefix) + 1;
		}
		for (int i = 0; i < len; i++){
			// The subset is rooted at one entry, e.g. login.extraNotification(1), so the attribute
			// keys below are relative.
			Configuration subset = config.subset(prefix+"("+i+")");
			String phone = subset.getString("[@phone]");
			String country = subset.getString("[@country]");
			String email  = subset.getString("[@email]");
			String notificationAddress  = subset.getString("[@notificationAddress]");
			notificationAddress = StringUtils.trimToNull(notificationAddress); // the only required element
			// Entries without an address are skipped, so the list can be shorter than len.
			if (notificationAddress != null){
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
