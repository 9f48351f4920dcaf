/*
 * Holds a received mail as sender, subject, sent date, receivers and an ordered list of parts,
 * each of which is a text body or an attachment wrapping its javax.mail part. Parts are filtered
 * by predicates (attachment, MIME type) into new lists, so callers can change the results without
 * touching the bean. getAttachmentsAsBlobs turns attachment parts into named binary streams,
 * replacing blank or generic image names with a content hash. removeAlternatives prunes the parts
 * flagged as alternatives of a chosen part, and sent dates are copied on the way in and out.
 */
package com.oblavel.codebeamer.inbox;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Obtained mails are converted to this class.
 *
 */
public class ReceivedMailBean {
	private static final Logger logger = Logger.getLogger(ReceivedMailBean.class);

	/**
	 * One part: either a text body (second constructor) or an attachment stream (first
	 * constructor), with a link back to its owning bean. Part does not override equals or
	 * hashCode, so alternative sets compare parts by identity.
	 */
	public static class Part {
		/**
		 * Returns null both when there is no underlying part and when the header cannot be read;
		 * the failure is only logged at debug level.
		 */
		public String[] getHeader(String header) {
			try {
				if (mailPart == null) {
					return null;
				}
				return mailPart.getHeader(header);
			} catch (MessagingException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Can not get header <"+header+"> from <"+mailPart+">", e);
				}
				return null;
			}
		}

		/**
		 * First Content-ID value, exactly as in the header; getAttachmentsAsBlobs uses it as the
		 * map key when present.
		 */
		public String getContentId() {
			String[] headers = getHeader("Content-ID");
			if (headers != null && headers.length > 0) {
				return headers[0];
			}
			return null;
		}

		public Part(ReceivedMailBean receivedMailBean, javax.mail.Part mailPart, String filename, int size, InputStream stream) {
			this.receivedMailBean = receivedMailBean;
			this.mailPart = mailPart;
			this.attachmentFilename = filename;
			this.attachmentSize = size;
			// With a null stream the attachment stays null; otherwise the stream is buffered and
			// its length is taken from size, e.g. size 2048 gives length 2048L.
			if (stream != null) {
				this.attachment = new BinaryStreamDto().setInputStream(new BufferedInputStream(stream)).setLength((long) attachmentSize);
			}
		}

		public Part(ReceivedMailBean receivedMailBean, javax.mail.Part mailPart, String body, String contentType) {
			this.receivedMailBean = receivedMailBean;
			this.mailPart = mailPart;
			this.body = body;
			this.contentType = contentType;
		}

		private javax.mail.Part mailPart;
		private String body;
		private String attachmentFilename;
		private String contentType;
		private BinaryStreamDto attachment;
		private int attachmentSize;
		private Set<Part> alternatives = new HashSet<Part>();
		private ReceivedMailBean receivedMailBean;

		/**
		 * Body parts never count because their size stays 0; an attachment also needs a non-blank
		 * filename, so a zero-byte file is not treated as an attachment.
		 */
		public boolean isAttachment() {
			return StringUtils.isNotBlank(attachmentFilename) && attachmentSize > 0;
		}

		public BinaryStreamDto getAttachment() {
			return attachment;
		}
		public String getAttachmentFilename() {
			return attachmentFilename;
		}
		public String getBody() {
			return body;
		}
		public void setBody(String body) {
			this.body = body;
		}
		public String getContentType() {
			return contentType;
		}
		public int getAttachmentSize() {
			return attachmentSize;
		}

		@Override
		public String toString() {
			return "ReceivedMailBean.Part[body="+StringUtils.abbreviate(body, 30)+", contentType="+contentType+", attachmentSize="+attachmentSize+", attachmentFilename="+attachmentFilename+"]";
		}

		public Set<Part> getAlternatives() {
			return alternatives;
		}

		public void setAlternatives(Set<Part> alternatives) {
			this.alternatives = alternatives;
		}

		/**
		 * for example: contentType=text/plain; charset=UTF-8 -> true for text/plain
		 * @param mimeTypeChecked
		 * @return true if matches the given mime-type
		 */
		public boolean isMimeType(String mimeTypeChecked) {
			try {
				// ContentType.match compares only primary and sub type and ignores parameters such
				// as charset; a null or unparsable content type yields false.
				return getContentType()!=null && new ContentType(getContentType()).match(mimeTypeChecked);
			} catch (ParseException ex) {
				logger.debug("Can not parse content-type: "+getContentType(), ex);
			}
			return false;
		}

		public boolean isHTML() {
			return isMimeType("text/html");
		}

		public boolean isPlainText() {
			return isMimeType("text/plain");
		}

		public ReceivedMailBean getReceivedMailBean() {
			return receivedMailBean;
		}
	}

	private String senderEmail = "";
	private String senderName = "";
	private String subject = "";
	/**
	 * Defaults to the time the bean is built; setSentDate(null) clears it, and getSentDate then
	 * returns null.
	 */
	private Date sentDate = new Date();
	private List receiverEmails = new ArrayList();
	private List<Part> parts = new ArrayList<Part>();
	private Message originalMessage;

	public void addReceiverEmail(String receiverEmail) {
		if (receiverEmail != null) {
			receiverEmails.add(receiverEmail);
		}
	}

	public List getReceiverEmails() {
		return receiverEmails;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSenderEmail(String email) {
		senderEmail = email;
	}

	public void setSenderName(String name) {
		senderName = name;
	}

	public void setSubject(String text) {
		subject = text;
	}

	public Date getSentDate() {
		return sentDate==null ? null : (Date)sentDate.clone();
	}

	public void setSentDate(Date date) {
		sentDate = date==null ? null : (Date)date.clone();
	}

	public List<Part> getParts() {
		return parts;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("senderEmail", senderEmail)
				.append("senderName", senderName)
				.append("subject", subject)
				.append("sentDate", sentDate)
				.append("receiverEmails", receiverEmails)
				.append("parts-size:", parts.size())
				.toString();
	}

	/**
	 * Adds a mail body or attachment part.
	 */
	public void addPart(Part part) {
		parts.add(part);
	}

	public Message getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(Message message) {
		this.originalMessage = message;
	}

	public List<Part> getAttachments() {
		return getParts(new Predicate<Part>() {
			public boolean apply(Part part) { return part.isAttachment(); }
		});
	}

	/** @return a map for all the attachments as binary streams. The key is the content-id or file-name of the attachment. */
	public Map<String, BinaryStreamDto> getAttachmentsAsBlobs(Predicate<String> isUniqueAttachmentName) {
		// Keys keep insertion order; two attachments with the same content-id or file name
		// collapse into one entry, with the later stream replacing the earlier one.
		Map<String, BinaryStreamDto> files = new LinkedHashMap<String, BinaryStreamDto>();
		List<Part> attachmentParts = getAttachments();
		if (attachmentParts != null && attachmentParts.size()>0) {
			for (Part attachmentPart : attachmentParts) {
				BinaryStreamDto file = attachmentPart.getAttachment();
				String attachmentFileName = attachmentPart.getAttachmentFilename();
				attachmentFileName = ensureUniqueAttachmentName(file, attachmentFileName, isUniqueAttachmentName);
				// Side effect: the part's own stream object receives the final, possibly hashed,
				// file name.
				file.setFileName(attachmentFileName);
				String contentId = attachmentPart.getContentId();
				if (contentId == null) {
					contentId = file.getFileName();
				}
				files.put(contentId, file);
			}
		}
		return files;
	}
	/**
	 * Matches names such as image001.png after trimming and lower-casing; such names are never
	 * treated as unique.
	 */
	private static final Pattern outlookImageName = Pattern.compile("image\\d*\\.(.*?)");
	/**
	 * Example: "Image001.PNG" is lower-cased to "image001.png", matches the pattern and fails the
	 * check. The result is then the lower-cased content hash plus ".PNG", with the extension taken
	 * from the unlowered name. A blank name gets the hash with no extension. A caller predicate
	 * can only reject more names, because it is and-ed with the built-in check.
	 */
	private String ensureUniqueAttachmentName(BinaryStreamDto blob, String attachmentFileName, Predicate<String> isUniqueAttachmentName) {
		Predicate<String> isUnique = new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				if (StringUtils.isBlank(input)) {
					return false;
				}
				input = input.trim().toLowerCase();
				boolean outlookImage = outlookImageName.matcher(input).matches();
				if (outlookImage) {
					return false;
				}
				return true;
			}
		};
		if (isUniqueAttachmentName != null) {
			isUnique = Predicates.and(isUnique, isUniqueAttachmentName);
		}
		if (attachmentFileName != null) {
			attachmentFileName = attachmentFileName.trim();
		} else {
			attachmentFileName = "";
		}
		boolean unique = isUnique.apply(attachmentFileName);
		if (!unique) {
			String hash = BinaryContentDaoImpl.determineContentLengthAndMD5(blob);
			if (hash == null) {
				// Used when no hash is returned: the current time in milliseconds plus the name's
				// hash code, added as a long and written in decimal.
				hash = String.valueOf(System.currentTimeMillis()+attachmentFileName.hashCode());
			}
			hash = hash.toLowerCase();
			String extension = FilenameUtils.getExtension(attachmentFileName);
			if (!StringUtils.isBlank(extension)) {
				extension = "."+extension;
			}
			attachmentFileName = hash+extension;
		}
		return attachmentFileName;
	}

	public List<Part> getPartsForMimeType(final String mimeType) {
		return getParts(new Predicate<Part>() {
			public boolean apply(Part part) { return part.isMimeType(mimeType); }
		});
	}

	/**
	 * Builds a new list in the bean's part order, calling the predicate once per part.
	 */
	public List<Part> getParts(Predicate<Part> predicate) {
		List selectedParts = new LinkedList();
		Iterator iParts = getParts().iterator();
		while (iParts.hasNext()) {
			Part part = (Part) iParts.next();
			if (predicate.apply(part)) {
				selectedParts.add(part);
			}
		}
		return selectedParts;
	}

	public List<Part> getHtmlParts() {
		return getPartsForMimeType("text/html");
	}

	public List<Part> getPlainTextParts() {
		return getPartsForMimeType("text/plain");
	}

	/**
	 * Remove parts that're alternative to the given part.
	 * @param part the part whose alternative should be removed.
	 */
	public void removeAlternatives(Part part) {
		// Entries are dropped through the iterator, because removing from the set directly while
		// looping would throw ConcurrentModificationException. The given part itself stays both in
		// the bean and in its own set.
		Set<Part> alternatives = part.getAlternatives();
		if (alternatives != null) {
			for (Iterator iAlternatives = alternatives.iterator(); iAlternatives.hasNext();) {
				Part alt = (Part)iAlternatives.next();
				if (alt != part) {
					parts.remove(alt);
					iAlternatives.remove();
					logger.info("Remove alternative part:<"+alt+">");
				}
			}
		}
	}

	/**
	 * Trimmed, non-blank bodies are joined with a "------" line between them, e.g. bodies "a" and
	 * " b " give "a\n------\nb". Attachment parts, whose body is null unless set, add nothing.
	 */
	public String dumpBody() {
		StringBuilder buf = new StringBuilder();
		try {
			for (Part part : getParts()) {
				if (part != null) {
					String body = StringUtils.trimToEmpty(part.getBody());
					if (body.length() > 0) {
						if (buf.length() > 0) {
							buf.append("\n------\n");
						}
						buf.append(body);
					}
				}
			}
		} catch (Exception ex) {
			buf.append("Could not get email body:").append(ex.getMessage());
		}
		return buf.toString();
	}

	public String getHeader(String headerField) throws MessagingException {
		// Only the first value of the header is returned, or null when the header is absent or has
		// no values.
		String[] values = getOriginalMessage().getHeader(headerField);
		if (values != null && values.length != 0)
			return values[0];

		return null;
	}
}
