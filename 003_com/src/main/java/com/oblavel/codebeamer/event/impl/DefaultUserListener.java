/*
 * Emails about user accounts. A new account is handled one of two ways: a registration request
 * (status "inactivation") gets a confirmation mail to the user's own address, and any other new
 * account is reported to the configured registration address. When an account is updated from
 * "inactivation" to activated, the registration address and any matching extra notification
 * addresses are told. All paths share sendNotificationEmail, which builds the Velocity context.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ActivateAccountController;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.NotificationByUserProperties;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Default User listener class implementation.
 *
 */
public class DefaultUserListener extends Properties implements UserListener {

	/** Logger. */
	protected static final Logger log = Logger.getLogger(DefaultUserListener.class);

	/** User registration message email */
	public static final String REGISTRATION_EMAIL_TEMPLATE_FILE = "user_registration_confirmation_email_body.vm";

	@Override
	public void identifiableCreated(BaseEvent event) {
		// Pre-events are skipped so each creation produces one mail.
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = (UserDto)event.getSource();
		log.debug("User created " + user.getName());

		// if user status is "inactivation", this is a user registration request
		boolean justRegistration = "inactivation".equals(user.getStatus());

		Set to = new HashSet();
		if (!justRegistration) {
			// Only the configured registration notification address receives this mail; the
			// originator is the user who triggered the event.
			to.add(Config.getRegistrationNotificationAddress());

			sendNotificationEmail(event.getUser(), to, "user_created_notification_script.groovy",
					"user_created_notification_email_subject.vm", "user_created_notification_email_body.vm",
					user, event.getRemoteAddress(), false);
		}else {
			to.add(user.getEmail());

			// Registration has no acting user, so a bare UserDto with only the configured sender
			// address serves as originator.
			UserDto originator = new UserDto();
			originator.setEmail(Config.getRegistrationNotificationSender());
			// true is passed through as notifyInactiveUsers, since the new user is still inactive.
			sendNotificationEmail(originator, to, "user_registration_confirmation_script.groovy",
					"user_registration_confirmation_email_subject.vm", "user_registration_confirmation_email_body.vm",
					user, event.getRemoteAddress(), true);
		}
	}

	@Override
	public void identifiableUpdated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}
		UserDto user = (UserDto)event.getSource();
		UserDto oldUser = (UserDto)event.getSecondarySource();
		// Fires only on the change from "inactivation" to activated; other updates, or updates
		// without the old user as secondary source, send nothing.
		if (user.isActivated() && oldUser != null && "inactivation".equals(oldUser.getStatus())) {
			Set to = new HashSet();
			String notifAddress = Config.getRegistrationNotificationAddress();
			// A null registration address is left out, so the set may end up empty.
			if(notifAddress != null){
				to.add(notifAddress);
			}
			List<NotificationByUserProperties> extraNotificationData = Config.extraNotificationConfig.getExtraNotificationList();
			// Each extra notification entry whose expression matches the user adds its address.
			// Duplicates collapse because the recipients are a HashSet.
			for(NotificationByUserProperties notif : extraNotificationData){
				if(notif.expressionMatches(user)){
					to.add(notif.getNotificationEmailAddress());
				}
			}
			sendNotificationEmail(user, to, "user_activated_notification_script.groovy",
					"user_activated_notification_email_subject.vm", "user_activated_notification_email_body.vm",
					user, event.getRemoteAddress(), true);
		}
	}

	@Override
	public void identifiableDeleted(BaseEvent event) {
		// nothing to do
	}

	/**
	 * Does nothing when the recipient set is empty.
	 */
	protected void sendNotificationEmail(UserDto originator, Set to, String scriptFilename, String subjectTemplateFilename, String bodyTemplateFilename, UserDto user, String remoteAddress, boolean notifyInactiveUsers) {
		log.debug("Sending user notification emails...");

		if (!to.isEmpty()) {
			VelocityContext context = new VelocityContext();
			context.put("user", user);
			// The secure id is generated from the user so the templates can use it.
			context.put("userSecureId", ActivateAccountController.generateSecureId(user));
			context.put("remoteAddress", remoteAddress);

			ListenerUtils.sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, new EmailContext(user), notifyInactiveUsers);
		}
	}

}
