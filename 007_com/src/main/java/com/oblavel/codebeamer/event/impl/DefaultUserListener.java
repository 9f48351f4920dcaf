/*
 * Sends user-lifecycle emails from user-manager events: on creation, a welcome mail or a
 * registration confirmation depending on the new user's status, and on update, an activation
 * notice when a registered user becomes active. Both handlers ignore pre-events and events whose
 * send-emails flag is off. They then pass everything to sendNotificationEmail, which fills a
 * Velocity context and hands the recipients and template names to EmailNotifications. Recipient
 * sets are HashSets, so an address repeated within one set is held once.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ActivateAccountController;
import com.oblavel.codebeamer.event.NotificationByUserProperties;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.manager.UserManager.UserManagerEvent;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DefaultUserListener extends Properties implements UserListener<UserManagerEvent<Void>> {

	protected static final Logger log = Logger.getLogger(DefaultUserListener.class);

	/**
	 * Same name as the body template that sendRegistrationEmail passes as a literal; the two are
	 * not linked, so a rename must change both.
	 */
	public static final String REGISTRATION_EMAIL_TEMPLATE_FILE = "user_registration_confirmation_email_body.vm";

	public static final String REGISTRATION_EMAIL_SUBJECT_TEMPLATE_FILE = "user_registration_confirmation_email_subject.vm";

	@Override
	public void userCreated(UserManagerEvent<Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		if (!event.isSendEmails()) {
			if (log.isDebugEnabled()) {
				log.debug("Not sending Create emails:" + event);
			}
			return;
		}
		UserDto user = event.getSource();

		// A user created with status "inactivation" is treated as a registration still awaiting
		// confirmation; any other status gets the welcome mail instead.
		boolean justRegistration = "inactivation".equals(user.getStatus());

		if (log.isDebugEnabled()) {
			log.debug("User created " + user.getName() + " email: " + user.getEmail() + " just-registration: " + justRegistration);
		}

		Set<String> to = new HashSet<String>();

		if (!justRegistration) {
			// CHECKSTYLE.OFF: LineLength
			/* Send a Welcome email to the newly created user */
			to = new HashSet<String>();
			to.add(user.getEmail());
			UserDto originator = new UserDto();
			// The sender is the configured registration sender, not the creating user; the false
			// passed below is the notifyInactiveUsers flag, whereas the registration path passes
			// true.
			originator.setEmail(Config.getRegistrationNotificationSender());
			// CHECKSTYLE.ON: LineLength

			sendNotificationEmail(originator, to, "user_welcome_notification_script.groovy", "user_welcome_notification_email_subject.vm", "user_welcome_notification_email_body.vm", user, event.getRemoteAddress(), false,null);
		} else {
			// The set starts empty and is filled by sendRegistrationEmail, which adds the user's
			// own address.
			sendRegistrationEmail(event, user, to, null);
		}
	}

	/**
	 * Adds the user's address to the caller's set, so that set is changed and any addresses
	 * already in it also receive the confirmation; data entries become extra template variables,
	 * and the event supplies only the remote address.
	 */
	public static void sendRegistrationEmail(final UserManagerEvent event, final UserDto user, Set to, Map<String, ?> data) {
		/* Send registration confirmation email to the user */
		to.add(user.getEmail());
		UserDto originator = new UserDto();
		originator.setEmail(Config.getRegistrationNotificationSender());

		sendNotificationEmail(originator, to, "user_registration_confirmation_script.groovy", "user_registration_confirmation_email_subject.vm",
				"user_registration_confirmation_email_body.vm", user, event.getRemoteAddress(), true, data);
	}

	@Override
	public void userUpdated(UserManagerEvent<Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		if (!event.isSendEmails()) {
			if (log.isDebugEnabled()) {
				log.debug("Not sending Update emails:" + event);
			}
			return;
		}

		UserDto user = event.getSource();
		UserDto oldUser = event.getSecondarySource();
		// Fires only when a user whose stored status was "inactivation" is now activated, so later
		// updates of an active user send nothing; a null secondary source also skips.
		if (user.isActivated() && oldUser != null && "inactivation".equals(oldUser.getStatus())) {
			/* Send the activation notification to the registration notification address and extra recipients */
			Set<String> to = new HashSet<String>();
			// A null address is left out; if it is null and no extra rule matches, the set stays
			// empty and sendNotificationEmail sends nothing.
			String notifAddress = Config.getRegistrationNotificationAddress();
			if (notifAddress != null) {
				to.add(notifAddress);
			}

			// sending notification mails to addresses specified by user's attributes
			List<NotificationByUserProperties> extraNotificationData = Config.extraNotificationConfig.getExtraNotificationList();
			for (NotificationByUserProperties notif : extraNotificationData) {
				if (notif.expressionMatches(user)) {
					to.add(notif.getNotificationEmailAddress());
				}
			}

			// Here the activated user is the originator, unlike the creation paths, which use the
			// configured registration sender.
			sendNotificationEmail(user, to, "user_activated_notification_script.groovy", "user_activated_notification_email_subject.vm",
					"user_activated_notification_email_body.vm", user, event.getRemoteAddress(), true, null);
		}
	}

	/**
	 * Deleting a user sends no email.
	 */
	@Override
	public void userDeleted(UserManagerEvent<Void> object) {
	}

	/**
	 * Send notification about a user to the specified set of addresses
	 */
	public static void sendNotificationEmail(UserDto originator, Set to, String scriptFilename, final String subjectTemplateFilename, final String bodyTemplateFilename,
			final UserDto user, final String remoteAddress,
			boolean notifyInactiveUsers, Map<String, ?> data) {

		if (log.isDebugEnabled()) {
			log.debug("Sending user notification emails to: " + StringUtils.join(to, ',') + " from: " + originator + "...");
		}

		// With no recipients nothing is rendered or sent; only the debug line above is written.
		if (!to.isEmpty()) {
			VelocityContext context = new VelocityContext();

			// The caller's data is applied first, so the fixed keys put below replace any entries
			// of the same name from it.
			TemplateRenderer.putMap(context, data);
			context.put("user", user);
			context.put("userSecureId", ActivateAccountController.generateSecureId(user));
			context.put("remoteAddress", remoteAddress);
			Calendar cal = Calendar.getInstance();
			// The current calendar year as a string, read from the default time zone at send time.
			context.put("buildYear", String.valueOf(cal.get(Calendar.YEAR)));
			context.put("inviteByEmailTimeout", Config.getInviteByEmailTimeoutInDays());

			EmailNotifications.getInstance().sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, ReferenceDto.of(user),
					notifyInactiveUsers);
		}
	}


}
