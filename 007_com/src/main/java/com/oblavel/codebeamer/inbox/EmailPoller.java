/*
 * Polls one mail account and passes each accepted email to a caller-supplied processor, marking or
 * deleting every message it has handled on the server. poll opens a receiver, then calls
 * pollNextMail repeatedly until the receiver yields no message. pollNextMail screens each message:
 * bounced messages are registered and skipped, and senders are checked against the evaluator
 * before the message is parsed into a ReceivedMailBean. Failures surface as
 * EmailProcessingFailedException, which poll answers with a rejection reply built by
 * sendProcessingFailedReplyEmail, createReply and getReplyBody. A per-thread flag carries the
 * delete-or-keep choice from poll down to pollNextMail.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.util.NotificationRenderer;
import com.oblavel.codebeamer.inbox.allowedemails.IAllowedEmailEvaluator;
import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Created once as a static instance and handed out by getInstance; the protected constructor still
 * lets subclasses override createMailReceiver or sendProcessingFailedReplyEmail.
 */
public class EmailPoller {

    /** Logger. */
    private static final Logger log = Logger.getLogger(EmailPoller.class);

    /** The static singleton instance of this service. */
    private static EmailPoller instance = new EmailPoller();

    @Autowired
    private EmailIntegrationManager emailIntegrationManager;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private TemplateRenderer templateRenderer;

    /**
     * Optional dependency; when absent, getBouncedEmailAddress reports every message as not
     * bounced.
     */
    @Autowired(required = false)
    private IBouncedEmailDetector bouncedEmailDetector;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Returns the singleton service instance.
     */
    public static EmailPoller getInstance() {
        return instance;
    }

    /**
     * Protected so that only this class and its subclasses can create instances besides the static
     * one.
     */
    protected EmailPoller() {
    }

    /**
     * Converts a raw Message into a ReceivedMailBean in pollNextMail; only used after the sender
     * check has passed.
     */
    private IMailParser mailParser = new MailParser();

    private boolean sendReplyWhenEmailProcessingFails = true;

    private boolean failureReplyIncludesOriginalMessage = true;

    /**
     * Prepended without a separator, so a subject "Build failed" becomes "Rejected:Build failed".
     */
    private String rejectSubjectPrefix = "Rejected:";

    /** The "From:" header of all reply emails. */
    private String replySender = "do-not-reply@mailer.example";

    /** Setting: allow prefetching of messages. */
    private boolean allowPrefetch = true;

    /** Number of messages that should get prefetched. */
    private int numMessagesPrefetched = 50;

    /** Whether the current thread's poll deletes handled messages from the server. */
    private final ThreadLocal<Boolean> deleteFromServer = new ThreadLocal<Boolean>();

    /**
     * Returns how many messages were handed on for processing; messages with an empty sender and
     * messages whose processing threw still count, while bounced and rejected ones do not. The
     * receiver is always closed and the thread-local flag always cleared before returning, even
     * when an exception escapes.
     */
    public int poll(MailServerDef mailServerDef, boolean delete_from_server, IIncomingEmailProcessor incomingEmailProcessor, IUserEmailResolvingStrategy userEmailResolvingStrategy) throws MessagingException {
        // POP3 overrides the caller's choice, so delete_from_server is always true for POP3
        // accounts whatever was passed in.
        if ("pop3".equalsIgnoreCase(mailServerDef.protocol)) {
            if (!delete_from_server) {
                log.info("For POP3 the mesages must be deleted from the server, because POP3 does not support marking messages as 'read'");
            }
            delete_from_server = true;
        }

        log.info("Starting process for: " + incomingEmailProcessor);

        IAllowedEmailEvaluator allowedEmailEvaluator = userEmailResolvingStrategy.createAllowedEmailEvaluator();
        IMailReceiver mr = createMailReceiver(mailServerDef);
        SafeStopWatch swDetails = new SafeStopWatch();
        // swDetails keeps named tasks for the grouped summary; swFullCycle keeps no task list and
        // serves only for the last cycle time and the cycle count.
        SafeStopWatch swFullCycle = new SafeStopWatch();
        swFullCycle.setKeepTaskList(false);
        int messagesProcessed = 0;
        // Published per thread so pollNextMail can flag bounced messages the same way without an
        // extra parameter; concurrent polls on other threads keep their own value.
        deleteFromServer.set(Boolean.valueOf(delete_from_server));
        try {
            int messagesToProcess = mr.getMessageCount();
            log.info("There are " + messagesToProcess + " messages to process on mail account: " + mailServerDef);
            Message email = null;
            // The loop ends once a cycle leaves email null, which happens when the receiver
            // returns no message. A processing failure sets email from the exception, so the loop
            // moves on to the next message.
            do {
                email = null;
                ReceivedMailBean mailBean = null;
                swFullCycle.start();
                try {
                    mailBean = pollNextMail(mr, allowedEmailEvaluator, userEmailResolvingStrategy, swDetails);
                    if (mailBean != null) {
                        email = mailBean.getOriginalMessage();
                        swDetails.start("process");
                        messagesProcessed++;
                        // A bean with an empty sender address is counted but never given to the
                        // processor; it is still flagged as read or deleted in the finally block.
                        if (mailBean.getSenderEmail().length() == 0) {
                            // processEmail() checks for a senderEmail if set
                        } else {
                            incomingEmailProcessor.processEmail(mailBean, userEmailResolvingStrategy);
                        }
                        swDetails.stop();
                    }
                    // In a do-while, continue jumps to the condition check after the finally block
                    // has run, so the flagging below happens before the next message is polled.
                    continue;
                } catch (EmailProcessingFailedException emailProcessingFailedException) {
                    // mailBean is still null here when the failure came from pollNextMail, so the
                    // reply goes to a placeholder sender; it is set only when processEmail itself
                    // threw.
                    email = emailProcessingFailedException.getMailMessage();
                    swDetails.start("error-handling");
                    // Failed, but the mail was parsed or not matched. Log the exception and mark
                    // the mail as READ and delete
                    emailProcessingFailedException.logMe(log);
                    sendProcessingFailedReplyEmail(mailBean, emailProcessingFailedException);
                    swDetails.stop();
                } finally {
                    // Runs for successful and failed messages alike, and also when a different
                    // exception is about to leave the loop, so a handled message is not picked up
                    // again on the next poll.
                    if (email != null) {
                        swDetails.start("delete/mark-as-read-email");
                        try {
                            // this part will be executed always, also if one of the operations
                            // above fail.
                            Flags flags = new Flags(Flags.Flag.SEEN);
                            if (delete_from_server) {
                                flags.add(Flags.Flag.DELETED);
                            }
                            // A failure to set flags is logged and swallowed so that one message
                            // cannot stop the rest of the poll; the exception is not rethrown.
                            mr.setFlags(email, flags, true);
                        } catch (Throwable th) {
                            log.info("Failed to delete/mark-as-read email from server " + mailServerDef.mailServer + " , msg:" + email, th);
                        }
                        swDetails.stop();
                    }
                    swFullCycle.stop();
                    if (log.isDebugEnabled()) {
                        log.debug("Last poll cycle took " + swFullCycle.getLastTaskTimeMillis() + "ms, cycles:" + swFullCycle.getTaskCount());
                        log.debug("Summary:" + swDetails.printTasksGrouped());
                    }
                }
            } while (email != null);
        } finally {
            deleteFromServer.remove();
            mr.close();
        }
        log.debug("Ending process for :" + incomingEmailProcessor + ", number of messages processed:" + messagesProcessed);
        return messagesProcessed;
    }

    /**
     * @param message the email to check
     * @return the bounced email address, or null if the email is not bounced or it can not be determined
     */
    String getBouncedEmailAddress(Message message) throws MessagingException, IOException {
        // Any Throwable from the detector, including ones thrown while dumping the message for the
        // log, is turned into null, so a failing detector treats the message as not bounced.
        try {
            if (bouncedEmailDetector == null) {
                return null;
            }
            if (log.isDebugEnabled()) {
                log.debug("Using bounced email-detector:" + bouncedEmailDetector);
                log.debug("Checking if bounced on email:" + MailUtils.dumpEmail(message));
            }
            return bouncedEmailDetector.getBouncedEmailAddress(message);
        } catch (Throwable th) {
            log.warn("Can not determine if email is bounced because of an exception:" + th.getMessage() + "\n" + MailUtils.dumpEmail(message), th);
            return null;
        }
    }

    /**
     * Returns null only when the receiver has no further message; any other outcome is a parsed
     * bean or an EmailProcessingFailedException carrying the offending message.
     */
    private ReceivedMailBean pollNextMail(IMailReceiver mailReceiver, IAllowedEmailEvaluator allowedEmailEvaluator, IUserEmailResolvingStrategy userEmailResolvingStrategy, SafeStopWatch sw)
            throws EmailProcessingFailedException {
        sw.start("mailReceiver.poll");
        Message msg = mailReceiver.pollNextMail();
        sw.stop();
        sw.start("parse");
        ReceivedMailBean mailBean = null;

        if (msg != null) {
            if (log.isDebugEnabled()) {
                log.debug("Polled email: <" + MailUtils.dumpEmail(msg) + ">");
            }
            try {
                String bouncedEmailAddess = getBouncedEmailAddress(msg);
                // A bounced message is recorded through emailIntegrationManager and flagged here
                // because poll never sees it, and so never reaches poll's finally block.
                if (bouncedEmailAddess != null) {
                    // no need to further process the email
                    // just say the system not to send any emails to this user
                    emailIntegrationManager.registerBouncedEmail(bouncedEmailAddess, msg, userEmailResolvingStrategy);
                    try {
                        Flags flags = new Flags(Flags.Flag.SEEN);
                        // Reads the flag set by poll; when it is unset, as when this method runs
                        // outside poll, the bounced message is only marked as read.
                        if (Boolean.TRUE.equals(deleteFromServer.get())) {
                            flags.add(Flags.Flag.DELETED);
                        }
                        mailReceiver.setFlags(msg, flags, true);
                    } catch (Throwable th) {
                        log.info("Failed to delete/mark-as-read bounced email, msg:" + msg, th);
                    }
                    // Recursion skips over bounced messages, so the caller receives the first
                    // message that is not bounced, or null when none is left.
                    return pollNextMail(mailReceiver, allowedEmailEvaluator, userEmailResolvingStrategy, sw);
                }

                Address[] fromAddresses = msg.getFrom();
                // Only the first From address is checked; a message with no From header gives a
                // null address, which checkMailSender turns into a rejection when an evaluator is
                // present.
                Address fromAddress = (fromAddresses == null || fromAddresses.length < 1) ? null : fromAddresses[0];
                if (!checkMailSender(allowedEmailEvaluator, MailParser.getEmailAddress(fromAddress))) {
                    throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.SENDER_NOT_ALLOWED, msg, "The mail sent from " + fromAddress + " is not allowed and will not be processed.");
                }
                mailBean = mailParser.analyseMailMessage(msg);
                // Clears a SEEN flag that the server already reports, leaving the message unread
                // until poll sets SEEN again after handling it or after a failure.
                if (msg.isSet(Flags.Flag.SEEN)) {
                    // The message is marked as already read: mark it as unread again
                    mailReceiver.setFlags(msg, new Flags(Flags.Flag.SEEN), false);
                }
            } catch (Throwable e) {
                // Failures raised on purpose pass through unchanged, while any other Throwable is
                // wrapped with reason OTHER so that poll always gets back the message to flag and
                // reply to.
                if (e instanceof EmailProcessingFailedException) {
                    throw (EmailProcessingFailedException) e;
                }
                throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.OTHER, msg, "Unexpected exception during polling email.", e);
            }
        }
        sw.stop();
        return mailBean;
    }

    private boolean checkMailSender(IAllowedEmailEvaluator allowedEmailEvaluator, String sender) {
        if (allowedEmailEvaluator == null) {
            return true;
        }
        if (StringUtils.isEmpty(sender)) {
            return false;
        }
        return allowedEmailEvaluator.isAllowedEmail(sender.trim().toLowerCase());
    }

    /**
     * Prefetch settings must be applied before connect is called; the caller owns the connected
     * receiver and must close it, which poll does in its finally block.
     */
    protected IMailReceiver createMailReceiver(MailServerDef mailServerDef) throws MessagingException {
        MailReceiver mr = new MailReceiver(mailServerDef);
        mr.setAllowPrefetch(allowPrefetch);
        mr.setNumMessagesPrefetched(numMessagesPrefetched);
        mr.connect();

        return mr;
    }

    /**
     * Every Throwable from building or sending the reply is logged and swallowed, so a failed
     * reply never stops the poll loop. The checked exceptions in the signature are therefore only
     * declared.
     */
    protected void sendProcessingFailedReplyEmail(ReceivedMailBean mailBean, EmailProcessingFailedException emailProcessingFailedException) throws AddressException, MessagingException {
        if (!sendReplyWhenEmailProcessingFails) {
            return;
        }

        try {
            // The placeholder with id 0 and name "Unknown" stays as the template recipient when
            // the mail could not be parsed into a bean.
            UserDto sender = new UserDto(Integer.valueOf(0), "Unknown");
            if (mailBean != null) {
                sender.setName(mailBean.getSenderName());
                sender.setEmail(mailBean.getSenderEmail());
            }

            VelocityContext context = new VelocityContext();
            // An empty exception message is replaced, so the template always gets a non-empty
            // reason.
            context.put("reason", StringUtils.defaultIfEmpty(emailProcessingFailedException.getMessage(), "Unknown"));
            context.put("exception", emailProcessingFailedException.getCause());

            String body = getReplyBody(sender, sender.getLocale(), "inbox_processing_failed_reply_body.vm", context);
            Message originalMessage = emailProcessingFailedException.getMailMessage();

            // Failure replies are sent as HTML and with the reject subject prefix; the original is
            // attached only when failureReplyIncludesOriginalMessage is set.
            MimeMessage reply = createReply(originalMessage, body, true, false, failureReplyIncludesOriginalMessage);
            new MailTransporter().send(reply);
        } catch (Throwable th) {
            log.warn("Failed to send reply email for the:" + emailProcessingFailedException, th);
        }
    }

    /**
     *
     * @param originalMessage the email that will be replied to
     * @param replyText the reply text
     * @param isHtml true if the text is html
     * @param accept true if accepted, false if failed
     * @param includeOriginalMessage true if the original message should be attached
     * @return the reply message
     * @throws MessagingException
     */
    public MimeMessage createReply(Message originalMessage, String replyText, boolean isHtml, boolean accept, boolean includeOriginalMessage) throws MessagingException {
        MimeMessage reply = new MailTransporter().createMimeMessage((ReferenceDto)null, null) ;

        // The multipart flag follows includeOriginalMessage because a Spring MimeMessageHelper
        // created as non-multipart rejects addAttachment.
        MimeMessageHelper helper = new MimeMessageHelper(reply, includeOriginalMessage, Config.getCharaterEncoding());

        helper.setFrom(replySender);
        // Only InternetAddress senders accepted by emailIntegrationManager become recipients; if
        // none is accepted, the reply is returned with no To address.
        for(Address fromAddress : originalMessage.getFrom()) {
            if (fromAddress != null && fromAddress instanceof InternetAddress
                    && emailIntegrationManager.isToEmailAddressAllowed((InternetAddress)fromAddress)) {
                helper.addTo((InternetAddress)fromAddress);
            }
        }
        // The accept flag picks the prefix: true gives "Re: Build failed", false gives
        // rejectSubjectPrefix plus the original subject.
        helper.setSubject((accept ? "Re: " : rejectSubjectPrefix) + originalMessage.getSubject());
        helper.setText(replyText, isHtml);

        if (includeOriginalMessage) {
            // Attaches the original message's content through its own data source, labelled with a
            // fixed attachment name.
            DataSource ds = originalMessage.getDataHandler().getDataSource();
            helper.addAttachment("Attached original message", ds);
        }

        return reply;
    }

    /**
     * Returns a translated text for the specified locale and attempts to expand parameters for the given args.
     */
    public String getText(Locale locale, String key, String text, Object... args) {
        // With both a message source and a locale, the key is looked up and the text is used as
        // its default; otherwise the text is formatted directly, e.g. "Hello {0}" with argument
        // "Ann" gives "Hello Ann". Text without arguments is returned unchanged.
        if (messageSource != null && locale != null) {
            text = messageSource.getMessage(key, args, text, locale);
        } else if (text != null && args != null && args.length > 0) {
            text = MessageFormat.format(text, args);
        }

        return text;
    }

    public String getReplyBody(UserDto user, Locale locale, String template, VelocityContext context) {
        // A null context is replaced with a fresh one before the global library beans are added,
        // so callers may pass null. The user is then stored under "recipient".
        context = NotificationRenderer.populateBeansForVmGlobalLibrary(context != null ? context : new VelocityContext(), user, applicationContext);
        context.put("recipient", user);

        // Templates are resolved under the email folder, e.g.
        // "inbox_processing_failed_reply_body.vm" becomes
        // "email/inbox_processing_failed_reply_body.vm".
        return templateRenderer.renderTemplateOnPath("email/" + template, context, new TemplateRenderer.Parameters(locale, true));
    }

    public boolean isSendReplyWhenEmailProcessingFails() {
        return sendReplyWhenEmailProcessingFails;
    }

    /**
     * When set to false, sendProcessingFailedReplyEmail returns at once and rejected or failed
     * messages are only logged and flagged.
     */
    public void setSendReplyWhenEmailProcessingFails(boolean sendReplyWhenEmailProcessingFails) {
        this.sendReplyWhenEmailProcessingFails = sendReplyWhenEmailProcessingFails;
    }

    public boolean isFailureReplyIncludesOriginalMessage() {
        return failureReplyIncludesOriginalMessage;
    }

    public void setFailureReplyIncludesOriginalMessage(boolean failureReplyIncludesOriginalMessage) {
        this.failureReplyIncludesOriginalMessage = failureReplyIncludesOriginalMessage;
    }

    public String getRejectSubjectPrefix() {
        return rejectSubjectPrefix;
    }

    public void setRejectSubjectPrefix(String rejectSubjectPrefix) {
        this.rejectSubjectPrefix = rejectSubjectPrefix;
    }

    public String getReplySender() {
        return replySender;
    }

    /**
     * @param replySender sets the sender address of the reply emails.
     */
    public void setReplySender(String replySender) {
        this.replySender = replySender;
    }

    /**
     * @param allowPrefetch allows prefetching of messages.
     */
    public void setAllowPrefetch(boolean allowPrefetch) {
        // Read only by createMailReceiver, so a change applies to receivers created by later
        // polls.
        this.allowPrefetch = allowPrefetch;
    }

    /**
     * @param numMessagesPrefetched number of mail messages that should be prefetched.
     */
    public void setNumMessagesPrefetched(int numMessagesPrefetched) {
        this.numMessagesPrefetched = numMessagesPrefetched;
    }

}
