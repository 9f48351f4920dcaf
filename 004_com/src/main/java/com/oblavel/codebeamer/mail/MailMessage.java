package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.inbox.MailUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
 * Represents an email similar to <tt>MimeMessage</tt>, providing a builder
 * interface to easily set the fields and sending through the
 * {@link MailTransporter}. It is an alternative to use raw <tt>MimeMessage</tt> (through the
 * Spring's <tt>MimeMessageHelper</tt>).
 */
public class MailMessage implements ReferenceHolderDto<ReferenceDto<?>> {

    private static Logger log = Logger.getLogger(MailMessage.class);

    private static final String stringEncoding = Config.getCharaterEncoding();

    private final EmailIntegrationManager emailIntegrationManager = EmailIntegrationManager.getInstance();

    private String subject = "";

    private PrintStream contentStream = null;
    private ByteArrayOutputStream content = null;

    /**
     * The sender and the recipients of the message.
     */
    private InternetAddress from;
    private ArrayList<InternetAddress> to = new ArrayList<InternetAddress>();
    private ArrayList<InternetAddress> bcc = new ArrayList<InternetAddress>();
    private ArrayList<InternetAddress> cc = new ArrayList<InternetAddress>();
    private ArrayList<InternetAddress> replyTo = new ArrayList<InternetAddress>();

    private ArrayList<File> attachments = new ArrayList<File>();

    /**
     * By default, the message will be sent in HTML, however can be overriden by the user.
     */
    private boolean html = true;

    private ReferenceDto<?> reference;

    public MailMessage() {
        prepareContentStream();
    }

    /**
     * Closes any earlier streams first, so calling this discards all content written so far.
     */
    protected void prepareContentStream() {
        closeStreams();
        content = new ByteArrayOutputStream();
        try {
            // The stream writes in the configured encoding, and send() decodes with the same
            // encoding, so the text survives unchanged.
            contentStream = new PrintStream(content, true, stringEncoding);
        } catch (java.io.UnsupportedEncodingException e) {
            log.error("UnsupportedEncodingException", e);
            // Falls back to the platform default encoding, which may differ from the one send()
            // decodes with.
            contentStream = new PrintStream(content, true);
        }
    }

    private void closeStreams() {
        if (content != null) {
            try {
                content.close();
            } catch (IOException ex) {
                log.info("Exception closing stream", ex);
            }
        }

        if (contentStream != null) {
            contentStream.close();
        }
    }

    /**
     * Adds the address of a user to the recipient list.
     * A User Object can hold more then one address.
     * AS default we add always the first address.
     *
     * @param toUser the user to add
     */
    public void addTo(UserDto toUser) {
        InternetAddress address = getInternetAddress(toUser);
        if (address != null) {
            to.add(address);
        }
    }

    /**
     * Adds one more recipient of the message
     * @param toAddr
     */
    public void addTo(String ... toAddr) {
        // Invalid or blank addresses are silently dropped, so the list may end up shorter than the
        // input.
        for (String address : toAddr) {
            addEmailAddressToList(address, to);
        }
    }

    /**
     * Adds one more bcc of the message
     * @param bccAddr
     */
    public void addBcc(String ... bccAddr) {
        for (String address : bccAddr) {
            addEmailAddressToList(address, bcc);
        }
    }

    /**
     * Adds one more cc of the message
     * @param ccAddr
     */
    public void addCc(String ... ccAddr) {
        for (String address : ccAddr) {
            addEmailAddressToList(address, cc);
        }
    }

    private void addEmailAddressToList(String address, List<InternetAddress> list) {
        InternetAddress inetAddress = convertEmailToInternetAddress(address, null);
        if (inetAddress != null) {
            list.add(inetAddress);
        }
    }

    /**
     * Sets the sender of this email message.
     *
     * @param fromUser the sender of the email
     */
    public void setFrom(UserDto fromUser) {
        // If the user has no usable address (unknown, not activated, no emails), the user's
        // primary email text is tried directly without a real name.
        from = getInternetAddress(fromUser);
        if (from == null) {
            setFrom(fromUser.getEmail());
        }
    }

    /**
     * Sets the sender of this email message.
     *
     * @param fromAddr the email address used as the sender; ignored if blank
     */
    public void setFrom(String fromAddr) {
        fromAddr = StringUtils.trimToNull(fromAddr);
        // A blank address leaves any earlier sender unchanged.
        if (fromAddr != null) {
            from = convertEmailToInternetAddress(fromAddr, null);
        }
    }

    /**
     * Sets the replyTo address that will be added in the message header as
     * "Reply-To:". Useful when the user wants to set the reply address to
     * something different than the "From" header.
     *
     * @param replyToUser
     *            the replyTo user; ignored if no address can be determined
     */
    public void setReplyTo(UserDto replyToUser) {
        InternetAddress address = getInternetAddress(replyToUser);
        setReplyTo(address);
    }

    /**
     * Sets the replyTo address that will be added in the message header as
     * "Reply-To:". Useful when the user wants to set the reply address to
     * something different than the "From" header.
     *
     * @param replyToAddr
     *            the replyTo address; ignored if invalid
     */
    public void setReplyTo(String replyToAddr) {
        InternetAddress address = convertEmailToInternetAddress(replyToAddr, null);
        setReplyTo(address);
    }

    /**
     * Keeps at most one Reply-To address; a null address keeps the previous one.
     */
    private void setReplyTo(InternetAddress address) {
        if (address != null) {
            replyTo.clear();
            replyTo.add(address);
        }
    }

    /**
     * Returns <tt>InternetAddress</tt> representing the given <tt>user</tt>.
     * @param user   to get the address for
     * @return <tt>InternetAddress</tt> represention the activated <tt>user</tt>; or
     *         <tt>null</tt> If unable to determine the address.
     */
    protected InternetAddress getInternetAddress(UserDto user) {
        if (user == null) {
            return null;
        }

        InternetAddress address = null;
        try {
            // The stored user replaces the passed one, so its activation state and emails are
            // used; a user id not found falls back to the given object.
            if (user.getId() != null) {
                UserDto usr = Acl.findUser(user.getId());
                if (usr != null) {
                    user = usr;
                    if (!user.isActivated()) {
                        return null;
                    }
                }
            }

            // set real name only if the mail server configuration allows it
            String realName = Config.getMailServerConfig().isUsePersonal() ? user.getRealName() : null;

            List<String> emails = user.getEmails();
            // A user without any email gets no address; emails is assumed non-null here.
            if (emails.isEmpty()) {
                return null;
            }

            // always send to the first registered mail even if there are more
            String email = emails.get(0);
            address = convertEmailToInternetAddress(email, realName);
        } catch (Exception ex) {
            log.error("Can not determine email address for user:" + user, ex);
        }
        return address;
    }


    /**
     * logError chooses warn or debug, so validity checks via isValidAddress do not flood the log
     * with warnings.
     */
    private static InternetAddress convertEmailToInternetAddress(String email, String realName, boolean logError) {
        InternetAddress address = null;
        try {
            email = StringUtils.trimToNull(email);
            if (email == null) {
                return null;
            }

            if (StringUtils.isNotBlank(email)) {
                if(StringUtils.isNotBlank(realName)) {
                    // The personal name is always MIME-encoded as UTF-8, independent of the
                    // configured content encoding.
                    String mimeEncoding = MimeUtility.mimeCharset("UTF-8");
                    address = new InternetAddress(email, realName, mimeEncoding);
                } else {
                    address = new InternetAddress(email);
                }

                if (address != null) {
                    // validate the address syntax
                    address.validate();
                }
            }
        } catch (Exception ex) {
            // Construction or validation failures both yield null rather than an exception.
            address = null;
            String msg = "Invalid email address:" + email + ", realName=" + realName;
            if (logError) {
                log.warn(msg, ex);
            } else {
                log.debug(msg, ex);
            }
        }
        return address;
    }

    /**
     * Validates the given email address and (if valid) returns the representing
     * {@link InternetAddress}.
     * @param email
     * @param realName
     *
     * @return null if invalid email address is provided
     */
    public static InternetAddress convertEmailToInternetAddress(String email, String realName) {
        return convertEmailToInternetAddress(email, realName, true);
    }

    /**
     * Validates the given email address and personal name
     * @param email
     * @param realName
     *
     * @return <code>true</code> if the given email and personal name are valid for {@link InternetAddress} instantiation
     */
    public static boolean isValidAddress(String email, String realName) {
        final InternetAddress address = convertEmailToInternetAddress(email, realName, false);
        return address != null;
    }

    /**
     * Validates the given email address
     * @param email
     *
     * @return <code>true</code> if the given email is valid
     */
    public static boolean isValidAddress(String email) {
        return isValidAddress(email, null);
    }


    /**
     * Sets the text content of the message. If there is already a content set
     * it will be removed.
     *
     * @param text the text content of the message; if <code>null</code> it will be just ignored
     * @param html true for html content, false for plain text
     */
    public void setText(String text, boolean html) {
        // Replaces any content written so far, including text written through getPrintStream().
        setHtml(html);
        prepareContentStream();
        if (text != null) {
            getPrintStream().print(text);
        }
    }

    /**
     * @return the print stream to write content
     */
    public PrintStream getPrintStream() {
        return contentStream;
    }

    /**
     * Adds an attachment to the message.
     *
     * @param attachment the attachment
     */
    public void addAttachment(File attachment) {
        // Directories and missing files are ignored silently.
        if (attachment.isFile()) {
            attachments.add(attachment);
        }
    }

    /**
     * @return the attached entity
     */
    public ReferenceDto<?> getReference() {
        return reference;
    }

    /**
     * Set the attached entity
     */
    public void setReference(ReferenceDto<?> reference) {
        this.reference = reference;
    }

    /**
     * Sends the message through SMTP.
     *
     * @return {@link MimeMessage} returns the MimeMessage that was generated
     * to be sent; useful when one needs to pre-cache the messages...
     * @throws IOException
     */
    public MimeMessage send() throws IOException {
        // Closes the streams before reading so all printed text has been flushed into the buffer.
        closeStreams();

        try {
            String contentStr = (content == null ? "" : content.toString(stringEncoding));

            try {
                MimeMessage message = sendMessage(contentStr);
                return message;
            } catch (NoSuchProviderException e) {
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
            // Content is dropped even when sending fails, so a message can only be sent once; a
            // second send() sends empty content.
            contentStream = null;
            content = null;
        }
    }

    /**
     * @param subj the subject
     */
    public void setSubject(String subj) {
        subject = StringUtils.trimToEmpty(subj);
    }

    /**
     * @return <code>true</code> if the body is in HTML - otherwise plain text
     */
    public boolean isHtml() {
        return html;
    }

    /**
     * @param html set the body content type to HTML - otherwise it will be plain text
     */
    public void setHtml(boolean html) {
        this.html = html;
    }

    /**
     * Prepares the MIME message in {@link MailMessage} using the built data
     * @param mimeMessage the Java MIME Message to configure
     */
    protected void prepare(MimeMessage mimeMessage, String mailContent) throws MessagingException {
        // Multipart mode is only needed for attachments, which MimeMessageHelper refuses to add
        // otherwise.
        boolean multipart = !attachments.isEmpty();
        MimeMessageHelper message = new MimeMessageHelper(mimeMessage, multipart, stringEncoding);

        message.setText(mailContent, isHtml());
        message.setSubject(subject);
        try {
            String overriddenFromAddress = Config.getMailServerConfig().getFromAddress();
            // A configured sender address replaces the user's From, while the user's address moves
            // to Reply-To unless one is already set.
            if (StringUtils.isNotBlank(overriddenFromAddress)) {
                String fromPersonal = null;
                if (from != null) {
                    // The personal name the user provided shall be saved and restored
                    fromPersonal = from.getPersonal();
                    // The original From object must be added before setFrom replaces the field
                    // below.
                    if (replyTo.isEmpty()) {
                        // Put the From address from user (or Default) to the Reply-To
                        // We need to setup it before we forgot the personal name
                        replyTo.add(from);
                    }
                }

                // Overwriting the <From:> address based in user configuration
                setFrom(overriddenFromAddress);
                if (from != null) {
                    // We put back the personal name if set
                    try {
                        // Keeps the display name of the original sender on the configured address,
                        // e.g. "Jane <noreply@...>" style.
                        from.setPersonal(fromPersonal);
                    } catch (UnsupportedEncodingException e) {
                        log.debug("Exception setting from.setPersonal() to '" + fromPersonal + "'", e);
                    }
                }
            }

            if (from != null) {
                message.setFrom(from);
            }
            // Only the first Reply-To entry is used.
            if (!replyTo.isEmpty()) {
                message.setReplyTo(replyTo.get(0));
            }
            for (InternetAddress addr : to) {
                // Each recipient is filtered by the email integration rules; disallowed addresses
                // are dropped without notice.
                if (emailIntegrationManager.isToEmailAddressAllowed(addr)) {
                    message.addTo(addr);
                }
            }
            for (InternetAddress addr : cc) {
                if (emailIntegrationManager.isToEmailAddressAllowed(addr)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Sending email cc \"" + addr + "\" from \"" + from + "\"");
                    }
                    message.addCc(addr);
                }
            }
            for (InternetAddress addr : bcc) {
                if (emailIntegrationManager.isToEmailAddressAllowed(addr)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Sending email bcc \"" + addr + "\" from \"" + from + "\"");
                    }
                    message.addBcc(addr);
                }
            }
        } catch (MessagingException e) {
            log.error("MessagingException in Method buildMailMessage: ", e);
        }
        for (File attachment : attachments) {
            message.addAttachment(attachment.getName(), attachment);
        }
    }

    /**
     * Actually sends the previously built up (in <tt>this</tt> object)
     * <tt>MailMessage</tt>. Sends the message through {@link MailTransporter}.
     * The attachment files are deleted after sending.
     *
     * @param mailContent the mail content
     * @return {@link MimeMessage} returns the MimeMessage that was sent; useful
     * for pre-caching the content of messages for testing among others
     * @throws NoSuchProviderException
     * @throws MessagingException
     */
    private MimeMessage sendMessage(String mailContent) throws NoSuchProviderException, MessagingException {
        MailTransporter mailSender = new MailTransporter();
        // The reference determines the custom headers and the Message-ID of the created message.
        MimeMessage message = mailSender.createMimeMessage(getReference());
        prepare(message, mailContent);

        if (log.isDebugEnabled()) {
            log.debug("Sending message with headers: " + MailUtils.dumpHeaders(message));
        }
        mailSender.send(message);
        if (log.isDebugEnabled()) {
            log.debug("Message headers after message sent: " + MailUtils.dumpHeaders(message));
        }

        for (File attachment : attachments) {
            // Attachment files are deleted only after a successful send; if send throws, they
            // remain on disk.
            attachment.delete();
        }

        return message;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MailMessage[");
        sb.append("subject='").append(subject).append("'");
        sb.append(", from='").append(from).append("'");
        sb.append(", to=").append(to);
        sb.append(", bcc=").append(bcc);
        sb.append(", cc=").append(cc);
        sb.append(", replyTo=").append(replyTo);
        sb.append(", attachments (size)=").append(attachments == null ? "null" : ("" + attachments.size()));
        sb.append(", html=").append(html);
        sb.append("]");
        return sb.toString();
    }

}
