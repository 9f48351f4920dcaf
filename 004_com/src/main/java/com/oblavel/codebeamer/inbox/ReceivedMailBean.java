package com.oblavel.codebeamer.inbox;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Simple JBean class that represents the contents of a received email.
 */
public class ReceivedMailBean {
	private static final Logger logger = Logger.getLogger(ReceivedMailBean.class);

	/**
	 * A part is either an inline body with a content type or an attachment with a filename, size
	 * and stream, depending on the constructor used.
	 */
	public static class Part {
		/**
		 * The contents of the part is assumed to be text,
		 * so it can be simply stored.
		 */
		private String body;

		/**
		 * The content type of this part
		 */
		private String contentType;

		/**
		 * The filename under which the attachment was attached.
		 */
		private String attachmentFilename;

		/**
		 * The content of the attachment.
		 */
		private InputStream attachment;

		/**
		 * The size of the attachment.
		 */
		private int attachmentSize;

		/**
		 * Set of alternatives for this part.
		 */
		private Set<ReceivedMailBean.Part> alternatives = new HashSet<ReceivedMailBean.Part>();

		/**
		 * The ReceivedMailBean instance, that contains this part
		 */
		private ReceivedMailBean receivedMailBean;

		/**
		 * Constructor for attachments
		 *
		 * @param receivedMailBean
		 * @param filename
		 * @param size
		 * @param stream
		 */
		public Part(ReceivedMailBean receivedMailBean, String filename, int size, InputStream stream) {
			this.receivedMailBean = receivedMailBean;
			this.attachmentFilename = filename;
			this.attachmentSize = size;
			this.attachment = stream;
		}

		/**
		 * Constructor for in-line body.
		 *
		 * @param receivedMailBean
		 * @param body
		 * @param contentType
		 */
		public Part(ReceivedMailBean receivedMailBean, String body, String contentType) {
			this.receivedMailBean = receivedMailBean;
			this.body = body;
			this.contentType = contentType;
		}

		/**
		 * Check if this part is an attachment (filename is not blank and the size is greater than 0)
		 *
		 * @return
		 */
		public boolean isAttachment() {
			// A zero-size or unnamed attachment is not counted, so getAttachments skips it.
			return StringUtils.isNotBlank(attachmentFilename) && attachmentSize > 0;
		}

		/**
		 * @return the attachment
		 */
		public InputStream getAttachment() {
			if (attachment == null) {
				return null;
			}

			// Each call wraps the same underlying stream, so it can be read only once across all
			// callers.
			return new BufferedInputStream(attachment);
		}

		/**
		 * @return the attachmentFilename
		 */
		public String getAttachmentFilename() {
			return attachmentFilename;
		}

		/**
		 * @return the body
		 */
		public String getBody() {
			return body;
		}

		/**
		 * @param body the body to set
		 */
		public void setBody(String body) {
			this.body = body;
		}

		/**
		 * @return the contentType
		 */
		public String getContentType() {
			return contentType;
		}

		/**
		 * @return the attachmentSize
		 */
		public int getAttachmentSize() {
			return attachmentSize;
		}

		@Override
		public String toString() {
			return "ReceivedMailBean.Part[body=" + StringUtils.abbreviate(body, 20) + ", contentType=" + contentType + ", attachmentSize=" + attachmentSize + ", attachmentFilename=" + attachmentFilename + "]";
		}

		/**
		 * @return the alternatives
		 */
		public Set<ReceivedMailBean.Part> getAlternatives() {
			return alternatives;
		}

		/**
		 * @param alternatives the alternatives to set
		 */
		public void setAlternatives(Set<ReceivedMailBean.Part> alternatives) {
			this.alternatives = alternatives;
		}

		public boolean isMimeType(String mimeTypeChecked) {
			try {
				// Parameters such as charset do not affect the match; a null or unparsable content
				// type never matches.
				return getContentType() != null && new ContentType(getContentType()).match(mimeTypeChecked);
			} catch (ParseException ex) {
				logger.debug("Can not parse content-type: " + getContentType(), ex);
				return false;
			}
		}

		public boolean isHTML() {
			return isMimeType("text/html");
		}

		public boolean isPlainText() {
			return isMimeType("text/plain");
		}

		/**
		 * @return the receivedMailBean
		 */
		public ReceivedMailBean getReceivedMailBean() {
			return receivedMailBean;
		}

	}

	/**
	 * The sender email of the mail.
	 */
	private String senderEmail = "";

	/**
	 * The sender name of the mail.
	 */
	private String senderName = "";

	/**
	 * The subject of the mail.
	 */
	private String subject = "";

	/**
	 * Date when the mail was sent
	 */
	private Date sentDate = new Date();

	/**
	 * The email addresses, to whom the mail was sent.
	 */
	private List receiverEmails = new ArrayList();

	/**
	 * The email parts of the email, which are in turn the fragments of the email body.
	 */
	private List<Part> parts = new LinkedList<Part>();

	/**
	 * The original javax.mail.Message instance
	 */
	private Message originalMessage;

	/**
	 * Add a receiver email address to the email. This adds the email to the
	 * list of receivers, that is returned by getReceiverEmails().
	 *
	 * @param receiverEmail email of the receiver.
	 */
	public void addReceiverEmail(String receiverEmail) {
		if (receiverEmail != null) {
			receiverEmails.add(receiverEmail);
		}
	}

	/**
	 * Returns the list of the receiver emails, to whom the email
	 * was sent. This is a list of Strings.
	 *
	 * @return list of receiver emails.
	 */
	public List getReceiverEmails() {
		return receiverEmails;
	}

	/**
	 * @return the senderEmail
	 */
	public String getSenderEmail() {
		return senderEmail;
	}

	/**
	 * @return the senderName
	 */
	public String getSenderName() {
		return senderName;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param string the senderEmail to set
	 */
	public void setSenderEmail(String string) {
		senderEmail = string;
	}

	/**
	 * @param string the senderName to set
	 */
	public void setSenderName(String string) {
		senderName = string;
	}

	/**
	 * @param string the subject to set
	 */
	public void setSubject(String string) {
		subject = string;
	}

	/**
	 * @return the sentDate
	 */
	public Date getSentDate() {
		// Dates are cloned in and out so callers cannot change the stored sent date.
		return sentDate == null ? null : (Date) sentDate.clone();
	}

	/**
	 * Set the sent date.
	 *
	 * @param date the sent date to set
	 */
	public void setSentDate(Date date) {
		sentDate = date == null ? null : (Date) date.clone();
	}

	/**
	 * Get all the body parts of this email.
	 *
	 * @return
	 */
	public List<Part> getParts() {
		return parts;
	}

	public void addPart(Part part) {
		parts.add(part);
	}

	/**
	 * Get the original message.
	 *
	 * @return the originalMessage
	 */
	public Message getOriginalMessage() {
		return originalMessage;
	}

	/**
	 * Set the original message.
	 * @param message the originalMessage to set
	 */
	public void setOriginalMessage(Message message) {
		this.originalMessage = message;
	}

	/**
	 * Return all the attachments of this mail.
	 *
	 * @return
	 */
	public List<Part> getAttachments() {
		return getParts(new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				ReceivedMailBean.Part part = (ReceivedMailBean.Part) object;
				return part.isAttachment();
			}
		});
	}

	/**
	 * Return all the parts of this mail that are with a certain MIME type.
	 *
	 *
	 * @param mimeType
	 * @return
	 */
	public List<Part> getPartsForMimeType(String mimeType) {
		return getParts(new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				ReceivedMailBean.Part part = (ReceivedMailBean.Part) object;
				return part.isMimeType(mimeType);
			}

		});
	}

	/**
	 * Return all the parts that satisfy a given filter.
	 *
	 * @param predicate
	 * @return
	 */
	public List<Part> getParts(Predicate predicate) {
		// Returns a new list in part order; removing from it does not affect the mail's parts.
		List selectedParts = new LinkedList();
		for (Iterator iParts = getParts().iterator(); iParts.hasNext();) {
			ReceivedMailBean.Part part = (ReceivedMailBean.Part) iParts.next();

			if (predicate.evaluate(part)) {
				selectedParts.add(part);
			}
		}
		return selectedParts;
	}

	/**
	 * Return all the parts of this mail that are HTML.
	 * @return
	 */
	public List<Part> getHtmlParts() {
		return getPartsForMimeType("text/html");
	}

	/**
	 * Return all the parts of this mail that are plain text.
	 * @return
	 */
	public List<Part> getPlainTextParts() {
		return getPartsForMimeType("text/plain");
	}

	/**
	 * Remove the alternatives of the given part (other than the part itself) from the parts of this mail
	 * and from the part's set of alternatives.
	 */
	public void removeAlternatives(ReceivedMailBean.Part part) {
		// Keeps the given part and drops every other alternative, both from this mail's parts and
		// from the part's own set, so only one representation remains.
		Set alternatives = part.getAlternatives();
		if (alternatives != null) {
			for (Iterator iAlternatives = alternatives.iterator(); iAlternatives.hasNext();) {
				ReceivedMailBean.Part alt = (ReceivedMailBean.Part) iAlternatives.next();
				if (alt != part) {
					parts.remove(alt);
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the set.
					iAlternatives.remove();//delete remaining alternatives
				}
			}
		}
	}

	/**
	 * Joins non-blank trimmed bodies with a separator line; attachments have no body and are
	 * skipped, so an email with no text gives an empty string.
	 */
	public String dumpBody() {
		StringBuilder buf = new StringBuilder();
		try {
			for (ReceivedMailBean.Part part : getParts()) { // for each MIME part
				if (part == null) {
					continue;
				}

				String body = StringUtils.trimToEmpty(part.getBody());
				if (body.length() > 0) {
					if(buf.length() > 0) {
						buf.append("\n------\n");
					}

					buf.append(body);
				}
			}
		} catch (Exception ex) {
			buf.append("Could not get email body:").append(ex.getMessage());
		}

		return buf.toString();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("senderEmail", senderEmail).append("senderName", senderName).append("subject", subject).append("sentDate", sentDate).append("receiverEmails", receiverEmails).append("parts-size:", parts.size()).toString();
	}
}
