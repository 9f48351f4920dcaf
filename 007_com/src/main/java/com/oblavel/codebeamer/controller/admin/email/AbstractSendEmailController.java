/*
 * Shared email-sending logic for admin controllers. It picks eligible recipients and sends each
 * one a separate message whose subject and body are rendered from Velocity templates.
 * filterEmailAddresses narrows a user list to activated users with at least one valid address,
 * optionally only logged-in ones. sendEmail loops over the recipients: addToCC attaches addresses
 * not yet mailed in this call, fillVelocityTemplate renders the subject and body, and the message
 * is sent. The set of used addresses is shared across iterations and returned, so an address is
 * mailed once per call and callers can count the addresses.
 */
package com.oblavel.codebeamer.controller.admin.email;

import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.velocitytool.RowStyleCounter;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class AbstractSendEmailController {

    private static final Logger logger = Logger.getLogger(AbstractSendEmailController.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TemplateRenderer templateRenderer;

    /**
     * Returns the addresses attached to messages, sorted because the set is a TreeSet. For
     * example, recipient A with "a@x" and recipient B with "a@x,b@x" gives A a mail to a@x, gives
     * B a mail to b@x only, and returns {a@x, b@x}.
     */
    protected Set<String> sendEmail(UserDto user, String pageHtmlText, String subject, String textFormat, String textToSend, List<UserDto> to) {
        Set<String> emailAddressesSent = new TreeSet<>();

        // The CC list stays empty, so each message carries only the current recipient's own
        // addresses.
        List cc = Collections.emptyList();
        for (UserDto recipient : to) {
            try {
                MailMessage smtp = new MailMessage();
                smtp.setFrom(user);

                boolean send = addToCC(smtp, recipient, cc, emailAddressesSent);
                // Skips a recipient whose addresses were all attached to earlier messages in this
                // call.
                if (!send) {
                    continue;
                }

                // generate subject
                VelocityContext context = new VelocityContext();
                context.put("subject", subject);
                // The subject template gets no text format and is rendered in the recipient's
                // locale.
                String subjectToSend = fillVelocityTemplate(user, context, "send_email_subject.vm", null, recipient);

                // subject must be a single line
                if (StringUtils.isNotBlank(subjectToSend)) {
                    subjectToSend = subjectToSend.replace('\n', ' ');
                    subjectToSend = subjectToSend.replace('\r', ' ');
                    smtp.setSubject(subjectToSend);
                }

                // generate body
                if (textToSend != null) {
                    context = new VelocityContext();
                    context.put("body", textToSend);
                    context.put("pageHtmlText", pageHtmlText);

                    String formattedText = fillVelocityTemplate(user, context, "send_email_body.vm", textFormat, recipient);

                    smtp.setText(formattedText, true);
                    smtp.send();
                }
            } catch (IOException ex) {
                logger.warn("Sending email to " + recipient + " failed", ex);
            }
        }

        return emailAddressesSent;
    }

    /**
     * Returns an empty list for null or empty input; otherwise keeps the input order of users that
     * pass all three filters.
     */
    protected List<UserDto> filterEmailAddresses(List<UserDto> users, boolean onlyLoggedIn) {
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }

        // peek is used only for debug logging and does not change the stream.
        return users.stream()
                .filter(UserDto::isActivated)
                .filter(u -> isLoggedId(u, onlyLoggedIn))
                .filter(this::isValidAddress)
                .peek(u -> {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Add user <" + u.getName() + "> email: <" + u.getEmail() + ">");
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Attaches to smtp the recipient's and CC addresses not already in emailAddressesSent, records
     * them there, and reports whether anything is left to send. For example, with
     * emailAddressesSent {a@x} and "a@x,b@x", only b@x is attached and the result is true.
     */
    private boolean addToCC(MailMessage smtp, Object to_usr, List cc, Set<String> emailAddressesSent) {
        boolean send = false;
        String to_str = getEmailAddress(to_usr);

        // Turning the split addresses into a set also drops duplicates within one recipient's
        // list.
        Set<String> toAddresses = new HashSet<String>(UserDto.splitEmails(to_str));
        Set<String> ccAddresses = new HashSet<String>();
        // split the email strings (they might contain more than
        // one email address as a comma separated list)
        if (cc != null) {
            for (Object ccObj : cc) {
                String cc_str = getEmailAddress(ccObj);
                ccAddresses.addAll(UserDto.splitEmails(cc_str));
            }
        }

        // empty from addresses that have been already sent in the past
        toAddresses.removeAll(emailAddressesSent);
        ccAddresses.removeAll(emailAddressesSent);
        // empty from cc addresses that are already in the to's list
        ccAddresses.removeAll(toAddresses);

        // update list of sent addresses
        emailAddressesSent.addAll(toAddresses);
        emailAddressesSent.addAll(ccAddresses);

        // add all addresses to the message
        for (String to : toAddresses) {
            smtp.addTo(to);
        }

        for (String cca : ccAddresses) {
            smtp.addCc(cca);
        }

        // empty cc list for the next message (a new email will be sent per 'to' email address)
        if (cc != null) {
            cc.clear();
        }

        // skip sending email if there was no valid address in the to and cc address lists
        send = !toAddresses.isEmpty() || !ccAddresses.isEmpty();

        return send;
    }

    /**
     * Extract an email addresses from an object.
     * @param cc_usr a UserDto or any other object whose string form is an email address
     * @return an email address as String
     */
    private String getEmailAddress(Object cc_usr) {
        // A UserDto gives its email field; any other object is taken through toString as the
        // address string.
        String cc_str = null;
        if (cc_usr instanceof UserDto) {
            UserDto u = (UserDto)cc_usr;
            cc_str = u.getEmail();
        } else {
            cc_str = cc_usr.toString();
        }
        return cc_str;
    }

    private String fillVelocityTemplate(UserDto originator, VelocityContext context,
                String templateFileName,
                String textFormat, Object recipient) {
        // A recipient that is not a UserDto is rendered against a new UserDto, and that user's
        // locale is used.
        UserDto toUser = recipient instanceof UserDto ? (UserDto) recipient : new UserDto();

        Locale locale = toUser.getLocale();
        context.put("originator", originator);
        context.put("rowCounter", new RowStyleCounter());
        context.put("textFormatter", new TextFormatter(locale, applicationContext));
        // A null or padded text format reaches the template trimmed, with null becoming "".
        context.put("format", StringUtils.trimToEmpty(textFormat));
        context.put("recipient", toUser);
        context.put("locale", locale);

        // The template is read from the "email/" folder on every call, so each subject and body is
        // rendered from a fresh read.
        String template = templateRenderer.readTemplateFile("email/" + templateFileName);
        return templateRenderer.render(template, context, new TemplateRenderer.Parameters(locale));
    }

    /**
     * If onlyLoggedIn is false, every user passes. If it is true, only users whose isLoggedIn
     * returns true pass.
     */
    private boolean isLoggedId(UserDto user, boolean onlyLoggedIn) {
        return onlyLoggedIn && user.isLoggedIn() || !onlyLoggedIn;
    }

    /**
     * Requires at least one address accepted by MailMessage.isValidAddress; a null or empty list
     * fails.
     */
    private boolean isValidAddress(UserDto user) {
        if (CollectionUtils.isEmpty(user.getEmails())) {
            return false;
        }

        return user.getEmails().stream().filter(MailMessage::isValidAddress).findFirst().isPresent();
    }

}
