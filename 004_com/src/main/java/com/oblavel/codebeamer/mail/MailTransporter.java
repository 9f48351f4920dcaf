/*
 * Sends mail over SMTP, or SMTPS when the mail server configuration asks for SSL, on top of
 * Spring's JavaMailSenderImpl. createMimeMessage wraps the sender's session in a
 * CodebeamerMimeMessage that carries the entity reference, and send then delivers it. send does
 * nothing when the message has no recipients or no host is set; otherwise it retries failed
 * deliveries. The static lastMessages list is shared by all instances: it stays null, so recording
 * is off, until setLastMessages installs an empty list.
 */
package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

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
 * Transports the email messages using SMTP.
 */
public class MailTransporter extends JavaMailSenderImpl
{
	private static Logger logger = Logger.getLogger(MailTransporter.class);

	/** List to store last messages sent by mail sender -- type MimeMessage */
	private static List<MimeMessage> lastMessages = null;

	/**
	 * Reads the global mail server configuration each time an instance is built, so configuration
	 * changes apply to transporters created afterwards.
	 */
	public MailTransporter() {
	    this(Config.getMailServerConfig());
	}

    public MailTransporter(MailServerConfig mailServerConfig) {
        super();
                
        boolean isSSL = mailServerConfig.isSSL();
        String host = mailServerConfig.getHost();
        
        this.setHost(host);
        this.setProtocol(isSSL ? "smtps" : "smtp");

        this.setPort(mailServerConfig.getPort());
        this.setUsername(mailServerConfig.getUser());

        // Connection properties are copied first, so the "mail.smtp.auth" entry put below
        // overrides any value they hold.
        Properties javaMailProperties = new Properties();

        if (mailServerConfig.getMailConnectionProperties() != null) {
            javaMailProperties.putAll(mailServerConfig.getMailConnectionProperties());
        }
        
        // Authentication is switched on only when a password is configured; a username alone does
        // not set "mail.smtp.auth".
        if (mailServerConfig.getPassword() != null) {
            this.setPassword(mailServerConfig.getPassword());
            javaMailProperties.put("mail.smtp.auth", "true");
        }

        this.setJavaMailProperties(javaMailProperties);
    }

    /**
     * Creates a {@link MimeMessage} and sets it up with the current data...
     * @param reference -- reference to entity the mail send to or from
     * @return -- the mime message
     */
    public MimeMessage createMimeMessage(ReferenceDto<?> reference) {
        // getSession() builds the session from the host and properties set in the constructor, and
        // the CodebeamerMimeMessage constructor sets the priority and entity headers at once.
        return new CodebeamerMimeMessage(getSession(), reference);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(MimeMessage message) throws MailException {
        String toAddress = "";
        String mailHost = getHost();
        try {
            // getAllRecipients gives null when no To, Cc or Bcc is set; mapping that to -1 sends
            // both null and an empty array to the skip branch.
            int nr_of_recep = (message.getAllRecipients() == null ? -1 : message.getAllRecipients().length);
            if (nr_of_recep <= 0) {
            	logger.warn("No recipient, doing nothing.");
                // for 0 or less receivers we don't send an email at all
            } else {
            	// The joined addresses are used only in log and error text, with "#" standing in
            	// when they are blank.
            	toAddress = StringUtils.join(message.getAllRecipients(), ";");
            	if(StringUtils.isBlank(toAddress))
            	{
            		toAddress = "#";
            	}
            	String fromAddress = StringUtils.join(message.getFrom(), ";");
            	if(StringUtils.isBlank(fromAddress))
            	{
            		fromAddress = "#";
            	}

                long beginTime = System.currentTimeMillis();
            	
                if (logger.isDebugEnabled()) {
                	logger.debug("Sending to <" + toAddress + "> from <" + fromAddress + "> via server <" + mailHost + ">");
                }
            	
                // A host of "#" counts as unconfigured, just like a blank host.
                if (StringUtils.isBlank(mailHost) || "#".equals(mailHost)) {
                    logger.warn("No outgoing smtp server is configured, doing nothing.");
                    // the mail server is not configured
                } else {
                    // count starts at 3 and the loop runs while count >= 0, so there are up to
                    // four attempts. Failures at counts 3, 2 and 1 are logged and followed by a
                    // one-second pause; a failure at count 0 is rethrown as MailSendException.
                    int count = 3;
                    while (count >= 0) {
                        try {
                            super.send(message);
                            logger.info("Sent to <" + toAddress + "> from <" + fromAddress + "> via server <" + mailHost + "> ID: " + message.getMessageID() + ", " + (System.currentTimeMillis() - beginTime) + " ms.");
                            break;
                        } catch (MailException ex) {
                            String msg =  "Couldn't send email to <" + toAddress + "> from <" + fromAddress + "> via host <" + mailHost + ">";
                            if (count == 0) {
                                throw new MailSendException(msg, ex);
                            } else {
                                logger.warn(msg + "; " + ex.getMessage());
                            }
                            try {
                                // wait for one sec. before retry
                                Thread.sleep(1000);
                            } catch (InterruptedException iex) {
                                // ignore
                            }
                            --count;
                        }
                    }
                }
            }
            // Reached even when sending was skipped for lack of recipients or host, so recorded
            // messages are not proof of delivery.
            if (lastMessages != null) {
                lastMessages.add(message);
            }
        } catch (MessagingException ex) {
            // Wraps failures in reading recipients, sender or message ID.
            throw new MailSendException("Couldn't send email to <" + toAddress + "> via host <" + mailHost + ">", ex);
        }
    }

    /**
     * @return the last messages sent by MailTransporter.
     */
    public static List<MimeMessage> getLastMessages() {
        // When recording is off, callers get the shared immutable empty list rather than null.
        return (lastMessages == null ? Collections.EMPTY_LIST : lastMessages); 
    }

    /**
     * Function to turn on storing messages sent by mail servers.
     *
     * @param list the new last messages (<code>null</code> or empty list)
     * @throws IllegalArgumentException if argument is a non-empty list
     */
    public static void setLastMessages(List<MimeMessage> list) {
        // Only null (turn recording off) or an empty list (turn it on) is accepted.
        if (list != null && !list.isEmpty()) {
            throw new IllegalArgumentException("list must be either nur or an empty list.");
        }
        
        // Empties the previous list before replacing it, so anyone still holding that list sees it
        // cleared.
        clearLastMessage();
        
        MailTransporter.lastMessages = list;
    }

    /**
     * @return the last message sent by MailTransporter.
     */
    public static MimeMessage getLastMessage() {
        if (lastMessages != null && !lastMessages.isEmpty()) {
            // Messages are appended in send order, so the last element is the most recent.
            return lastMessages.get(lastMessages.size()-1);
        } else {
            return null;
        }
    }

    /**
     * Clears the stored messages.
     */
    public static void clearLastMessage() {
        if (lastMessages != null) {
            MailTransporter.lastMessages.clear();
        }
    }

}
