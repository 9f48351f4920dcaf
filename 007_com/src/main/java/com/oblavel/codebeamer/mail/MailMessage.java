/*
 * Builds one outgoing email in memory and sends it through MailTransporter. Callers add
 * recipients, sender, reply-to, subject, body text and files; the body is written as UTF-8 into a
 * PrintStream over a byte buffer. Addresses are trimmed and validated as they are added, and empty
 * or invalid ones are dropped with only a log entry. send() closes the buffer, decodes it, lets
 * MailTransporter create a MimeMessage, fills it in prepare() and sends it. Sending drops the body
 * buffer and deletes the attachment files, and prepare() may rewrite the sender and reply-to
 * fields.
 */
package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.util.EmailNotificationContext.EmailAttachment;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.inbox.MailUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailMessage implements ReferenceHolderDto<ReferenceDto<?>> {
	private static Logger log = Logger.getLogger(MailMessage.class);

	/**
	 * Charset used for the body stream, for decoding the body in send, for MimeMessageHelper and
	 * for encoding personal names.
	 */
	private static final String stringEncoding = "UTF-8";

	/**
	 * Consulted in prepare to filter every to, cc and bcc address before it is added to the
	 * message.
	 */
	private final EmailIntegrationManager emailIntegrationManager = EmailIntegrationManager.getInstance();

	private String subject = "";

	/**
	 * contentStream writes into content; prepareContentStream replaces both, and send sets both to
	 * null.
	 */
	private PrintStream contentStream = null;
	private ByteArrayOutputStream content = null;

	/**
	 * the FROM field. Can be overridden by the configured from address of the mail server
	 */
	private InternetAddress from;

	/**
	 * Holds only addresses that passed validation; duplicates are kept, and insertion order is the
	 * header order.
	 */
	private ArrayList<InternetAddress> to = new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> bcc = new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> cc = new ArrayList<InternetAddress>();

	/**
	 * if replyTo is set, it is added to the email, and the reply goes to that address.
	 *
	 * If not set, the reply address will be the FROM address
	 *
	 */
	private ArrayList<InternetAddress> replyTo = new ArrayList<InternetAddress>();

	/**
	 * Holds only attachments whose file existed as a regular file when added; the files are
	 * deleted after a send that did not throw.
	 */
	private ArrayList<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
	private boolean html = true;
	/**
	 * Passed to MailTransporter.createMimeMessage together with the reference.
	 */
	private UserDto recipient;
	private ReferenceDto<?> reference;

	/**
	 * The stream is prepared here so getPrintStream can be written to right after construction.
	 */
	public MailMessage() {
		prepareContentStream();
	}

	/** prepares the PrintStream and its underlying ByteArrayOutputStream,
	 * also closing them if they are already existent
	 */
	protected void prepareContentStream() {
		// Closing first means any text printed so far is discarded along with the old buffer.
		closeStreams();

		content = new ByteArrayOutputStream();
		try {
			contentStream = new PrintStream(content, true, stringEncoding);
		}
		catch (UnsupportedEncodingException e) {
			// The fallback stream uses the platform default charset, so non-ASCII text may then
			// differ from the UTF-8 decoding in send.
			log.error("UnsupportedEncodingException", e);
			// Should not happen
			contentStream = new PrintStream(content, true);
		}
	}

	/**
	 * Closing a ByteArrayOutputStream does not clear its bytes, so send can still read the body
	 * after calling this.
	 */
	private void closeStreams() {
		if (content != null) {
			try {
				content.close();
			}
			catch (IOException ex) {
				log.info("Exception closing stream", ex);
			}
		}
		if (contentStream != null) {
			contentStream.close();
		}
	}

	/**
	 * Nothing is added when the user resolves to no address (unknown, deactivated, no email, or an
	 * error).
	 */
	public void addTo(UserDto toUser) {
		InternetAddress address = getInternetAddress(toUser);
		if (address != null) {
			to.add(address);
		}
	}

	/**
	 * Each string is trimmed and validated on its own, so one invalid entry does not stop the
	 * rest.
	 */
	public void addTo(String... toAddr) {
		for (String address : toAddr) {
			addEmailAddressToList(address, this.to);
		}
	}

	public void addBcc(String... bccAddr) {
		for (String address : bccAddr) {
			addEmailAddressToList(address, this.bcc);
		}
	}

	public void addCc(String... ccAddr) {
		for (String address : ccAddr) {
			addEmailAddressToList(address, this.cc);
		}
	}

	private void addEmailAddressToList(String address, List<InternetAddress> list) {
		InternetAddress inetAddress = convertEmailToInternetAddress(address, null);
		if (inetAddress != null) {
			list.add(inetAddress);
		}
	}

	/**
	 * If the user yields no address, the raw email from the DTO is tried instead, without a real
	 * name and without the activation check.
	 */
	public void setFrom(UserDto fromUser) {
		this.from = getInternetAddress(fromUser);
		if (this.from == null) {
			setFrom(fromUser.getEmail());
		}
	}

	/**
	 * A blank argument keeps the previous sender; a non-blank invalid one sets the sender to null.
	 */
	public void setFrom(String fromAddr) {
		fromAddr = StringUtils.trimToNull(fromAddr);
		if (fromAddr != null) {
			this.from = convertEmailToInternetAddress(fromAddr, null);
		}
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
	 * Only one reply-to is kept: a valid address replaces any earlier one, and null leaves the
	 * current value in place.
	 */
	private void setReplyTo(InternetAddress address) {
		if (address != null) {
			replyTo.clear();
			replyTo.add(address);
		}
	}

	/**
	 * With an id, the user is reloaded through Acl.findUser; a deactivated stored user yields
	 * null, while an id with no stored user falls back to the passed DTO. Only the first email is
	 * used, the real name only when the mail config enables personal names, and any exception is
	 * logged and gives null.
	 */
	protected InternetAddress getInternetAddress(UserDto user) {
		if (user == null) {
			return null;
		}

		InternetAddress address = null;
		try {
			if (user.getId() != null) {
				UserDto usr = Acl.findUser(user.getId());

				if (usr != null) {
					user = usr;

					if (!user.isActivated()) {
						return null;
					}
				}
			}

			final String realName = Config.getMailServerConfig().isUsePersonal() ? user.getRealName() : null;
			final List<String> emails = user.getEmails();

			if (emails.isEmpty()) {
				return null;
			}

			final String email = emails.get(0);
			address = convertEmailToInternetAddress(email, realName);
		} catch (Exception ex) {
			log.error("Can not determine email address for user:" + user, ex);
		}

		return address;
	}

	/**
	 * Convert the given arguments into a validated InternetAddress object, or null if the address is empty or invalid.
	 */
	private static InternetAddress convertEmailToInternetAddress(String email, String realName, boolean logError) {
		InternetAddress address = null;
		try {
			email = StringUtils.trimToNull(email);

			if (email == null) {
				return null;
			}

			if (StringUtils.isNotBlank(email)) {
				if (StringUtils.isNotBlank(realName)) {
					String mimeEncoding = MimeUtility.mimeCharset(stringEncoding);
					address = new InternetAddress(email, realName, mimeEncoding);
				} else {
					address = new InternetAddress(email);
				}

				if (address != null) {
					address.validate();
				}
			}
		} catch (Exception ex) {
			address = null;
			String msg = "Invalid email address:" + email + ", realName=" + realName;
			if(logError){
				log.warn(msg , ex);
			}else{
				log.debug(msg, ex);
			}
		}

		return address;
	}

	/**
	 * Convert the given arguments into a validated InternetAddress object, or null if the address is empty or invalid.
	 */
	public static InternetAddress convertEmailToInternetAddress(String email, String realName) {
		return convertEmailToInternetAddress(email, realName, true);
	}

	/**
	 * Uses debug-level logging, because invalid input is an expected result of a validity check.
	 */
	public static boolean isValidAddress(String email, String realName) {
		InternetAddress address = convertEmailToInternetAddress(email, realName, false);
		return address != null;
	}

	public static boolean isValidAddress(String email) {
		return isValidAddress(email, null);
	}

	/** sets the text of the email. Do not add headers, like
	 * Date:, .... Just the contents of the text.
	 * @param text the content of the email
	 * @param html text semantics.
	 */
	public void setText(final String text, final boolean html) {
		setHtml(html);

		prepareContentStream();

		if (text != null) {
			getPrintStream().print(text);
		}
	}

	/**
	 * Returns null after send until setText or prepareContentStream creates a new stream.
	 */
	public PrintStream getPrintStream() {
		return this.contentStream;
	}

	public void addAttachment(EmailAttachment attachment) {
		// Missing files and directories are skipped silently.
		if (attachment.getFile().isFile()) {
			this.attachments.add(attachment);
		}
	}

	public void addAttachments(Collection<EmailAttachment> lAttachments) {
		if (lAttachments != null) {
			for (EmailAttachment attachment : lAttachments) {
				addAttachment(attachment);
			}
		}
	}

	@Override
	public ReferenceDto<?> getReference() {
		return reference;
	}

	public void setReference(ReferenceDto<?> reference) {
		this.reference = reference;
	}

	/**
	 * Body bytes are decoded as UTF-8. JavaMail and Spring mail failures are rethrown as
	 * IOException with the same message and stack trace. The finally block drops the buffer
	 * whether or not sending worked.
	 */
	public MimeMessage send() throws IOException {
		MimeMessage message = null;
		closeStreams();
		String contentStr = "";
		try {
			// content is null when send runs a second time without new text, which gives an empty
			// body.
			contentStr = content == null ? "" : content.toString(stringEncoding);
			try {
				message = sendMessage(contentStr);
			} catch(NoSuchProviderException e) {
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
		}
		finally {
			this.contentStream = null;
			this.content = null;
		}

		return message;
	}

	public void setSubject(String subj) {
		// A null subject becomes an empty string.
		this.subject = StringUtils.trimToEmpty(subj);
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	/**
	 * @return the recipient
	 */
	public final UserDto getRecipent() {
		return recipient;
	}

	/**
	 * @param recipient the recipient to set
	 */
	public final void setRecipient(UserDto recipient) {
		this.recipient = recipient;
	}

	/** prepares the MimeMessage
	 */
	protected void prepare(MimeMessage mimeMessage, String mailContent) throws MessagingException {
		// Multipart mode is requested only when there are attachments, because addAttachment and
		// getMimeMultipart below need a multipart helper.
		boolean multipart = !attachments.isEmpty();
		MimeMessageHelper message = new MimeMessageHelper(mimeMessage, multipart, stringEncoding);

		message.setText(mailContent, isHtml());
		message.setSubject(this.subject);

		try {
			// Support overriding the from address by the mail server configuration
			String overriddenFromAddress = Config.getMailServerConfig().getFrom();

			// When the server config sets a sender, that address replaces this.from and the
			// original sender becomes reply-to if none was set. The original personal name is
			// kept, so a sender named "Ann" comes out as the configured address shown as "Ann".
			// This changes the fields of the object itself.
			if (StringUtils.isNotBlank(overriddenFromAddress)) {
				String fromPersonal = null;

				if (from != null) {
					// Keep the original sender as replyTo, if no replyTo was set.
					fromPersonal = from.getPersonal();

					if (replyTo.isEmpty()) {
						replyTo.add(from);
					}
				}

				setFrom(overriddenFromAddress);

				// from can be null here if the configured address was invalid, and then no From
				// header is set.
				if (from != null) {
					try {
						// *Personal* name means the name part of "Full Name <email@example.com>".
						// I.e. the Full Name part.
						from.setPersonal(fromPersonal);
					} catch (UnsupportedEncodingException e) {
						log.debug("Exception setting from.setPersonal() to '" + fromPersonal + "'", e);
					}
				}
			}

			if (from != null) {
				message.setFrom(from);
			}

			if (!replyTo.isEmpty()){
				// Only the first reply-to address is written.
				message.setReplyTo(replyTo.get(0));
			}

			// Addresses the integration manager rejects are left out silently; cc and bcc follow
			// the same rule.
			for (InternetAddress addr : to) {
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
			// Address errors are only logged, so the message can still be sent with some headers
			// missing.
			log.error("MessagingException in Method buildMailMessage: ", e);
		}

		// Without a content id the file becomes a normal attachment; with one it becomes an inline
		// part that an HTML body can reference by that id. Errors here propagate to the caller.
		for (EmailAttachment attachment : attachments) {
			if (StringUtils.isBlank(attachment.getCid())) {
				message.addAttachment(attachment.getFileName(), attachment.getFile());
			}
			else {
				MimeBodyPart inlineImage = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(attachment.getFile());

				inlineImage.setDataHandler(new DataHandler(fds));
				inlineImage.setFileName(attachment.getFileName());
				inlineImage.setContentID(attachment.getCid());
				inlineImage.setDisposition("inline");

				message.getMimeMultipart().addBodyPart(inlineImage);
			}
		}
	}

	private MimeMessage sendMessage(String mailContent) throws NoSuchProviderException, MessagingException {

        // A new transporter per message reads the current mail server config each time.
        final MailTransporter mailSender = new MailTransporter();
        MimeMessage message = mailSender.createMimeMessage(getReference(), recipient);
        prepare(message, mailContent);

        if (log.isDebugEnabled()) {
        	log.debug("Sending message with headers: " + MailUtils.dumpHeaders(message));
        }

	    // The transporter returns without error when there are no recipients or no server, so that
	    // case still reaches the file cleanup.
	    mailSender.send(message);

	    if (log.isDebugEnabled()) {
	    	log.debug("Message headers after message sent: " + MailUtils.dumpHeaders(message));
	    }

	    // delete all attachments (cleanup)
	    for (EmailAttachment attachment : attachments) {
	    	// Reached only when sending did not throw, so after a failure the attachment files
	    	// stay on disk.
	    	attachment.getFile().delete();
	    }

	    return message;
	}

	@Override
	public String toString() {
		return "MailMessage[subject='" + subject + "', from='" + from + "', to=" + to + ", bcc=" + bcc + ", cc=" + cc + ", replyTo=" + replyTo + ", attachments (size)="+ (attachments == null ? "null" : ""+ attachments.size()) + ", html=" + html + ", reference=" + (reference != null ? reference.toString() : "") + "]";

	}

}
