/*
 * Sends a plain-text mail announcing that the master server became available or unavailable,
 * naming the application's base URL. The subject and body are the same sentence. Recipients are
 * the caller's set, or, when that is null or empty, the addresses of activated system
 * administrators. The message is built with all recipients in Bcc and handed to EmailNotifications
 * for scheduling. An empty recipient set only logs a warning, and any exception while building or
 * scheduling is logged instead of thrown.
 */
package com.oblavel.codebeamer.manager.cluster;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.admin.SMTPAppender;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerModeChangeEmailNotifyer implements ServerModeChangeNotifyer {

    private static final Logger logger = Logger.getLogger(ServerModeChangeEmailNotifyer.class);

    private UserManager userManager;

    @Autowired
    public ServerModeChangeEmailNotifyer(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public void sendMasterAvailableNotification(Set<String> emails) {
        String subject = MessageFormatterUtil.format("Master server is up and running on {}", Config.getLocationURL().getCodeBeamerBaseUrl(true));
        // The body repeats the subject, so the mail carries only that single line.
        String body = subject;

        sendNotification(getRecipients(emails), subject, body);
    }

    @Override
    public void sendMasterUnavailableNotification(Set<String> emails) {
        String subject = MessageFormatterUtil.format("Master server is unavailable on {}", Config.getLocationURL().getCodeBeamerBaseUrl(true));
        String body = subject;

        sendNotification(getRecipients(emails), subject, body);
    }

    /**
     * Uses the emails parameter if it is not empty or else gets the sysadmin email addresses
     */
    private Set<String> getRecipients(Set<String> emails) {
        // A null set counts as empty here and falls through to the sysadmin lookup.
        if (CollectionUtils.isNotEmpty(emails)) {
            return emails;
        }
        return getSysadminUserEmails();
    }

    protected void sendNotification(Set<String> emails, String subject, String body) {
        // Even the fallback can be empty, for example when no sysadmin account is activated, and
        // then no mail is attempted.
        if (CollectionUtils.isEmpty(emails)) {
            logger.warn("Cannot send notification email because email recipients is empty");
            return;
        }

        // Failures in building or scheduling the mail are swallowed after logging, so callers
        // cannot tell that notification failed.
        try {
            MailMessage msg = SMTPAppender.createMailMessage();
            msg.setFrom(Config.getMailServerConfig().getFrom());
            msg.setSubject(subject);
            msg.setText(body, false);
            // Putting every address in Bcc keeps recipients from seeing each other.
            msg.addBcc(emails.toArray(new String[emails.size()]));

            EmailNotifications.getInstance().scheduleEmailSend(msg);
        } catch (Exception ex) {
            logger.error(MessageFormatterUtil.format("Failed to send notification to {}", emails), ex);
        }
    }

    private Set<String> getSysadminUserEmails() {
        // Deactivated sysadmins are skipped, and collecting to a set merges duplicate addresses.
        return userManager.findSysAdmins().stream()
                .filter(UserDto::isActivated)
                .map(UserDto::getEmail)
                .collect(Collectors.toSet());
    }

}
