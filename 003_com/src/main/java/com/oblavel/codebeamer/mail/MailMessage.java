/*
 * Collects a mail's subject, body text, sender, recipients and attachment files, then builds and
 * sends a single MIME message from them. Body text is printed through a PrintStream into an
 * in-memory byte buffer using the configured character encoding. send() closes those streams,
 * decodes the buffer to a string, and passes it to sendMessage. sendMessage gets a message from a
 * new MailTransporter, fills it through prepare, sends it and then deletes the attachment files.
 * Addresses given as users or strings are turned into validated InternetAddress objects, and any
 * that fail are dropped and logged instead of thrown.
 */
package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.inbox.MailUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Wrapper class for MIME mail messages.
 * 
 */
public class MailMessage {

    private static Logger log = Logger.getLogger(MailMessage.class);

    /**
     * Read once when the class loads, and used in three places: to encode the print stream, to
     * decode the buffer in send(), and for the MimeMessageHelper.
     */
    private static final String stringEncoding = Config.getCharaterEncoding();

    /**
     * Never null: setSubject trims its argument and turns null into an empty string.
     */
    private String subject = "";

    /**
     * Writes into content; both are replaced together by prepareContentStream and set to null at
     * the end of send().
     */
    private PrintStream contentStream = null;

    private ByteArrayOutputStream content = null;

    private InternetAddress from;

    /**
     * The to, bcc and cc lists hold only addresses that passed validation; entries are never
     * removed.
     */
    private ArrayList<InternetAddress> to = new ArrayList<InternetAddress>();

    private ArrayList<InternetAddress> bcc = new ArrayList<InternetAddress>();

    private ArrayList<InternetAddress> cc = new ArrayList<InternetAddress>();

    /**
     * Holds at most one address: setReplyTo clears it before adding, and prepare adds the sender
     * only when it is empty.
     */
    private ArrayList<InternetAddress> replyTo = new ArrayList<InternetAddress>();

    private ArrayList<File> attachments = new ArrayList<File>();

    /**
     * Messages are HTML by default; setText overwrites this flag on every call.
     */
    private boolean html = true;

    public MailMessage() {
        prepareContentStream();
    }

    protected void prepareContentStream() {
        // Any text printed before this call is discarded along with the old buffer.
        closeStreams();
        content = new ByteArrayOutputStream();
        try {
            contentStream = new PrintStream(content, true, stringEncoding);
        } catch (UnsupportedEncodingException e) {
            log.error("UnsupportedEncodingException", e);
            // Falls back to the platform default charset, while send() still decodes with
            // stringEncoding.
            contentStream = new PrintStream(content, true);
        }
    }

    private void closeStreams() {
        // Closing a ByteArrayOutputStream does not discard its bytes, so send() can still read
        // content after this call.
        if (content != null)
            try {
                content.close();
            } catch (IOException ex) {
                log.info("Exception closing stream", ex);
            }
        if (contentStream != null)
            contentStream.close();
    }

    /**
     * A user with no usable address, or one who is not activated, is skipped silently.
     */
    public void addTo(UserDto toUser) {
        InternetAddress address = getInternetAddress(toUser);
        if (address != null)
            to.add(address);
    }

    public void addTo(String toAddr) {
        addEmailAddressToList(toAddr, to);
    }

    public void addBcc(String bccAddr) {
        addEmailAddressToList(bccAddr, bcc);
    }

    public void addCc(String ccAddr) {
        addEmailAddressToList(ccAddr, cc);
    }

    @SuppressWarnings("unchecked")
    private void addEmailAddressToList(String address, List list) {
        InternetAddress inetAddress = convertEmailToInternetAddress(address, null);
        if (inetAddress != null)
            list.add(inetAddress);
    }

    /**
     * When the user cannot be resolved to an address, this falls back to the raw email on the dto.
     */
    public void setFrom(UserDto fromUser) {
        from = getInternetAddress(fromUser);
        if (from == null) {
            setFrom(fromUser.getEmail());
        }
    }

    public void setFrom(String fromAddr) {
        // A null or blank address keeps the previous sender, but an invalid one sets from to null
        // because the conversion returns null.
        fromAddr = StringUtils.trimToNull(fromAddr);
        if (fromAddr != null)
            from = convertEmailToInternetAddress(fromAddr, null);
    }

    public void setReplyTo(UserDto replyToUser) {
        InternetAddress address = getInternetAddress(replyToUser);
        setReplyTo(address);
    }

    public void setReplyTo(String replyToAddr) {
        InternetAddress address = convertEmailToInternetAddress(replyToAddr, null);
        setReplyTo(address);
    }

    /**
     * A null address leaves the current reply-to unchanged; a valid one replaces it.
     */
    private void setReplyTo(InternetAddress address) {
        if (address != null) {
            replyTo.clear();
            replyTo.add(address);
        }
    }

    protected InternetAddress getInternetAddress(UserDto user) {
        if (user == null) {
            return null;
        }

        InternetAddress address = null;
        try {
            if (user.getId() != null) {
                UserDto usr = Acl.findUser(user.getId());

                if (usr != null) {
                    // the userDto might not be the fully populated userDto,
                    // that we need to send the email, so we load this fully
                    // populated userDto here.
                    user = usr;

                    if (!user.isActivated()) {
                        return null;
                    }
                }
            }

            String realName = Config.getMailServerConfig().isUsePersonal() ? user.getRealName() : null;

            List<String> emails = user.getEmails();
            if (emails.isEmpty()) {
                // no email address
                return null;
            } else {
                String email = emails.get(0);
                address = convertEmailToInternetAddress(email, realName);
            }
        } catch (Exception ex) {
            log.error("Can not determine email address for user:" + user, ex);
        }
        return address;
    }

    /**
     * Trims the email first, so null or blank input returns null. A non-blank real name is encoded
     * with MimeUtility's charset name for UTF-8. validate() rejects malformed addresses. Any
     * failure gives null and is logged at warn level when logError is true, otherwise at debug
     * level.
     */
    private static InternetAddress convertEmailToInternetAddress(String email, final String realName,
            boolean logError) {
        InternetAddress address = null;
        try {
            email = StringUtils.trimToNull(email);
            if (email == null) {
                return null;
            }
            if (StringUtils.isNotBlank(email)) {
                if (StringUtils.isNotBlank(realName)) {
                    String mimeEncoding = MimeUtility.mimeCharset("UTF-8");
                    address = new InternetAddress(email, realName, mimeEncoding);
                } else {
                    address = new InternetAddress(email);
                }
                if (address != null) {
                    address.validate(); // throws an exception if the
                    // address is invalid
                }
            }
        } catch (Exception ex) {
            address = null;
            if (logError) {
                log.warn("Invalid email address:" + email + ", realName=" + realName, ex);
            } else {
                log.debug("Invalid email address:" + email + ", realName=" + realName, ex);
            }
        }
        return address;
    }

    public static InternetAddress convertEmailToInternetAddress(final String email, final String realName) {
        return convertEmailToInternetAddress(email, realName, true);
    }

    /**
     * Validity check for callers that only need a yes/no answer, so failures are logged only at
     * debug level.
     */
    public static boolean isValidAddress(final String email, final String realName) {
        InternetAddress address = convertEmailToInternetAddress(email, realName, false);
        return address != null;
    }

    public static boolean isValidAddress(final String email) {
        return isValidAddress(email, null);
    }

    /**
     * Replaces the whole body and not just appends to it; null text leaves an empty body.
     */
    public void setText(String text, boolean html) {
        setHtml(html);
        prepareContentStream();
        if (text != null)
            getPrintStream().print(text);
    }

    /**
     * Returns null after send() until setText or prepareContentStream is called again.
     */
    public PrintStream getPrintStream() {
        return contentStream;
    }

    /**
     * The file is deleted after a successful send, even when prepare skipped it for not being a
     * regular file.
     */
    public void addAttachment(File attachment) {
        attachments.add(attachment);
    }

    public MimeMessage send() throws IOException {
        return send(null);
    }

    public MimeMessage send(EmailContext emailContext) throws IOException {
        // The streams are closed before reading, so anything still buffered in the PrintStream is
        // written to content first.
        closeStreams();
        MimeMessage message;
        try {
            // After an earlier send, content is null, so a repeated send without setText sends an
            // empty body.
            String contentStr = (content == null) ? "" : content.toString(stringEncoding);
            try {
                MimeMessage mimeMessage = sendMessage(contentStr, emailContext);
                message = mimeMessage;
            } catch (NoSuchProviderException e) {
                // Each messaging or Spring mail failure is rethrown as IOException, keeping the
                // original message and stack trace.
                IOException ioex = new IOException(e.getMessage());
                ioex.setStackTrace(e.getStackTrace());
                throw ioex;
            } catch (MessagingException e) {
                IOException ioex = new IOException(e.getMessage());
                ioex.setStackTrace(e.getStackTrace());
                throw ioex;
            } catch (MailException e) {
                IOException ioex = new IOException(e.getMessage());
                ioex.setStackTrace(e.getStackTrace());
                throw ioex;
            }
        } finally {
            // Runs even when sending fails, so the body must always be set again before another
            // send.
            contentStream = null;
            content = null;
        }

        return message;
    }

    public void setSubject(String subj) {
        this.subject = StringUtils.trimToEmpty(subj);
    }

    public boolean isHtml() {
        return html;
    }

    public void setHtml(boolean yes) {
        this.html = yes;
    }

    protected void prepare(MimeMessage mimeMessage, String mailContent) throws MessagingException {
        // use the true flag to indicate you
        // need a multipart message
        MimeMessageHelper message = new MimeMessageHelper(mimeMessage, true, stringEncoding);

        message.setText(mailContent, isHtml());
        message.setSubject(subject);

        try {
            String overriddenFromAddress = Config.getMailServerConfig().getFromAddress();
            if (StringUtils.isNotBlank(overriddenFromAddress)) {
                // override "from" with the configured address
                String fromPersonal = null;
                if (from != null) {
                    fromPersonal = from.getPersonal();
                    if (replyTo.isEmpty()) {
                        // the original sender becomes the reply-to address
                        replyTo.add(from);
                    }
                }
                // An invalid override sets from to null, so no From header is set here.
                setFrom(overriddenFromAddress);
                if (from != null) {
                    // preserve the personal name
                    try {
                        from.setPersonal(fromPersonal);
                    } catch (UnsupportedEncodingException e) {
                        log.debug("Exception setting from.setPersonal() to '" + fromPersonal + "'", e);
                    }
                }
            }

            if (from != null) {
                message.setFrom(from);
            }

            if (!replyTo.isEmpty()) {
                // we need to set only the first address since the user should only
                // be able to choose a single suggested address for reply
                message.setReplyTo(replyTo.get(0));
            }

            for (InternetAddress addr : to) {
                message.addTo(addr);
            }

            for (InternetAddress addr : cc) {
                if (log.isDebugEnabled())
                    log.debug("Sending email cc \"" + addr + "\" from \"" + from + "\"");
                message.addCc(addr);
            }

            for (InternetAddress addr : bcc) {
                if (log.isDebugEnabled())
                    log.debug("Sending email bcc \"" + addr + "\" from \"" + from + "\"");
                message.addBcc(addr);
            }
        } catch (MessagingException e) {
            // Address failures are only logged, so the message can still be sent with whatever
            // headers were set before the failure.
            log.error("MessagingException in Method buildMailMessage: ", e);
        }
        // This loop is outside the try block, so failures while attaching propagate to the caller.
        for (File attachment : attachments) {
            if (attachment.isFile()) {
                message.addAttachment(attachment.getName(), attachment);
            }
        }
    }

    private MimeMessage sendMessage(String mailContent, EmailContext emailContext) throws NoSuchProviderException,
            MessagingException {
        // A new transporter is created for each send, so mail server config changes apply to the
        // next message. Its createMimeMessage returns a CodebeamerMimeMessage bound to the email
        // context.
        MailTransporter mailSender = new MailTransporter();
        MimeMessage message = mailSender.createMimeMessage(emailContext);
        prepare(message, mailContent);
        if (log.isDebugEnabled()) {
            log.debug("Sending message with headers: " + MailUtils.dumpHeaders(message));
        }
        mailSender.send(message);
        // Headers are dumped both before and after sending so they can be compared.
        if (log.isDebugEnabled()) {
            log.debug("Message headers after message sent: " + MailUtils.dumpHeaders(message));
        }

        // Not reached when sending throws, so the attachment files are kept in that case.
        for (Iterator<File> it = attachments.iterator(); it.hasNext();) {
            File attachment = (File) it.next();
            attachment.delete();
        }

        return message;
    }

    @Override
    public String toString() {
        // Shows only the number of attachments, not their names.
        return "MailMessage[subject='" + subject + "'" + //
                ", from='" + from + "'" + //
                ", to=" + to + //
                ", bcc=" + bcc + //
                ", cc=" + cc + //
                ", replyTo=" + replyTo + //
                ", attachments (size)=" + (attachments == null ? "null" : "" + attachments.size()) + //
                ", html=" + html + "]";
    }
}
