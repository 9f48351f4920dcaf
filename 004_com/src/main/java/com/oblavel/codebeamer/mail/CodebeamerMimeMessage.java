package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.DefaultPriorities;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * This class customizes MimeMessages sent by CodeBeamer
 */
public class CodebeamerMimeMessage extends MimeMessage implements ReferenceHolderDto<ReferenceDto<?>> {

    private static final Logger logger = Logger.getLogger(CodebeamerMimeMessage.class);

    /** the entity the mail refers to */
    private ReferenceDto<?> reference;

    public static final String HEADER_MESSAGE_ID = "Message-ID";
    public static final String HEADER_IN_REPLY_TO_ID = "In-Reply-To";
    public static final String HEADER_IN_REFERENCES = "References";

    /** Part embedded in the mail ID */
    private static final String MAIL_ID_PART= "Codebeamer";

    /** Header to store entity information in the mail */
    private final static String MAIL_CODEBEAMER_INFO_HEADER = "X-Codebeamer-Entity";

    /**
     * Header failures are only logged, so a message is always built even when the priority or
     * entity header cannot be set.
     */
    public CodebeamerMimeMessage(Session session, ReferenceDto<?> reference) {
        super(session);
        this.reference = reference;

        // Both header steps read the reference field, so it must be assigned before them.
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
     * @param dto could be a tracker item of a pull request tracker
     * @return true if this is a pull request mail
     */
    protected boolean isPullRequest(IdentifiableDto dto) {
        // Any dto that is not a tracker item, including null, counts as not a pull request.
        boolean pullRequest = false;
        if (dto instanceof TrackerItemDto) {
            pullRequest = ((TrackerItemDto) dto).getTracker().isPullRequest();
        }
        return pullRequest;
    }

    /**
     * Sets additional custom CodeBeamer headers on the mail
     *
     * @throws MessagingException
     */
    protected void setCodeBeamerInfo() throws MessagingException {
        // With no reference no entity header is written at all, and a pull request item gets the
        // fixed value "pull-request" instead of its general type.
        if (reference != null) {
            IdentifiableDto dto = (IdentifiableDto) reference.getDto();
            if (isPullRequest(dto)) {
                setHeader(MAIL_CODEBEAMER_INFO_HEADER, "pull-request");
            } else if (reference.getTypeId() != null) {
                String generalType = EntityReferenceManager.getReferencedObjectsGeneralType(reference.getTypeId());
                setHeader(MAIL_CODEBEAMER_INFO_HEADER, generalType);
            }
        }
    }

    /**
     * Set mail priority if a tracker item with priority is passed to the mail
     *
     * @throws MessagingException
     */
    protected void setPriority() throws MessagingException {
        // Only tracker items carry a priority; other entities and a null priority leave the
        // message headers untouched.
        if (reference != null && reference.getDto() instanceof TrackerItemDto) {
            TrackerItemDto issue = (TrackerItemDto)reference.getDto();
            if (issue.getPriority() != null) {
                DefaultPriorities issuePrio = DefaultPriorities.findById(issue.getPriority());
                if (issuePrio != null) {
                    MimePriority mimePriority = null;
                    // Medium and any priority not listed keep the default message priority.
                    switch (issuePrio) {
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
                    default:
                        // we do not change anything for medium priority
                        break;
                    }
                    if (mimePriority != null) {
                        mimePriority.apply(this);
                    }
                }
            }
        }
    }

    /**
     * Lets MimeMessage generate the message ID, then replaces its "JavaMail" part
     * with our own part containing the referenced entity's type and id
     */
    @Override
    public void updateMessageID() throws MessagingException {
        // The base class must generate the ID first, because the replacement below searches that
        // generated text for its "JavaMail" part.
        super.updateMessageID();

        String messageId = getMessageId(this, HEADER_MESSAGE_ID);

        /* Build the entity part of the MessageId */
        String idstr;
        if (reference != null) {
            // Builds ".typeId.id", e.g. type 9 and id 1234 give "Codebeamer.9.1234", which
            // parseReferenceHeaderField later reads back.
            idstr = "." + reference.getTypeId() + "." + reference.getId();
        } else {
            // Without a reference the part is ".null.null", which parsing later rejects, so
            // replies to such mails map to no entity.
            idstr = ".null.null";
        }

        String ourId = MAIL_ID_PART + idstr;
        logger.debug("Using message id:" + ourId);

        // Only the first occurrence is replaced; if the generated ID has no "JavaMail" text the ID
        // stays unchanged.
        messageId = messageId.replaceFirst("JavaMail", ourId);
        setHeader(HEADER_MESSAGE_ID, messageId);
    }

    public static String getMessageId(MimeMessage message, String headerField) throws MessagingException {
        return message.getHeader(headerField, null);
    }

    @Override
    public ReferenceDto<?> getReference() {
        return reference;
    }

    /**
     * References is tried before In-Reply-To, so a References header with a valid Codebeamer ID
     * wins even if In-Reply-To points elsewhere.
     */
    public static ReferenceDto<?> getEntityTypeAndId(MimeMessage message) throws MessagingException {
        ReferenceDto<?> messageId = parseReferenceHeaderField(message, HEADER_IN_REFERENCES);
        if (messageId == null) {
            // if no ref corresponds to any of our emails, fall back to In-Reply-To
            messageId = parseReferenceHeaderField(message, HEADER_IN_REPLY_TO_ID);
        }

        return messageId;
    }

    /**
     * Parses the entity reference from the given header field of the message.
     *
     * @param message
     * @param headerFieldName either {@link #HEADER_MESSAGE_ID}, {@link #HEADER_IN_REFERENCES} or {@link #HEADER_IN_REPLY_TO_ID}
     * @return the referenced entity's type and id, or null if the header holds no valid reference
     * @throws MessagingException
     */
    private static ReferenceDto<?> parseReferenceHeaderField(final MimeMessage message, String headerFieldName) throws MessagingException {
        final String messageId = getMessageId(message, headerFieldName);
        if (messageId == null) {
            return null;
        }

        // Only the first "Codebeamer" occurrence in the header is parsed, even when the header
        // lists several message IDs.
        int idx = messageId.indexOf(MAIL_ID_PART);
        if (idx == -1) {
            return null;
        }
        String id = messageId.substring(idx + MAIL_ID_PART.length());

        // For "Codebeamer.9.1234@host" the text after the marker splits into "", "9" and
        // "1234@host"; parts[0] is the empty text before the first dot.
        String[] parts = id.split("\\.");
        if (parts.length < 3) {
            return null;
        }

        try {
            // A non-numeric part, e.g. "1234@host" from a dot-less ID or the "null" of an
            // unreferenced mail, makes this header yield no reference.
            Integer type = Integer.valueOf(parts[1]);
            Integer idValue = Integer.valueOf(parts[2]);

            return new ReferenceDto<>(type, idValue);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Throws instead of returning null, with distinct reasons for "not a reply" and "entity no
     * longer exists".
     */
    public static IdentifiableDto getIdentifiableDto(final MimeMessage message)
            throws MessagingException, EmailProcessingFailedException {
        ReferenceDto<?> ref = getEntityTypeAndId(message);
        if (ref == null) {
            throw new EmailProcessingFailedException(
                    EmailProcessingFailedException.Reason.NOT_REPLY_TO_CODEBEAMER_EMAIL,
                    message,
                    "Ignoring email as it is not a reply to a CodeBeamer email!");
        }

        NamedDto identifiable = EntityCache.getInstance(null).resolve(ref);
        if (identifiable == null) {
            throw new EmailProcessingFailedException(
                    EmailProcessingFailedException.Reason.TARGET_NOT_FOUND,
                    message,
                    "Ignoring email because the referenced entity is not found!");
        }
        return identifiable;
    }

}
