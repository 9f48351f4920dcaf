/*
 * Carries why an incoming email was rejected, the mail message itself and, optionally, the
 * resolved sender context. getMessage builds its text on demand: the explicit message if one was
 * given, otherwise the reason's default message (only TARGET_NOT_FOUND supplies one), with the
 * cause's message appended when it differs. logMe writes that text at the reason's log priority,
 * together with a dump of the email, and swallows any failure. setResolvedEmailContext returns
 * this, so it can be chained after construction and before getMessage reads the context.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.mail.CodebeamerMimeMessage;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.springframework.web.util.HtmlUtils;

public class EmailProcessingFailedException extends CodebeamerException
{
    private static final Logger log = Logger.getLogger(EmailProcessingFailedException.class);

    /**
     * Reason of why given email was reject
     */
    public enum Reason
    {
        /**
         * Each constant carries the log4j level that logMe uses. All are INFO except OTHER, which
         * is ERROR. TARGET_NOT_FOUND is the only constant that overrides getDefaultMessage.
         */
        SENDER_NOT_ALLOWED(Level.INFO), USER_NOT_FOUND(Level.INFO), NOT_REPLY_TO_CODEBEAMER_EMAIL(Level.INFO), TARGET_NOT_FOUND(
                Level.INFO)
        {

            @Override
            public String getDefaultMessage(String from, ResolvedEmailContext resolvedEmailContext)
            {
                // Fallback sender text used when there is no context or the context resolved no
                // sender.
                String sender = "unknown";
                SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(null);

                if (resolvedEmailContext != null && resolvedEmailContext.getSender() != null)
                {
                    sender = resolvedEmailContext.getSender().toString();
                }

                // The sender text is HTML-escaped before it is put into the message, so markup in
                // an address or name is not carried through unescaped.
                String msg = simpleMessageResolver.getMessage("inbox.reject.because.target.not.found", HtmlUtils.htmlEscape(sender.toString()));
                // When more than one candidate sender was resolved (for example two users sharing
                // one address), a second message naming the from address and all the senders is
                // appended.
                if (resolvedEmailContext != null && resolvedEmailContext.getSenders().size() > 1)
                {
                    msg += simpleMessageResolver.getMessage("inbox.reject.because.target.not.found.multiple.users", HtmlUtils.htmlEscape(from),
                            HtmlUtils.htmlEscape(String.valueOf(resolvedEmailContext.getSenders())));
                }

                return msg;
            }
        },
        CAN_NOT_HANDLE_SUBJECT(Level.INFO), OTHER(Level.ERROR);

        private Priority logPriority;

        private Reason(Priority logPriority)
        {
            this.logPriority = logPriority;
        }

        /**
         * Default used by every constant except TARGET_NOT_FOUND: no message. Without an explicit
         * message, getMessage then has no reason text to fall back on.
         */
        public String getDefaultMessage(String from, ResolvedEmailContext resolvedEmailContext)
        {
            return null;
        }

        public Priority getLogPriority()
        {
            return logPriority;
        }
    }

    private Reason reason;

    private Message mailMessage;

    /**
     * No constructor sets this. It stays null until setResolvedEmailContext is called.
     */
    private ResolvedEmailContext resolvedEmailContext;

    public EmailProcessingFailedException(Reason reason, Message mailMessage)
    {
        init(reason, mailMessage);
    }

    /**
     * Shared by all constructors; the super call before it decides the message and the cause.
     */
    private void init(Reason _reason, Message _mailMessage)
    {
        this.reason = _reason;
        this.mailMessage = _mailMessage;
    }

    public EmailProcessingFailedException(Reason reason, Message mailMessage, String message, Throwable cause)
    {
        super(message, cause);
        init(reason, mailMessage);
    }

    public EmailProcessingFailedException(Reason reason, Message mailMessage, String message)
    {
        super(message);
        init(reason, mailMessage);
    }

    public EmailProcessingFailedException(Reason reason, Message mailMessage, Throwable cause)
    {
        super(cause);
        init(reason, mailMessage);
    }

    /**
     * @return the reason
     */
    public Reason getReason()
    {
        return reason;
    }

    /**
     * @return the mailMessage
     */
    public Message getMailMessage()
    {
        return mailMessage;
    }

    /**
     * @return the message identifier (message-id and subject),
     *         never <code>null</code>.
     */
    public String getMessageIdentifier()
    {
        return getMessageIdentifier(mailMessage);
    }

    /**
     * @return the resolvedEmailContext
     */
    public ResolvedEmailContext getResolvedEmailContext()
    {
        return resolvedEmailContext;
    }

    /**
     * @param resolvedEmailContext
     *            the resolvedEmailContext to set
     */
    public EmailProcessingFailedException setResolvedEmailContext(ResolvedEmailContext resolvedEmailContext)
    {
        // Returns this so that callers can write throw new
        // EmailProcessingFailedException(...).setResolvedEmailContext(ctx).
        this.resolvedEmailContext = resolvedEmailContext;
        return this;
    }

    @Override
    public String getMessage()
    {
        // Stays "Unknown" when the message has no from address or when reading it throws anything.
        String email = "Unknown";
        try
        {
            List<String> from = MailUtils.getFrom(mailMessage);
            if (!CollectionUtils.isEmpty(from))
            {
                email = from.get(0);
            }
        }
        catch (Throwable th)
        {
            // To be null-safe...
            log.info("Failed to parse from address from email", th);
        }

        // An explicit message wins. Otherwise the reason's default is used, and a null reason
        // gives "Unknown".
        String message = StringUtils.defaultString(super.getMessage(), reason == null ? "Unknown" : reason.getDefaultMessage(email, resolvedEmailContext));

        // The cause's text is appended only when it differs. For example, message "Tracker not
        // found" with cause message "DB error" gives "Tracker not found (Exception: 'DB error')",
        // while identical texts are not repeated.
        if (getCause() != null && !StringUtils.equals(message, getCause().getMessage()))
        {
            // Adding the message from the sub-exceptions, because it could be important (e.g. actual defect creation problems, etc...)
            // but try to avoid doing it when we actually have a message
            message = message + " (Exception: '" + getCause().getMessage() + "')";
        }

        return message;
    }

    /**
     * Builds "message-id:<id>, subject='<subject>'", where either value prints as null when
     * unavailable. A non-MIME message with subject Hi gives "message-id:null, subject='Hi'". Read
     * errors are only logged at debug level.
     */
    public static String getMessageIdentifier(Message msg)
    {
        StringBuffer buf = new StringBuffer();

        String msgId = null;
        try
        {
            // Only MimeMessage supports message-id
            if (msg instanceof MimeMessage)
            {
                msgId = CodebeamerMimeMessage.getMessageId(msg, "Message-ID");
            }
        }
        catch (MessagingException ex)
        {
            log.debug("Exception getting message-id from message", ex);
        }

        buf.append("message-id:" + msgId);

        String subject = null;
        try
        {
            subject = msg.getSubject();
        }
        catch (MessagingException ex)
        {
            log.debug("Exception getting subject from message:" + msg, ex);
        }
        buf.append(", subject='" + subject + "'");

        return buf.toString();
    }

    public void logMe(Logger logger)
    {
        try
        {
            // Make sure the caller is safe against messed up messages...
            String msg = this.getMessage() + ", email content:<" + MailUtils.dumpEmail(mailMessage) + ">";
            // Falls back to WARN when no reason is set. The cause is passed to the logger so that
            // its stack trace is logged too.
            logger.log(this.getReason() == null ? Level.WARN : this.getReason().getLogPriority(), msg, this.getCause());
        }
        catch (Throwable th)
        {
            // Don't hide other exceptions
            logger.info("Exception during logging email exception:" + this, th);
        }
    }

}
