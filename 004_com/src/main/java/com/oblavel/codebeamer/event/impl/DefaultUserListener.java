/*
 * Sends user account emails on creation and activation, ignoring pre-events. On creation, the
 * configured registration address is notified, unless the user is in the inactivation status; then
 * the new user gets a confirmation from the configured sender. An update that moves a user from
 * inactivation to activated notifies the registration address plus each extra address whose
 * expression matches the user. Both paths end in sendNotificationEmail, which puts the user, a
 * secure id and the remote address into a Velocity context for EmailNotifications, and sends
 * nothing when the recipient set is empty.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ActivateAccountController;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.NotificationByUserProperties;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DefaultUserListener extends Properties implements UserListener {

	protected final static Logger log = Logger.getLogger(DefaultUserListener.class);

	/**
	 * Name of the confirmation body template; userCreated passes the same file name as a literal
	 * rather than through this constant.
	 */
	public static final String REGISTRATION_EMAIL_TEMPLATE_FILE = "user_registration_confirmation_email_body.vm";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void userCreated(BaseEvent<UserDto, Void, Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = event.getSource();
		log.debug("User created " + user.getName());

		// Only the exact status string inactivation selects the confirmation branch; any other
		// status, null included, notifies the registration address.
		boolean justRegistration = "inactivation".equals(user.getStatus());
		Set to = new HashSet();
		if (! justRegistration) {
			to.add(Config.getRegistrationNotificationAddress());
			sendNotificationEmail(event.getUser(), to,
					"user_created_notification_script.groovy",
					"user_created_notification_email_subject.vm",
					"user_created_notification_email_body.vm",
					user, event.getRemoteAddress(), false);
		} else {
			to.add(user.getEmail());
			// A new UserDto holding only the configured sender email is passed as originator, and
			// true is passed as notifyInactiveUser so the not-yet-active user can receive the
			// mail.
			UserDto originator = new UserDto();
			originator.setEmail(Config.getRegistrationNotificationSender());
			sendNotificationEmail(originator, to,
					"user_registration_confirmation_script.groovy",
					"user_registration_confirmation_email_subject.vm",
					"user_registration_confirmation_email_body.vm",
					user, event.getRemoteAddress(), true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void userUpdated(BaseEvent<UserDto, UserDto, Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = event.getSource();
		UserDto oldUser = event.getSecondarySource();

		// Sends mail only on the transition: the new user is activated and the previous snapshot
		// had the inactivation status. A missing previous snapshot sends nothing.
		if (user.isActivated() && oldUser != null && "inactivation".equals(oldUser.getStatus())) {
			Set to = new HashSet();

			String notifAddress = Config.getRegistrationNotificationAddress();
			if (notifAddress != null) {
				to.add(notifAddress);
			}

			// Each extra entry whose expression matches the activated user adds its address; the
			// HashSet keeps each address once even if several entries match.
			List<NotificationByUserProperties> extraNotificationData = Config.extraNotificationConfig.getExtraNotificationList();
			for (NotificationByUserProperties notif : extraNotificationData) {
				if (notif.expressionMatches(user)) {
					to.add(notif.getNotificationEmailAddress());
				}
			}

			// The activated user is both the originator and the subject of this email.
			sendNotificationEmail(user, to,
					"user_activated_notification_script.groovy",
					"user_activated_notification_email_subject.vm",
					"user_activated_notification_email_body.vm",
					user, event.getRemoteAddress(), true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void userDeleted(BaseEvent<UserDto, Void, Void> event) {}

	/**
	 * Sends user notification emails to the given recipients.
	 *
	 * @param to the recipients of the notification emails
	 * @param scriptFilename name of the notification groovy script
	 * @param subjectTemplateFilename name of the velocity template file for the email subject
	 * @param bodyTemplateFilename name of the velocity template file for the email body
	 * @param user the targeted user
	 * @param remoteAddress remote user address
	 * @param notifyInactiveUser boolean value whether inactive user shall be notified or not
	 */
	protected void sendNotificationEmail(UserDto originator, Set to,
										 String scriptFilename,
										 String subjectTemplateFilename,
										 String bodyTemplateFilename, UserDto user, String remoteAddress, boolean notifyInactiveUser) {
		log.debug("Sending user notification emails...");
		// An empty set sends nothing; for example, an activation with no registration address and
		// no matching extra entry.
		if(!to.isEmpty()) {
			VelocityContext context = new VelocityContext();
			context.put("user", user);
			// A secure id is generated for every user email, not only for the registration
			// confirmation.
			context.put("userSecureId", ActivateAccountController.generateSecureId(user));
			context.put("remoteAddress", remoteAddress);

			EmailNotifications.getInstance().sendNotificationEmails(
					originator,
					to,
					scriptFilename,
					subjectTemplateFilename,
					bodyTemplateFilename,
					context,
					ReferenceDto.of(user),
					notifyInactiveUser);
		}
	}

}
