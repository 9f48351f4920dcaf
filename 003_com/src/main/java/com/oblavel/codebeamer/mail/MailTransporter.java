/*
 * Spring mail sender configured from MailServerConfig: it sets the host, port, smtp or smtps
 * protocol, user name, extra JavaMail connection properties, and the password together with
 * mail.smtp.auth. createMimeMessage creates a CodebeamerMimeMessage on this sender's session. send
 * logs a warning and does nothing when there are no recipients or no host is configured, and
 * otherwise delegates to Spring. The static lastMessages list is shared by all instances and
 * records messages only after setLastMessages has installed a non-null list.
 */
package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.event.util.EmailContext;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * A mail transporter which sends mails using the configured mail server settings.
 * 
 */
public class MailTransporter extends JavaMailSenderImpl {
    private static Logger logger = Logger.getLogger(MailTransporter.class);

    /**
     * Null by default, which means messages are not recorded.
     */
    private static List<MimeMessage> lastMessages = null;

    public MailTransporter() {
        this(Config.getMailServerConfig());
    }

    public MailTransporter(MailServerConfig mailServerConfig) {
        boolean isSSL = mailServerConfig.isSSL();
        String host = mailServerConfig.getHost();
        setHost(host);
        setProtocol(isSSL ? "smtps" : "smtp");
        setPort(mailServerConfig.getPort());

        setUsername(mailServerConfig.getUser());

        Properties javaMailProperties = new Properties();
        // The configured properties are copied first, so the auth flag put below overrides any
        // value they hold for that key.
        if (mailServerConfig.getMailConnectionProperties() != null) {
            javaMailProperties.putAll(mailServerConfig.getMailConnectionProperties());
        }
        if (mailServerConfig.getPassword() != null) {
            setPassword(mailServerConfig.getPassword());
            javaMailProperties.put("mail.smtp.auth", "true");
        }
        setJavaMailProperties(javaMailProperties);
    }

    public MimeMessage createMimeMessage(EmailContext context) {
        return new CodebeamerMimeMessage(getSession(), context);
    }

    @Override
    public void send(MimeMessage message) throws MailException {
        // Recorded before the recipient and host checks, so messages that are never sent are also
        // recorded.
        if (lastMessages != null)
            lastMessages.add(message);

        try {
            // Gives -1 for a null recipient array, so both null and empty arrays reach the
            // warning.
            int nr_of_recep = (message.getAllRecipients() == null) ? -1 : message.getAllRecipients().length;

            if (nr_of_recep <= 0) {
                logger.warn("No recipient, doing nothing.");
            } else {
                String toAddress = StringUtils.join(message.getAllRecipients(), ";");
                if (StringUtils.isBlank(toAddress)) {
                    toAddress = "#";
                }
                String fromAddress = StringUtils.join(message.getFrom(), ";");
                if (StringUtils.isBlank(fromAddress)) {
                    fromAddress = "#";
                }
                String mailHost = getHost();
                String logMessage = "Sending to <" + toAddress + "> from <" + fromAddress + "> via server <" + mailHost
                        + ">";

                if (logger.isDebugEnabled()) {
                    logger.debug(logMessage);
                }

                // A host of "#" is treated the same as no host.
                if (StringUtils.isBlank(mailHost) || "#".equals(mailHost)) {
                    logger.warn("No outgoing smtp server is configured, doing nothing.");

                } else {
                    // all OK, we can send
                    super.send(message);
                    logger.info(logMessage + " ID: " + message.getMessageID());
                }
            }
        } catch (MessagingException ex) {
            // Only the message text of the MessagingException is kept in the MailSendException.
            throw new MailSendException(ex.getMessage());
        }
    }

    public static List<MimeMessage> getLastMessages() {
        return (lastMessages == null) ? Collections.EMPTY_LIST : lastMessages;
    }

    /**
     * Accepts only null or an empty list. It clears the current list first, then installs the new
     * one, so passing null stops recording and a non-empty list throws.
     */
    public static void setLastMessages(List<MimeMessage> list) {
        if (list == null || list.isEmpty())
            clearLastMessage();
        else
            throw new IllegalArgumentException("list must be either nur or an empty list.");
        lastMessages = list;
    }

    public static MimeMessage getLastMessage() {
        if (lastMessages == null || lastMessages.isEmpty())
            return null;

        // The most recently recorded message is the last one in the list.
        return lastMessages.get(lastMessages.size() - 1);
    }

    public static void clearLastMessage() {
        if (lastMessages != null)
            lastMessages.clear();
    }
}
