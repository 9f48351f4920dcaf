/*
 * Builds outgoing mail tied to one entity reference and recovers that reference from incoming
 * replies. The constructor stores the reference and recipient, then adds a priority and
 * X-Codebeamer headers for entity type, favourite status and List-Id. updateMessageID adds a
 * "Codebeamer.type.id" marker after the standard Message-ID and stores "type.id" in
 * X-Codebeamer-Message-ID. encodeEntityRefToHtmlBody puts the same marker into the HTML. On the
 * incoming side, getEntityTypeAndId tries X-Codebeamer-Message-ID, then References, then
 * In-Reply-To, then the HTML parts, and the first reference found wins. getIdentifiableDto
 * resolves that reference through EntityCache and throws when nothing is found.
 */
package com.oblavel.codebeamer.mail;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DefaultPriorities;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Custom MimeMesage with the id generated from the Codebeamer reference of the item
 *
 */
public class CodebeamerMimeMessage extends MimeMessage implements ReferenceHolderDto<ReferenceDto<?>> {

	private static final Logger logger = Logger.getLogger(CodebeamerMimeMessage.class);

	public static final String HEADER_MESSAGE_ID = "Message-ID";
	public static final String HEADER_IN_REPLY_TO_ID = "In-Reply-To";
	public static final String HEADER_IN_REFERENCES = "References";

	private static final String MAIL_ID_PART = "Codebeamer";
	private static final String CODEBEAMER_HEADER_PREFIX = "X-Codebeamer-";

    private static final String MAIL_CODEBEAMER_INFO_HEADER = CODEBEAMER_HEADER_PREFIX+ "Entity";


	public static final String CB_X_MESSAGE_ID = CODEBEAMER_HEADER_PREFIX+ "Message-ID";
    private static final String FAVOURITED = "Favourited";
    protected static final String MAIL_FAVOURITED_HEADER = CODEBEAMER_HEADER_PREFIX + FAVOURITED;

    public static final String LIST_ID_HEADER = "List-Id";

    private ReferenceDto<?> reference;

    private UserDto recipient;

    /**
     * Both fields are assigned before the two setters run, because both setters read reference and
     * recipient; a MessagingException from either setter is only logged, so the message is still
     * built without those headers.
     */
    public CodebeamerMimeMessage(Session session, ReferenceDto<?> reference, UserDto user) {
	    super(session);
            this.reference = reference;
            this.recipient = user;

            try {
                setPriority();
            } catch (MessagingException e) {
                logger.error(e);
            }
            try {
                setCodeBeamerInfo();
            } catch (MessagingException e) {
                logger.error(e);
            }
    }

    /**
     * Returns false for any value that is not a TrackerItemDto, null included, so callers need no
     * type or null check of their own.
     */
    protected final boolean isPullRequest(Object dto) {
    	boolean pullRequest = false;
        if (dto instanceof TrackerItemDto) {
            pullRequest = ((TrackerItemDto)dto).getTracker().isPullRequest();
        }
		return pullRequest;
	}

    /**
     * Collects a List-Id token for each header it sets; for example, a favourited pull request
     * gets "<X-Codebeamer-pull-request> <X-Codebeamer-Favourited>", and with no tokens no List-Id
     * header is written.
     */
    protected void setCodeBeamerInfo() throws MessagingException {
        if (reference != null) {
            List<String> listIds = new ArrayList<String>();

            String entityTypeForEmail = getEntityTypeForEmail();
            if (entityTypeForEmail != null) {
                setHeader(MAIL_CODEBEAMER_INFO_HEADER, entityTypeForEmail);
                listIds.add(entityTypeForEmail);
            }

            boolean favourited = isFavouritedEntity();
            if (favourited) {
                setFavouritedHeader();
                listIds.add(FAVOURITED);
            }

            String listIdHeader = getListIdHeader(listIds);
            if (!StringUtils.isBlank(listIdHeader)) {
                setHeader(LIST_ID_HEADER, listIdHeader);
            }
        }
    }

    private static final String LISTID_SEPARATOR = " ";
    private static final String LISTID_FORMAT = "<" + CODEBEAMER_HEADER_PREFIX + "%s>";

    /**
     * Null or empty input gives null, which the caller skips as blank; each entry is wrapped as
     * "<X-Codebeamer-entry>" and joined with single spaces, so ["report"] becomes
     * "<X-Codebeamer-report>".
     */
    protected String getListIdHeader(List<String> listIds) {
        if (listIds == null || listIds.isEmpty())
            return null;

        StringBuffer result = new StringBuffer(100);
        for (String listId: listIds) {
            if (result.length() > 0) {
                result.append(LISTID_SEPARATOR);
            }
            result.append(String.format(LISTID_FORMAT, listId));
        }

        return result.toString();
    }

    /**
     * Requires a non-null reference, which setCodeBeamerInfo checks. The order matters: a pull
     * request is named before the report check and before the general type lookup. The result is
     * null only when the reference has no type id.
     */
    protected String getEntityTypeForEmail() {
	    if (isPullRequest(reference.getDto())) {
		    return "pull-request";
	    } else if (isReport(reference.getDto())) {
            return "report";
        } else if (reference.getTypeId() != null) {
            return EntityReferenceManager.getReferencedObjectsGeneralType(reference.getTypeId());
        }

        return null;
    }

	private boolean isReport(Object dto) {
		// 29 is the report artifact type
		return (dto != null && dto instanceof ArtifactDto && ((ArtifactDto)dto).isA(29));
	}

    /**
     * Finds the recipient's case-insensitive "Starred" label, then checks the entities carrying it
     * against the reference itself and, for a tracker item, also against its tracker. Starring a
     * tracker therefore marks mail about each of its items as favourited.
     */
    private boolean isFavouritedEntity() {
        EntityLabelManager labelManager = EntityLabelManager.getInstance();
        LabelDto star = labelManager.findLabelByCaseInsensitiveNameAndAccess(recipient, "Starred", Boolean.TRUE);
        if (star != null) {
            List<EntityLabelDto> entitiesWithLabel = labelManager.findEntititesByLabel(star.getId());
            List<ReferenceDto<?>> references = new ArrayList<ReferenceDto<?>>();
            references.add(reference);

            if (reference.getDto() instanceof TrackerItemDto) {
                TrackerItemDto issue = (TrackerItemDto) reference.getDto();
                references.add(ReferenceDto.of(issue.getTracker()));
            }

            // containsAny is true when at least one element of the labelled entities equals an
            // element of the candidate references.
            if (CollectionUtils.containsAny(entitiesWithLabel, references)) {
                return true;
            }
        }
        return false;
    }

    protected void setFavouritedHeader() throws MessagingException {
        setHeader(MAIL_FAVOURITED_HEADER, Boolean.TRUE.toString());
    }

    /**
     * Sets no priority for anything other than a tracker item with a priority id that
     * DefaultPriorities knows.
     */
    protected void setPriority() throws MessagingException {
        if (reference == null || !(reference.getDto() instanceof TrackerItemDto)) {
            return;
        }

        TrackerItemDto issue = (TrackerItemDto)reference.getDto();

        if (issue.getPriority() == null) {
            return;
        }


        DefaultPriorities issuePrio = DefaultPriorities.findById(issue.getPriority());
        if (issuePrio == null) {
            return;
        }

        // Only the four priorities in the switch are mapped; any other DefaultPriorities value
        // leaves this null, so no priority header is applied.
        MimePriority mimePriority = null;
        switch(issuePrio) {
            case Highest:
                mimePriority = MimePriority.HIGHEST;
                break;
            case High:
                mimePriority = MimePriority.HIGH;
                break;
            case Low:
                mimePriority = MimePriority.LOW;
                break;
            case Lowest:
                mimePriority = MimePriority.LOWEST;
                break;
        }

        if (mimePriority != null) {
            mimePriority.apply(this);
        }
    }

    @Override
    public void updateMessageID() throws MessagingException {
        // The superclass generates the standard Message-ID first, and the Codebeamer marker is
        // then appended to that value, so the call order here cannot be swapped.
        super.updateMessageID();
        if (reference == null) {
            return;
        }

		// For example, "<123.45@host>" with reference type 1 and id 806 becomes
		// "<123.45@host>Codebeamer.1.806", while X-Codebeamer-Message-ID gets "1.806".
		String messageId = getMessageId(this, HEADER_MESSAGE_ID);
	    String idstr = getIdStr(reference);

	    String ourId = getMailId(reference);
		messageId += ourId;

		logger.debug("Using message id:" + messageId);
		setHeader(HEADER_MESSAGE_ID, messageId);
        // read back by getCBMessageId
        setHeader(CB_X_MESSAGE_ID, idstr);
	}

    /**
     * Builds the marker that parseMailId reads back, for example "Codebeamer.1.806".
     */
    public static String getMailId(ReferenceDto ref) {
        String idstr = getIdStr(ref);
        return MAIL_ID_PART + "." + idstr;
    }

    /**
     * Plain string concatenation, so a null type id produces "null.806", which later fails number
     * parsing and yields no reference.
     */
    private static String getIdStr(ReferenceDto reference) {
        return reference.getTypeId() + "." + reference.getId();
    }

    /**
     * Only the first value of a repeated header is used; null means the header is absent or has no
     * values.
     */
    public static String getMessageId(Message message, String headerField) throws MessagingException {
		String[] values = message.getHeader(headerField);
		if (values != null && values.length != 0) {
			return values[0];
		}
		return null;
	}

    @Override
    public ReferenceDto<?> getReference() {
        return reference;
    }

    /**
     *
     * @param email
     * @return null if not found
     */
    public static ReferenceDto<?> getEntityTypeAndId(ReceivedMailBeanOrMesssage email) throws MessagingException {
        // Each source is tried only while the earlier ones gave null, so the Codebeamer header
        // takes precedence over mail threading headers, and the body is the last resort.
        ReferenceDto<?> messageId = null;
	    Message message = email.getMessage();

        messageId = getCBMessageId(message);
        if (messageId != null) {
            return messageId;
        }

        messageId = parseReferenceHeaderField(message, HEADER_IN_REFERENCES);
        if (messageId == null) {
            // if we didn't find an id in References, try In-Reply-To
            messageId = parseReferenceHeaderField(message, HEADER_IN_REPLY_TO_ID);
        }

        if (messageId == null) {
            // Always gives null when the wrapper holds only a raw Message, since only a
            // ReceivedMailBean supplies HTML parts.
            messageId = parseRefrenceFromEmailBody(email);
        }

        return messageId;
	}

    /**
     * This header holds "type.id" with no "Codebeamer" prefix, so it is parsed by parseIdStr
     * instead of parseMailId.
     */
    public static ReferenceDto<?> getCBMessageId(Message message) throws MessagingException {
        String messageId = getMessageId(message, CB_X_MESSAGE_ID);
        if (messageId == null) {
            // no id found
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Message-id is found in " + CB_X_MESSAGE_ID + "=" + messageId);
        }

        return parseIdStr(messageId);
    }

    private static ReferenceDto<?> parseIdStr(String idStr) {
        if (StringUtils.isBlank(idStr)) {
            return null;
        }
        // idStr looks like this (type id and entity id):
        // 1.806

        String[] parts = idStr.split("\\.");
        // Parts after the second are ignored, so "1.806.5" still gives type 1 and id 806.
        if (parts.length < 2) {
            return null;
        }

        return partsToReferenceDto(parts[0], parts[1]);
    }

    /**
     * A non-numeric part gives null instead of an exception, which lets the caller move on to its
     * next fallback.
     */
    private static ReferenceDto<?> partsToReferenceDto(String _type, String _id) {
        try {
            Integer type = Integer.valueOf(_type);
            Integer idValue = Integer.valueOf(_id);
            return new ReferenceDto<>(type, idValue);
        } catch (NumberFormatException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can not convert to ReferenceDto, type: <"+_type+">, id: <" + _id + ">", ex);
            }
            return null;
        }
    }

    private static ReferenceDto<?> parseReferenceHeaderField(Message message, String headerFieldName) throws MessagingException {
        String messageId = getMessageId(message, headerFieldName);

        return parseMessageIdFormattedAsHeader(headerFieldName, messageId);
    }

    /**
     * E.g. messageId: &lt;123456789.1234@mail.example&gt;Codebeamer.1.806
     *
     * @param headerFieldName e.g. References or In-Reply-To
     */
    private static ReferenceDto<?> parseMessageIdFormattedAsHeader(String headerFieldName, String messageId) {
        if (messageId == null) {
            // no id found
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Message-id is found in " + headerFieldName + "=" + messageId);
        }


        return parseMailId(messageId);
    }

    private static ReferenceDto<?> parseMailId(String messageId) {
        // lastIndexOf makes the final marker win when a References value holds several message
        // ids.
        int idx = messageId.lastIndexOf(MAIL_ID_PART);
        if (idx == -1) {
            return null;
        }
        String id = messageId.substring(idx + MAIL_ID_PART.length());
        // The text after the marker starts with a dot, so ".1.806" splits into "", "1" and "806";
        // that leading empty entry is why three parts are required and indexes 1 and 2 are read. A
        // link such as "...#Codebeamer.2.806" parses the same way.
        String[] parts = id.split("\\.");
        if (parts.length < 3) {
            return null;
        }
        return partsToReferenceDto(parts[1], parts[2]);
    }

    /**
     * Built from a ReceivedMailBean, it keeps the bean for body parsing and takes the original
     * Message from it. Built from a Message, the bean stays null.
     */
    public static class ReceivedMailBeanOrMesssage {
		private ReceivedMailBean mailBean;
		private Message message;
		public ReceivedMailBeanOrMesssage(ReceivedMailBean mailBean) {
			this.mailBean = mailBean;
			this.message = mailBean.getOriginalMessage();
		}
		public ReceivedMailBeanOrMesssage(Message m) {
			this.message = m;
		}
		public ReceivedMailBean getMailBean() {
			return mailBean;
		}
		public Message getMessage() {
			return message;
		}
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	public static IdentifiableDto getIdentifiableDto(ReceivedMailBeanOrMesssage email, ResolvedEmailContext ctx) throws MessagingException, EmailProcessingFailedException {
		ReferenceDto<?> ref = getEntityTypeAndId(email);
		Message message = email.getMessage();

		// No reference means none of the header or body sources held a Codebeamer marker, so the
		// mail is rejected as not being a reply.
		if(ref == null) {
			throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.NOT_REPLY_TO_CODEBEAMER_EMAIL, message, "Ignoring email as it is not a reply to a CodeBeamer email!");
		}

		NamedDto identifiable = EntityCache.getInstance(null).resolve(ref);
		// A reference can parse correctly and still point to nothing; that case is reported
		// separately as TARGET_NOT_FOUND and carries the resolved context.
		if (identifiable == null) {
			// not found
			throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.TARGET_NOT_FOUND, message).setResolvedEmailContext(ctx);
		}

		return identifiable;
	}

    public static String encodeEntityRefToHtmlBody(ReferenceDto ref, String emailBody) {
        try {
            // Any missing input returns the body unchanged, and so does any Throwable caught
            // below, so sending never fails here.
            if (ref == null || ref.getDto() == null || StringUtils.isBlank(emailBody)) {
                return emailBody;
            }

            Document doc = Jsoup.parse(emailBody);

            String mailId = getMailId(ref);
            if (doc.head() == null) {
                doc.append("<head></head>");
            }
            // The same marker goes into a head meta tag, a body attribute and the last links,
            // matching the three places parseReferenceFromEmailBody searches.
            String meta = String.format("<meta name=\"%s\" content=\"%s\">", CB_X_MESSAGE_ID, mailId);
            doc.head().append(meta);
            doc.body().attr(CB_X_MESSAGE_ID, mailId);

            // put it into the last links
            Elements aTags = doc.getElementsByTag("a");
            int i = 0;
            for(Element aTag : Lists.reverse(aTags)) {
                // The counter rises for every link visited from the end, so only the last two
                // links are considered. A link that is blank or already has a fragment uses up one
                // of those two slots without being changed.
                if (i++ < 2) {
                    // only do it for a few
                    String href = aTag.attr("href");
                    if (!StringUtils.isBlank(href) && !href.contains("#")) {
                        href += "#" + mailId;
                        aTag.attr("href", href);
                    }
                }
            }

            return doc.toString();

        } catch(Throwable th) {
            logger.warn("Can not put reference to <" + ref + "> into email body <" + emailBody + ">", th);
        }

        return emailBody;
    }

    public static ReferenceDto<?> parseRefrenceFromEmailBody(ReceivedMailBeanOrMesssage email) {
        // HTML parts are searched in order and the first reference found wins; any failure is
        // logged and gives null.
        if (email != null && email.getMailBean() != null) {
            try {
                ReceivedMailBean mailBean = email.getMailBean();

                // try to parse the html parts to find the ids
                for(ReceivedMailBean.Part part : mailBean.getHtmlParts()) {
                    String html = part.getBody();
                    ReferenceDto ref = parseReferenceFromEmailBody(html);
                    if (ref != null) {
                        return ref;
                    }
                }
            } catch(Throwable th) {
                logger.warn("Failed to parse email referenced entity from " + email, th);
            }
        }
        return null;
    }

    private static ReferenceDto findReferencesInEmailHtmlBody(Document doc, String tagName, String attribute, Predicate<Element> tagFilter) {
        try {
            Elements tags = doc.getElementsByTag(tagName);
            for(Element tag : tags) {
            	// A null filter accepts every tag; otherwise a tag is skipped when the filter
            	// rejects it. Tags are scanned in document order and the first parsable marker is
            	// returned.
            	if (tagFilter != null && !tagFilter.apply(tag)) {
            		// when a predicate is given and it does not apply, skip this tag
            		continue;
            	}

                String value = tag.attr(attribute);
                if (value != null) {
                    ReferenceDto<?> ref = parseMailId(value);
                    if (ref != null) {
                        logger.info("Entity reference found in email body in " + tag + ", value:" + value);
                        return ref;
                    }
                }
            }
        } catch(Throwable th) {
            logger.warn("Failed to parse email referenced entity from <" + doc + ">", th);
        }
        return null;
    }

    /**
     * Try to find a Codebeamer message reference as an HTML attribute value and return the ReferenceDto.
     */
    public static ReferenceDto parseReferenceFromEmailBody(String html) {
        // Blank HTML, no marker, or any parse failure all give null. The lookup order is meta
        // content, then link href, then the body attribute.
        try {
            if (StringUtils.isBlank(html)) {
                return null;
            }

            // load the html to html DOM
            Document doc = Jsoup.parse(html);

            /**
             * 1. <meta name="X-Codebeamer-Message-ID" content="Codebeamer.1.806"> in <head>
             */

            ReferenceDto<?> ref = findReferencesInEmailHtmlBody(doc, "meta", "content", new Predicate<Element>() {
                public boolean apply(Element input) {
                    String name = input.attr("name");
                    // The meta name is compared case-insensitively, so a differently cased
                    // "x-codebeamer-message-id" still matches.
                    return name != null && CB_X_MESSAGE_ID.equalsIgnoreCase(name);
                };
            });
            if (ref != null) {
                return ref;
            }

            /**
             * 2. <a href="http://tracker.example/item/806#Codebeamer.2.806">
             */
            ref = findReferencesInEmailHtmlBody(doc, "a", "href", null);
            if (ref != null) {
                return ref;
            }

            /**
             * 3. <body X-Codebeamer-Message-ID="Codebeamer.2.806">
             */

            ref = findReferencesInEmailHtmlBody(doc, "body", CB_X_MESSAGE_ID, null);
            if (ref == null) {
                return null;
            }

            return ref;
        } catch(Throwable th) {
            logger.warn("Failed to parse email referenced entity from " + html, th);
        }
        return null;
    }
}
