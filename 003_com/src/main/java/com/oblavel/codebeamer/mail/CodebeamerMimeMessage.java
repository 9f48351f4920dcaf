package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * A message which puts the type and id of the Codebeamer entity into the
 * standard JavaMail Message ID:
 * 
 *         Codebeamer.12.345
 * 
 * 
 */
public class CodebeamerMimeMessage extends MimeMessage {

    private static final Logger logger = Logger.getLogger(CodebeamerMimeMessage.class);

    private EmailContext emailContext;

    public static final String HEADER_MESSAGE_ID = "Message-ID";

    public static final String HEADER_IN_REPLY_TO_ID = "In-Reply-To";

    public static final String HEADER_IN_REFERENCES = "References";

    private static final String MAIL_ID_PART = "Codebeamer";

    public CodebeamerMimeMessage(Session session, EmailContext emailContext) {
        super(session);
        this.emailContext = emailContext;
        // Priority headers are set once at construction, so the context must be passed here;
        // setting it later would not add them.
        try {
            setPriority();
        } catch (MessagingException e) {
            logger.error(e);
        }
    }

    /**
     * Set the priority gotten from tracker item priority to mail priority.
     * 
     * @throws MessagingException
     */
    protected void setPriority() throws MessagingException {
        if (emailContext == null)
            return;

        IdentifiableDto dto = emailContext.getIdentifiableDto();
        // Comments and attachments carry no priority of their own, so the owning tracker item's
        // priority is used for their mails.
        if (dto instanceof TrackerItemCommentDto)
            dto = ((TrackerItemCommentDto) dto).getTrackerItem();
        else if (dto instanceof TrackerItemAttachmentDto)
            dto = ((TrackerItemAttachmentDto) dto).getTrackerItem();

        if (dto instanceof TrackerItemDto) {
            TrackerItemDto issue = (TrackerItemDto) dto;
            // No named priority means no priority headers; the mail then goes out without
            // X-Priority or Importance.
            if (issue.getNamedPriority() == null)
                return;
            String name = issue.getNamedPriority().getName();

            MimePriority prio = null;

            // map the CB names to a header priority...
            if (StringUtils.containsIgnoreCase(name, "highest")) {
                // "highest" is tested before "high" (and "lowest" before "low") because the
                // shorter word is a substring of the longer one; swapping the order would map
                // every "Highest" to HIGH.
                prio = MimePriority.HIGHEST;
            } else if (StringUtils.containsIgnoreCase(name, "high")) {
                prio = MimePriority.HIGH;
            } else if (StringUtils.containsIgnoreCase(name, "lowest")) {
                prio = MimePriority.LOWEST;
            } else if (StringUtils.containsIgnoreCase(name, "low")) {
                prio = MimePriority.LOW;
            }

            // ignore Normal

            if (prio != null) {
                prio.apply(this);
            }
        }
    }

    /**
     * Add to the messageid the Codebeamer specific part of the messageid and
     * identifier
     */
    @Override
    public void updateMessageID() throws MessagingException {
        // The superclass writes a fresh JavaMail Message-ID first; only its "JavaMail" token is
        // then swapped for the entity marker, so the unique part is kept.
        super.updateMessageID();
        String messageId = getMessageId(this, HEADER_MESSAGE_ID);

        String idstr;
        if (emailContext != null && emailContext.getIdentifiableDto() != null) {
            IdentifiableDto identifiable = emailContext.getIdentifiableDto();
            Integer groupType = GroupTypeClassUtils.objectToGroupType(identifiable);
            // Example: group type 12 and id 345 give ".12.345", so the marker becomes
            // "Codebeamer.12.345".
            idstr = "." + groupType + "." + identifiable.getId();
        } else {
            // Without a context the marker still has three dot-separated parts, but "null" fails
            // Integer parsing, so replies to such mails are never matched to an entity.
            idstr = ".null.null";
        }

        String ourId = MAIL_ID_PART + idstr;
        logger.debug("Using message id:" + ourId);

        // mark that this was a cb generated mail.
        messageId = messageId.replaceFirst("JavaMail", ourId);
        setHeader(HEADER_MESSAGE_ID, messageId);
    }

    public static String getMessageId(MimeMessage message, String headerField) throws MessagingException {
        return message.getHeader(headerField, null);
    }

    /**
     * Determines if the given email is a reply to an email that was sent by CodeBeamer - if yes, that will tell us the
     * IdentifiableDto to which the reply email content should be added (tracker item comment, forum entry etc.).
     * 
     * @return a ReferenceDto with the type and id of the CodeBeamer entity of which event triggered the original email, or null, if
     *         the original email wasn't triggered by a CodeBeamer event
     * @throws MessagingException
     */
    public static ReferenceDto getEntityTypeAndId(MimeMessage message) throws MessagingException {
        // References is tried before In-Reply-To; the first header that parses wins, so a reply in
        // a thread is matched by its References chain.
        ReferenceDto messageId = parseReferenceHeaderField(message, HEADER_IN_REFERENCES);
        if (messageId == null) {
            messageId = parseReferenceHeaderField(message, HEADER_IN_REPLY_TO_ID);
        }
        return messageId;
    }

    /**
     * Parse a reference header field
     * 
     * @throws MessagingException
     */
    private static ReferenceDto parseReferenceHeaderField(MimeMessage message, String headerFieldName)
            throws MessagingException {
        String messageId = getMessageId(message, headerFieldName);
        if (messageId == null) {
            return null;
        }
        // Only the first "Codebeamer" in the header is used, so when References lists several
        // messages the earliest marked one decides the target.
        int idx = messageId.indexOf(MAIL_ID_PART);
        if (idx == -1) {
            return null;
        }
        String id = messageId.substring(idx + MAIL_ID_PART.length());
        // After "Codebeamer" the text starts with a dot, so parts[0] is empty, parts[1] is the
        // type and parts[2] the id; ".12.345>" yields "345>" as parts[2], which fails parsing.
        String[] parts = id.split("\\.");
        // Fewer than three parts means the marker is truncated; this returns null rather than
        // throwing.
        if (parts.length < 3) {
            return null;
        }
        try {
            Integer type = Integer.valueOf(parts[1]);
            Integer idValue = Integer.valueOf(parts[2]);
            return new ReferenceDto(type, idValue);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Get the IdentifiableDto object that is referenced in the message.
     * 
     * @throws MessagingException
     * @throws EmailProcessingFailedException
     */
    public static IdentifiableDto getIdentifiableDto(MimeMessage message) throws MessagingException,
            EmailProcessingFailedException {
        ReferenceDto ref = getEntityTypeAndId(message);
        if (ref == null) {
            // Mail that does not reference a Codebeamer entity is rejected here, so callers never
            // get null back.
            throw new EmailProcessingFailedException(
                    EmailProcessingFailedException.Reason.NOT_REPLY_TO_CODEBEAMER_EMAIL, message,
                    "Ignoring email as it is not a reply to a CodeBeamer email!");
        }
        EntityCache cache = EntityCache.getInstance(null);
        NamedDto identifiable = cache.get(ref.getTypeId(), ref.getId());
        // The reference parsed, but the entity it names is not in the cache, so the target is
        // treated as not found.
        if (identifiable == null) {
            throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.TARGET_NOT_FOUND, message,
                    "Ignoring email because the referenced entity is not found!");
        }
        return identifiable;
    }

}
