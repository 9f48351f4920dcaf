/*
 * Turns an incoming email into either a new tracker item or a comment with attachments on an
 * existing item. processEmail picks the mode: with a tracker set it builds a new item from the
 * first HTML or plain-text body and the subject, and otherwise it resolves the mail's related
 * identifiable to a tracker item and turns the body into a comment. It then collects the mail's
 * attachments and either creates the item (attaching a copy of the raw mail and sending a reply)
 * or adds the comment and files to the found item. foundTrackerItem is kept across calls and
 * exposed through getLastTrackerItem.
 */
package com.oblavel.codebeamer.inbox.processors;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Email processor to create tracker item or add attachment to it.
 */
class TrackerItemProcessor extends DefaultEmailProcessor {

	private static final Logger logger = Logger.getLogger(TrackerItemProcessor.class);
	
	/**
	 * Order of HTML, text is important: after a part is processed, its alternatives are removed from the mail.
	 */
	private static final String[] mimeTypeOrder = new String[] { "text/html", "text/plain" };
	
	// ${text}
	private static final Pattern ATTRIBUTES_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");
	
	/**
	 * Both managers are injected by ControllerUtils.autoWire in the constructor, so they stay null
	 * when no application context is given.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Handed to each AttributesSetter so the translator can resolve user-valued attributes from
	 * the subject; it is only created when an application context is given.
	 */
	private UserSelectorController userSelector;
	
	/**
	 * Target tracker for new items; when null the processor only adds comments or attachments to
	 * an existing item.
	 */
	private TrackerDto tracker;
	
	/**
	 * last accessed or submitted tracker item
	 */
	private TrackerItemDto foundTrackerItem;

	/**
	 * Sets tracker item properties given in the subject
	 * Syntax is ${name=value;name:value}
	 */
	static class AttributesSetter extends TrackerItemPropertyTranslator implements RegexpUtils.IReplacementLogic {

		public AttributesSetter(UserDto user, Locale locale, MessageSource messageSource, UserSelectorController userSelector, TrackerItemDto item) {
			super(user, locale, messageSource, userSelector, item);
		}
		
		/* (non-Javadoc)
		 * @see com.oblavel.codebeamer.utils.RegexpUtils.IReplacementLogic#getReplacement(java.util.regex.Matcher)
		 */
		@Override
		public String getReplacement(Matcher matcher) {
			// group(1) is the text between the braces; a blank block sets nothing but is still
			// removed from the subject, because the method returns an empty string.
			String propSet = StringUtils.trimToNull(matcher.group(1));
			if (propSet != null) {
				StringTokenizer parser = new StringTokenizer(propSet, ";");
				while (parser.hasMoreTokens()) {
					String propVal = StringUtils.trimToNull(parser.nextToken());
					if (propVal != null) {
						// '=' is tried before ':', so "a:b=c" yields the name "a:b" and the value
						// "c"; sepIdx > 0 also skips tokens that begin with a separator, such as
						// "=x".
						int sepIdx = propVal.indexOf('=');
						if (sepIdx < 0)
							sepIdx = propVal.indexOf(':');
						if (sepIdx > 0) {
							String name = StringUtils.trimToNull(propVal.substring(0, sepIdx));
							String value = StringUtils.trimToNull(propVal.substring(sepIdx + 1));
							
							try {
								// A false return from the inherited setValue is treated as an
								// unknown attribute; both this and an exception only get logged,
								// so one bad setting does not stop the rest of the block.
								if (!setValue(name, value)) {
									logger.info("Unknown attribute " + propVal);
								}
							} catch (Throwable ex) {
								logger.info("Setting " + propVal + " failed", ex);
							}
						}
					}
				}
			}
			// Returning "" strips the whole ${...} block from the subject, e.g. "Crash
			// ${status=Closed}" leaves "Crash " before trimming.
			return "";
		}
	}
	
	public TrackerItemProcessor(ApplicationContext applicationContext) {
		// Without a tracker, mails can only comment on an existing item.
		this(null, applicationContext);
	}
	
	public TrackerItemProcessor(TrackerDto tracker, ApplicationContext applicationContext) {
		this.tracker = tracker;
		// With a null context nothing is injected and userSelector stays null.
		if (applicationContext != null) {
			ControllerUtils.autoWire(this, applicationContext);
			
			userSelector = new UserSelectorController();
			ControllerUtils.autoWire(userSelector, applicationContext);
		}
	}
	
	protected TrackerItemDto findRelatedTrackerItem(IdentifiableDto identifiableDto) {
		TrackerItemDto trackerItem = null;
		if (identifiableDto instanceof TrackerItemDto) {
			// Only tracker item identifiables are resolved; the item is fetched again by id, on
			// behalf of the sender.
			trackerItem = trackerItemManager.findById(getSender(), identifiableDto.getId());
		}
		return trackerItem;
	}
	
	@Override
	public boolean processEmail(ReceivedMailBean mailBean) throws EmailProcessingFailedException {
		boolean result = false;
		
		// The assignment inside the condition is a side effect. When a tracker is set,
		// short-circuiting skips the lookup and foundTrackerItem keeps whatever it held before.
		if ((tracker != null) || ((foundTrackerItem = findRelatedTrackerItem(getIdentifiableDto())) != null)) {
			Message original = mailBean.getOriginalMessage();
			UserDto user = getSender();
			try {
				TrackerItemDto item = null;
				ArtifactDto comment = null;
				List<BinaryStreamDto> files = new ArrayList<BinaryStreamDto>();
				
				// HTML parts come first, so removing their alternatives stops the matching
				// plain-text part from being handled again.
				for (String mimeType : mimeTypeOrder) {
					logger.debug("Processing email parts with mime type:" + mimeType);
					for (ReceivedMailBean.Part emailPart : mailBean.getPartsForMimeType(mimeType)) {
						String body = emailPart.getBody();
						
						String format = "";
						if (emailPart.isHTML()) {
							// HTML bodies are cleaned and marked with format "H"; plain text keeps
							// the empty format.
							body = cleanupHTML(body);
							format = "H";
						}
						
						body = StringUtils.trim(body);
						
						if (foundTrackerItem != null) {
							// Each part replaces the previous comment, so only the body of the
							// last processed part is used.
							comment = new ArtifactDto();
							comment.setDescription(body);
							comment.setDescriptionFormat(format);
						}
						else if ((tracker != null) && (item == null)) {
							item = new TrackerItemDto();
							item.setTracker(tracker);
							item.setSubmittedAt(mailBean.getSentDate());
							item.setSubmitter(user);
							item.setName(StringUtils.trimToNull(mailBean.getSubject()));
							item.setDescription(body);
							item.setDescriptionFormat(format);
							
							MimePriority prio = MimePriority.parse(original);
							if (prio != null) {
								// The enum ordinal is shifted by one, so the first MimePriority
								// constant becomes priority 1.
								item.setPriority(prio.ordinal()+1);
							}
							
							// apply the property settings in the subject, and strip them from the name
							AttributesSetter attributesSetter = new AttributesSetter(user, user.getLocale(), messageSource, userSelector, item);
							// The attribute blocks are applied to the item first and then removed
							// from its name; a subject that held only blocks leaves the name null.
							item.setName(StringUtils.trimToNull(RegexpUtils.replaceAllRegexpMatches(item.getName(), ATTRIBUTES_PATTERN, attributesSetter)));
							
							// The raw mail is serialized in full and stored as an extra file next
							// to the real attachments.
							ByteArrayOutputStream emlStream = new ByteArrayOutputStream(1024);
							original.writeTo(emlStream);
							BinaryStreamDto emlFile = BinaryStreamDtoHelper.createFromBytes(emlStream.toByteArray());
							emlFile.setFileName("original-email.eml");
							files.add(emlFile);
						}

						// Drops the other representations of this part from the mail bean, which
						// shortens the part list of later MIME types.
						mailBean.removeAlternatives(emailPart);
					}
				}
				
				List<ReceivedMailBean.Part> attachmentParts = mailBean.getAttachments();
				
				if ((attachmentParts != null) && (attachmentParts.size() > 0)) {
					for (ReceivedMailBean.Part attachmentPart : attachmentParts) {
						// Each attachment is read from its stream using its stated size, and the
						// mail's file name is kept.
						BinaryStreamDto file = BinaryStreamDtoHelper.createFromStream(attachmentPart.getAttachment(), attachmentPart.getAttachmentSize());
						file.setFileName(attachmentPart.getAttachmentFilename());
						files.add(file);
					}
				}

				// The mock request only carries the sender's locale for the manager calls that
				// take an ActionData.
				MockHttpServletRequest mockRequest = new MockHttpServletRequest();
				mockRequest.addPreferredLocale(user.getLocale());
				ActionData actionData = new ActionData(null, null, mockRequest);
				
				if (item != null) {
					// For a new item the files, including the .eml copy, travel to create through
					// the action data.
					actionData.setData(files);
					
					trackerItemManager.create(user, item, actionData);
					
					// The reply is best effort: any failure is only logged, and the item stays
					// created with result true.
					try {
						EmailPoller poller = EmailPoller.getInstance();
						
						VelocityContext context = new VelocityContext();
						context.put("trackerItem", item);
						context.put("wikiContext", new CodeBeamerWikiContext(null, item, user));
						context.put("notificationReasons", Collections.singletonMap(user, EnumSet.of(TrackerItemNotificationManager.NotificationReason.ISSUE_SUBMITTER)));

						String message = poller.getReplyBody(user, user.getLocale(), "tracker_item_created_notification_email_body.vm", context);
						MimeMessage replyMessage = poller.createReply(original, message, true, true, false);

						new MailTransporter().send(replyMessage);
					} catch (Throwable th) {
						logger.warn("Sending reply failed", th);
					}
					
					// Remembers the new item so getLastTrackerItem returns it.
					foundTrackerItem = item;
					result = true;
				} else if ((foundTrackerItem != null) && ((comment != null) || (files.size() > 0))) {
					List<ArtifactPlusContent> attachments;
					
					// Each file gets its own clone of the comment, so two files give two
					// attachments with the same text; without files a single comment-only entry is
					// added.
					if (files.size() > 0) {
						attachments = new ArrayList<ArtifactPlusContent>(files.size());
						for (BinaryStreamDto file : files) {
							attachments.add(new ArtifactPlusContent(comment != null ? comment.clone() : null, file));
						}
					} else {
						attachments = Collections.singletonList(new ArtifactPlusContent(comment, null));
					}
					
					trackerItemManager.addAttachments(user, foundTrackerItem.getId(), attachments, null, actionData);
					result = true;
				}
			} catch (Exception ex) {
				// Any failure in the steps above, including item creation, is rethrown with reason
				// OTHER and the original mail.
				throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.OTHER, original, ex.getMessage(), ex);
			}
		}
		
		return result;
	}
	
	/**
	 * @return last accessed or submitted tracker item
	 */
	public TrackerItemDto getLastTrackerItem() {
		return foundTrackerItem;
	}

}
