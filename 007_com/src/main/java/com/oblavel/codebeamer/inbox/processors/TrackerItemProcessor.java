/*
 * Turns a received email into tracker work: when the mail resolves to an existing tracker item,
 * each text part becomes a comment and the attachments are added to that item; otherwise, when a
 * target tracker was given, the first text part becomes the description of a new item. An existing
 * item takes precedence over the tracker, and with neither the mail fails as target-not-found.
 * HTML parts are read before plain-text ones, and subject tokens like ${name=value} set item
 * fields and are stripped from the name. A copy of the raw message is always attached, cid links
 * are rewritten once the item has an id, and the sender gets a reply when an item is created.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.EmailPoller;
import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.mail.MimePriority;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyTranslator;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.CollectionUtils;

/**
 * Processes emails and creates tracker items and new artifacts
 *
 */
class TrackerItemProcessor extends DefaultEmailProcessor<List<TrackerItemDto>> {

	private static final Logger logger = Logger.getLogger(TrackerItemProcessor.class);

	/**
	 * Visit order of part types: HTML parts come before plain ones, so a new item's description is
	 * taken from an HTML part whenever one exists, since only the first processed part creates the
	 * item.
	 */
	private static final String[] mimeTypeOrder = { "text/html", "text/plain" };

	/**
	 * Captures the text between ${ and } without the braces, e.g. "Crash ${priority=1}" yields
	 * "priority=1" as group 1.
	 */
	private static final Pattern ATTRIBUTES_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

	/**
	 * Filename to use when creating an attachment with the original MIME (*.eml) content
	 */
	public static final String ORIGINAL_EMAIL_CONTENT_NAME = "original-email.eml";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Created only when an application context is supplied; otherwise it stays null and is passed
	 * as-is to AttributesSetter.
	 */
	private UserSelectorController userSelector;

	/**
	 * Target for new items; null with the single-argument constructor, so only mails resolving to
	 * an existing item can then be processed.
	 */
	private TrackerDto tracker;

	/**
	 * Applies each subject token as item property assignments and replaces the whole token with an
	 * empty string, so tokens vanish from the item name.
	 */
	static class AttributesSetter extends TrackerItemPropertyTranslator implements RegexpUtils.IReplacementLogic {

		public AttributesSetter(final UserDto user, final Locale locale, final MessageSource messageSource, final UserSelectorController userSelector, final TrackerItemDto item) {
			super(user, locale, messageSource, userSelector, item);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getReplacement(final Matcher matcher) {
			// The token is split on ';', then each piece at '=' or, when there is no '=', at ':';
			// e.g. "a=1; b:x" sets a to 1 and b to x. Pieces with no separator or one at index 0
			// are skipped, and unknown names or failing setters are only logged.
			final String propSet = StringUtils.trimToNull(matcher.group(1));
			if (propSet != null) {
				final StringTokenizer parser = new StringTokenizer(propSet, ";");
				while (parser.hasMoreTokens()) {
					final String propVal = StringUtils.trimToNull(parser.nextToken());
					if (propVal != null) {
						// '=' wins even if ':' comes first, so "x:y=z" gives name "x:y" and value
						// "z".
						int sepIdx = propVal.indexOf('=');
						if (sepIdx < 0) {
							sepIdx = propVal.indexOf(':');
						}
						if (sepIdx > 0) {
							final String name = StringUtils.trimToNull(propVal.substring(0, sepIdx));
							final String value = StringUtils.trimToNull(propVal.substring(sepIdx + 1));
							try {
								if (!setValue(name, value)) {
									logger.info("Unknown attribute " + propVal);
								}
							} catch (final Throwable ex) {
								logger.info("Setting " + propVal + " failed", ex);
							}
						}
					}
				}
			}
			return "";
		}

	}

	public TrackerItemProcessor(final ApplicationContext applicationContext) {
		this(null, applicationContext);
	}

	public TrackerItemProcessor(final TrackerDto tracker, final ApplicationContext applicationContext) {
		this.tracker = tracker;
		// Without a context no fields are wired and the user selector stays null.
		if (applicationContext != null) {
			ControllerUtils.autoWire(this, applicationContext);
			this.userSelector = new UserSelectorController();
			ControllerUtils.autoWire(this.userSelector, applicationContext);
		}
	}

	/**
	 * <p>findRelatedTrackerItem.</p>
	 *
	 * @param identifiableDto a {@link com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto} object.
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerItemDto} object.
	 */
	protected TrackerItemDto findRelatedTrackerItem(final IdentifiableDto identifiableDto) {
		// Only a TrackerItemDto is reloaded, by id and as the sender; any other type or null gives
		// null.
		TrackerItemDto trackerItem = null;
		if (identifiableDto instanceof TrackerItemDto) {
			trackerItem = this.trackerItemManager.findById(this.getSender(), identifiableDto.getId());
		}
		return trackerItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TrackerItemDto> processEmail(final ReceivedMailBean mailBean) throws EmailProcessingFailedException {
		final List<TrackerItemDto> updated = new ArrayList<TrackerItemDto>();
		// A resolved item wins over the tracker: with both present, parts become comments and no
		// item is created.
		TrackerItemDto foundTrackerItem = this.findRelatedTrackerItem(this.getIdentifiableDto());
		if (this.tracker != null || foundTrackerItem != null) {
			final Message original = mailBean.getOriginalMessage();
			final UserDto user = this.getSender();
			// The mock request carries the sender's locale into item initialization and the wiki
			// context of the reply.
			final MockHttpServletRequest mockRequest = ControllerUtils.createMockRequestWithSpringContext(this.applicationContext);
			mockRequest.addPreferredLocale(user.getLocale());
			try {
				TrackerItemDto item = null;
				final List<ArtifactDto> comments = new ArrayList<ArtifactDto>();
				// Serialized before the parts are walked; it is appended to the file list later so
				// both branches attach it.
				BinaryStreamDto orginalEmailAsAttachment = convertOriginalEmailToAttachment(original);
				for (final String mimeType : mimeTypeOrder) {
					logger.debug("Processing email parts with mime type:" + mimeType);
					for (final ReceivedMailBean.Part emailPart : mailBean.getPartsForMimeType(mimeType)) {
						String body = emailPart.getBody();
						// "H" marks an HTML description; plain text keeps the empty format.
						String format = "";
						if (emailPart.isHTML()) {
							body = cleanupHTML(body);
							format = "H";
						}
						body = StringUtils.trim(body);
						// For an existing item every part becomes a comment; for a new item only
						// the first part is used, because of the item == null guard.
						if (foundTrackerItem != null) {
							final ArtifactDto comment = new ArtifactDto();
							comment.setDescription(body);
							comment.setDescriptionFormat(format);
							comments.add(comment);
						} else if (tracker != null && item == null) {
							item = new TrackerItemDto();
							item.setTracker(tracker);
							item.setSubmittedAt(mailBean.getSentDate());
							item.setSubmitter(user);
							item.setName(StringUtils.trimToNull(mailBean.getSubject()));
							item.setDescription(body);
							item.setDescriptionFormat(format);
							this.trackerItemManager.initializeNewItem(mockRequest, user, item, false);
							final MimePriority prio = MimePriority.parse(original);
							if (prio != null) {
								// Shifts the enum ordinal by one, so the first MimePriority
								// constant maps to priority 1.
								item.setPriority(prio.ordinal() + 1);
							}
							// handle attributes in the subject
							final AttributesSetter attributesSetter = new AttributesSetter(user, user.getLocale(), this.messageSource, this.userSelector, item);
							// Runs after initialization so token values override defaults; a
							// subject made only of tokens leaves a null name.
							item.setName(StringUtils.trimToNull(RegexpUtils.replaceAllRegexpMatches(item.getName(), ATTRIBUTES_PATTERN, attributesSetter)));
						}
						mailBean.removeAlternatives(emailPart);
					}
				}
				List<BinaryStreamDto> files = new ArrayList<BinaryStreamDto>();
				// Empty when a new item is created, so the filter below then accepts every
				// attachment.
				Set<String> existingAttachmentNames = getExistingAttachmentNames(foundTrackerItem);
				Map<String, BinaryStreamDto> attachmentsAsBlobs = mailBean.getAttachmentsAsBlobs(new Predicate<String>() {
					public boolean apply(final String input) {
						// Incoming names are trimmed before the lookup, stored names are not, and
						// the match is case-sensitive.
						if (input != null && existingAttachmentNames.contains(input.trim())) {
							// do not add attachments with same name to an existing TrackerItem!
							if (logger.isDebugEnabled()) {
								logger.debug("Same attachment already exists:<" + input + ">");
							}
							return false;
						}
						return true;
					}
				});
				files.addAll(attachmentsAsBlobs.values());
				// The .eml copy is always added, so files is never empty here.
				files.add(orginalEmailAsAttachment);
				ActionData actionData = new ActionData(null, null, mockRequest);
				if (item != null) {
					logger.info("Creating new item in Tracker:<" + this.tracker + "> with description:<" + item.getDescription() + "> and attachments:<" + attachmentsAsBlobs + ">");
					actionData.setData(files);
					this.trackerItemManager.create(user, item, actionData);
					// Rewriting needs the item id, so it happens after create; the update passes
					// no data so the files are not attached a second time.
					String rewrittenDescription = rewriteAttachmentLinksInHtml(item, item.getDescription(), item.getDescriptionFormat(), attachmentsAsBlobs);
					if (rewrittenDescription != null) {
						item.setDescription(rewrittenDescription);
						actionData.setData(null);
						this.trackerItemManager.update(user, item, actionData);
					}
					this.sendCreatedReplyEmail(original, user, mockRequest, item);
					foundTrackerItem = item;
					updated.add(item);
				} else if (foundTrackerItem != null && (!CollectionUtils.isEmpty(comments) || files.size() > 0)) {
					logger.info("Creating comment(s) on " + foundTrackerItem + ", comments:<" + comments + ">, attachments:<" + files + ">");
					List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>(files.size() + comments.size());
					for (ArtifactDto comment : comments) {
						String rewrittenComment = rewriteAttachmentLinksInHtml(foundTrackerItem, comment.getDescription(), comment.getDescriptionFormat(), attachmentsAsBlobs);
						if (rewrittenComment != null) {
							comment.setDescription(rewrittenComment);
						}
						if (!files.isEmpty()) {
							for (BinaryStreamDto file : files) {
								// Every file is attached to the first comment only, each on its
								// own clone of that comment, and the list is then emptied so later
								// comments get no file. With no text parts at all, the files are
								// attached after this loop to an empty comment.
								comment = comment.clone();
								attachments.add(new ArtifactPlusContent(comment, file));
							}
							files.clear();
						} else {
							// Comments after the first, or all comments when there are no files,
							// are stored without content.
							attachments.add(new ArtifactPlusContent(comment, null));
						}
					}
					// Only reachable with files left when there were no text comments at all.
					if (!files.isEmpty()) {
						ArtifactDto comment = new ArtifactDto();
						comment.setDescription("");
						comment.setDescriptionFormat("");
						for (BinaryStreamDto file : files) {
							attachments.add(new ArtifactPlusContent(comment.clone(), file));
						}
					}
					this.trackerItemManager.addAttachments(user, foundTrackerItem.getId(), attachments, null, actionData);
					updated.add(foundTrackerItem);
				}
			} catch (final Exception ex) {
				// Any failure during creation or commenting is wrapped as OTHER together with the
				// original message.
				throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.OTHER, original, ex.getMessage(), ex);
			}
		} else {
			logger.info("No target tracker (" + this.tracker + ") or issue found for subject:" + this.getIdentifiableDto());
			throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.TARGET_NOT_FOUND, mailBean.getOriginalMessage()).setResolvedEmailContext(this.getEmailContext());
		}
		return updated;
	}

	/**
	 * Returns a list of existing attachment names
	 *
	 * @param item an existing TrackerItem to get attachment names from
	 */
	private Set<String> getExistingAttachmentNames(TrackerItemDto item) {
		// Insertion order of the item's attachments is kept; null attachments and null names are
		// skipped.
		Set<String> attachmentNames = new LinkedHashSet<String>();
		if (item != null && item.getAttachments() != null) {
			for (ArtifactDto att : item.getAttachments()) {
				if (att != null && att.getName() != null) {
					attachmentNames.add(att.getName());
				}
			}
		}
		return attachmentNames;
	}

	/**
	 * Rewrites 'cid' links in text to reference the newly created attachments,<br />
	 * instead of embedded images within the MIME message
	 */
	private String rewriteAttachmentLinksInHtml(TrackerItemDto item, String description, String descriptionFormat, Map<String, BinaryStreamDto> attachmentsAsBlobs) {
		// The %s is filled with the attachment name, e.g. context path "/cb", item 42 and
		// "img.png" give "/cb/item/42/attachment/img.png"; callers treat a null result as nothing
		// to rewrite.
		final String RestUrl = Config.getLocationURL().getContextPath() + "/item/" + item.getId() + "/attachment/%s";
		EmailAttachmentRewriter rewriter = new EmailAttachmentRewriter() {
			protected String createReplacementUrl(String attachmentName, BinaryStreamDto attachment) {
				return String.format(RestUrl, attachmentName);
			}
		};
		String newDescription = rewriter.rewriteAttachmentLinksInHtml(description, descriptionFormat, attachmentsAsBlobs);
		return newDescription;
	}

	/**
	 * Converts the original MIME message to a (*.eml) BinaryStreamDto
	 */
	private BinaryStreamDto convertOriginalEmailToAttachment(Message original) throws IOException, MessagingException {
		// Writes the complete MIME message, headers included; 1024 is only the initial buffer
		// size.
		ByteArrayOutputStream emlStream = new ByteArrayOutputStream(1024);
		original.writeTo(emlStream);
		// only for debugging
		if (logger.isDebugEnabled()) {
			// Decoded as UTF-8 solely for the debug log; the attachment keeps the raw bytes.
			String content = emlStream.toString("UTF-8");
			logger.debug("Original email content:<" + content + ">");
		}

		BinaryStreamDto emlFile = BinaryStreamDtoHelper.createFromBytes(emlStream.toByteArray());
		emlFile.setFileName(ORIGINAL_EMAIL_CONTENT_NAME);
		return emlFile;
	}

	private void sendCreatedReplyEmail(final Message original, final UserDto user, final MockHttpServletRequest mockRequest, final TrackerItemDto item) {
		try {
			// The template is rendered in the sender's locale with the new item, a wiki context
			// and the sender marked as ISSUE_SUBMITTER.
			final EmailPoller poller = EmailPoller.getInstance();
			final VelocityContext context = new VelocityContext();
			context.put("trackerItem", item);
			context.put("wikiContext", new CodeBeamerWikiContext(mockRequest, item, user));
			context.put("notificationReasons", Collections.singletonMap(user, EnumSet.of(TrackerItemNotificationManager.NotificationReason.ISSUE_SUBMITTER)));
			final String message = poller.getReplyBody(user, user.getLocale(), "tracker_item_created_notification_email_body.vm", context);
			final MimeMessage replyMessage = poller.createReply(original, message, true, true, false);
			new MailTransporter().send(replyMessage);

		} catch (final Throwable th) {
			// Every Throwable is only logged, so a failed reply never fails processEmail after the
			// item already exists.
			logger.warn("Sending reply failed", th);
		}
	}

}
