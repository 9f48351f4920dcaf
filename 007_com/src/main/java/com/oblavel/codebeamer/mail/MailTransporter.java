/*
 * Configures a Spring JavaMailSender from the mail server config: host, smtp or smtps by the SSL
 * flag, port, user, and password with authentication. Sessions come from the shared
 * MailSessionCache, keyed by these properties, and createMimeMessage wraps such a session with a
 * reference and recipient. send skips delivery when there are no recipients or no host. Otherwise
 * it makes up to four attempts one second apart and counts each success. Static state, the capture
 * list and the counter, is shared by all instances.
 */
package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class MailTransporter extends JavaMailSenderImpl {
	private static Logger logger = Logger.getLogger(MailTransporter.class);

    /** mock support: all sent messages are put into a list */
    private static List<MimeMessage> lastMessages = null;

	/**
	 * Read once at class load; it only silences the warning about a missing server.
	 */
	private static final boolean inHudson = Boolean.getBoolean("IN_HUDSON");

	/**
	 * Counts the emails that have been sent successfully.
	 */
    private static final AtomicLong emailCounter = new AtomicLong(0);

    public MailTransporter() {
        this(Config.getMailServerConfig());
    }

    public MailTransporter(MailServerConfig mailServerConfig) {
        boolean isSSL = mailServerConfig.isSsl();
        String host = mailServerConfig.getHost();

        setHost(host);

        //Do not use encrypted communication for pure smtp protocol
        String protocol = (isSSL ? "smtps" : "smtp");
        setProtocol(protocol);

        int port = mailServerConfig.getSmtp_port();
        setPort(port);

        setUsername(mailServerConfig.getUser());

        // These properties become the MailSessionCache key, so transporters built from the same
        // config share a Session.
        final Properties javaMailProperties = new Properties();
        if (mailServerConfig.getMailConnectionProperties() != null) {
            javaMailProperties.putAll(mailServerConfig.getMailConnectionProperties());
        }

        if (isSSL) {
            // The SSL flag is set under the smtp prefix even when the protocol is smtps.
            javaMailProperties.put("mail.smtp.ssl.enable", "true");
        }

		if (mailServerConfig.getPassword() != null) {
			  setPassword(mailServerConfig.getPassword());
			  setUsername(mailServerConfig.getUser());
			  // The key follows the protocol, so with SSL it is "mail.smtps.auth".
			  javaMailProperties.put("mail." + getProtocol() + ".auth", "true");
		}
        setJavaMailProperties(javaMailProperties);
    }

    /**
     * Built from the current properties on each call; the cache adds host and timeout entries to
     * its own copy.
     */
    public synchronized Session getSession() {
    	return MailSessionCache.getInstance().getSession(getJavaMailProperties());
    }

    public MimeMessage createMimeMessage(ReferenceDto<?> reference, UserDto recipient) {
        return new CodebeamerMimeMessage(getSession(), reference, recipient);
    }

	@Override
    public void send(MimeMessage message) throws MailException {
		String toAddress = "";
		String mailHost = getHost();

		try {
			// A null recipient array maps to -1, so null and empty both skip sending, and the
			// message is still recorded below.
			final int nr_of_recep = message.getAllRecipients() == null ? -1 : message.getAllRecipients().length;

			if (nr_of_recep <= 0) {
				logger.warn("No recipient, doing nothing.");
			} else {
				// The joined strings are used only for logging, with "#" as a placeholder when
				// blank.
				toAddress = StringUtils.join(message.getAllRecipients(), ";");

				if (StringUtils.isBlank(toAddress)) {
					toAddress = "#";
				}

				String fromAddress =  StringUtils.join(message.getFrom(), ";");

				if (StringUtils.isBlank(fromAddress)) {
					fromAddress = "#";
				}

				long beginTime = System.currentTimeMillis();

				if(logger.isDebugEnabled()){
					logger.debug("Sending to <" + toAddress + "> from <" + fromAddress + "> via server <" + mailHost + ">");
				}

				// A blank host or "#" means no server is configured: nothing is sent, the counter
				// is unchanged and no exception is thrown.
				if (StringUtils.isBlank(mailHost) || "#".equals(mailHost)) { // mail is not configured
					if (!inHudson) {
						logger.warn("No outgoing smtp server is configured, doing nothing.");
					}
				} else {
					// TODO - make mail-sending retries a configuration option

					for (int count = 3; count >= 0; count -= 1) {
						try {
							super.send(message);
							// only increment email counter when the email has been really sent
							emailCounter.incrementAndGet();
							logger.info("Sent to <" + toAddress + "> from <" + fromAddress + "> via server <" + mailHost + "> ID: " + message.getMessageID() + ", " + (System.currentTimeMillis() - beginTime) + " ms.");
							break;
						} catch (MailException ex) {
							String msg = "Couldn't send email to <" + toAddress + "> from <" + fromAddress + "> via host <" + mailHost + ">";

							if (count == 0) {
								throw new MailSendException(msg, ex);
							}

							logger.warn(msg+ "; "+ ex.getMessage());

							// Wait a second before retrying.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// do nothing.
							}
						}
					}
				}
			}

			// Messages are recorded only when a capture list is installed, including skipped ones
			// but not ones whose last attempt threw.
			if (lastMessages != null) {
				 lastMessages.add(message);
			}
		} catch (MessagingException ex) {
            // Covers failures while reading headers, such as recipients, sender or message id.
            throw new MailSendException("Couldn't send email to <" + toAddress + "> via host <" + mailHost + ">", ex);
		}
	}

    /** mock support: access to sent messages */
    public static List<MimeMessage> getLastMessages() {
        // When capture is off, a shared immutable empty list is returned.
        return lastMessages == null ? Collections.EMPTY_LIST : lastMessages;
    }

    /** mock support: access to sent messages */
    public static void setLastMessages(List<MimeMessage> list) {
        // Only null or an empty list is accepted, and the previously installed list is emptied
        // before being replaced.
        if (list != null && !list.isEmpty()) {
            throw new IllegalArgumentException("list must be either null or an empty list.");
        }
        clearLastMessage();
        lastMessages = list;
    }

    /** mock support: access to sent message (return null, if mock was not enabled) */
    public static MimeMessage getLastMessage() {
        // Returns the most recently recorded message, or null when capture is off or nothing was
        // recorded.
        return (lastMessages == null || lastMessages.isEmpty()) ? null : lastMessages.get(lastMessages.size()-1);
    }

    public static void clearLastMessage() {
        if (lastMessages != null) {
            lastMessages.clear();
        }
    }

    public static long resetEmailCounter() {
    	return emailCounter.getAndSet(0);
    }
}
