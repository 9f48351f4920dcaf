/*
 * Carries the data for one e-mail notification: the referenced object, the set of recipients and
 * the loaders that supply attachments. Every constructor starts with an empty recipients set and
 * an empty loader list. Callers then fill recipients and add loaders. A clone starts again with no
 * recipients.
 */
package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Notification Context that contains information for e-mail notifications.
 * <p/>
 * The recipients that need to be notified are stored as strings or as generic objects in the {@link #recipients} field.
 */
public class EmailNotificationContext<T extends IdentifiableDto & ReferableDto> extends NotificationContext<T> implements ReferenceHolderDto<ReferenceDto<T>> {



	/**
	 * Each loader supplies its own collection of attachments when asked; a context may hold any
	 * number of loaders.
	 */
	public static interface EmailAttachmentLoader {

		Collection<EmailAttachment> getAttachments();
	}


	/**
	 * A file to attach, with the name to use for it in the message.
	 */
	public static class EmailAttachment {

		private File file;
		private String fileName;
		/**
		 * Not set by the constructor; stays null until setCid is called.
		 */
		private String cid;


		public EmailAttachment(File file, String fileName) {
			this.file = file;
			this.fileName = fileName;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getCid() {
			return cid;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

	}


	private ReferenceDto<T> reference;
	private Collection<EmailAttachmentLoader> attachmentLoaders;
	/**
	 * Public and untyped, so callers may store strings or other objects as recipients.
	 */
	public Set<?> recipients;
	public boolean notifyInactiveUsers = false; // include inactive users as recipients


	public EmailNotificationContext() {
		super();
		this.recipients = new HashSet<Object>();
		this.attachmentLoaders = new ArrayList<EmailAttachmentLoader>();
	}

	public EmailNotificationContext(BaseEvent event, ReferenceDto<T> reference) {
		super(event);
		this.recipients = new HashSet<Object>();
		this.attachmentLoaders = new ArrayList<EmailAttachmentLoader>();
		this.reference = reference;
	}

	public EmailNotificationContext(UserDto madeBy, ReferenceDto<T> reference) {
		// The activity type is passed as null; the delegated constructor also stores the
		// reference.
		this(new Date(), madeBy, null, reference);
		this.recipients = new HashSet<Object>();
		this.attachmentLoaders = new ArrayList<EmailAttachmentLoader>();
	}

	/**
	 * @param happened - date of the action
	 * @param madeBy - who performed the action
	 * @param reference - related object
	 */
	public EmailNotificationContext(Date happened, UserDto madeBy, ActivityLogEntryDto.Type type, ReferenceDto<T> reference) {
		// The parent receives the referenced DTO, or null when there is no reference.
		super(happened, madeBy, type, (reference != null) ? reference.getDto() : null);
		this.recipients = new HashSet<Object>();
		this.attachmentLoaders = new ArrayList<EmailAttachmentLoader>();
		this.reference = reference;
	}

	/**
	 * @return the original reference
	 */
	public ReferenceDto<T> getReference() {
		return reference;
	}

	public String toString() {
		// Builds the string from all fields by reflection, including recipients and attachment
		// loaders.
		return ReflectionToStringBuilder.toString(this);
	}

	public Object clone() throws CloneNotSupportedException {
		final EmailNotificationContext<?> clone = (EmailNotificationContext) super.clone();
		// The clone gets its own empty recipient set, so recipients added to it never show up in
		// the original; the other fields keep whatever the parent clone gives them.
		clone.recipients = new HashSet<Object>();
		return clone;
	}

	public Collection<EmailAttachmentLoader> getAttachmentLoaders() {
		// Returns the live list, so changes made through it also affect this context.
		return attachmentLoaders;
	}

	public void addAttachmentLoader(EmailAttachmentLoader loader) {
		attachmentLoaders.add(loader);
	}

}
