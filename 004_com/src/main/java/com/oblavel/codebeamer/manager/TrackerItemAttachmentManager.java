/*
 * Maps tracker item attachments, and comments treated as attachments, onto artifacts. Create and
 * update build or copy an ArtifactDto and pass it with its content to
 * trackerItemManager.addAttachments. They then copy the artifact's id, owner, creation time, name
 * and size back into the attachment DTO. Delete resolves the attachment to its artifact object id
 * and asks the tracker item manager to remove it, while lookups go straight to the attachment DAO.
 * The shared instance needs its DAO and both managers set through the setters before any of these
 * calls, and notifications are turned off by putting NO_NOTIFICATION into the action data.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class hides attachment handling details of tracker items. Currently,
 * tracker items are using artifacts for their attachments.
 */
public class TrackerItemAttachmentManager extends AbstractEntityManagerImpl {

    /**
     * Eagerly created shared instance returned by getInstance; its collaborators stay null until
     * the setters are called.
     */
    private static TrackerItemAttachmentManager instance = new TrackerItemAttachmentManager();

    protected TrackerItemAttachmentDao trackerItemAttachmentDao;
    protected TrackerItemManager trackerItemManager;
    protected ArtifactManager artifactManager;

    protected TrackerItemAttachmentManager() {
    }

    public static TrackerItemAttachmentManager getInstance() {
        return instance;
    }

    /**
     * Throws IllegalArgumentException for a null attachment, a null user, or an attachment whose
     * tracker item or item id is missing; no access rights are checked here.
     */
    protected void validate(UserDto user, TrackerItemAttachmentDto trackerItemAttachment) throws IllegalArgumentException {
        if (trackerItemAttachment == null) {
            throw new IllegalArgumentException("TrackerItemAttachmentDto must be passed");
        }
        if (user == null) {
            throw new IllegalArgumentException("Unknown user cannot access tracker item attachments");
        }

        TrackerItemDto trackerItem = trackerItemAttachment.getTrackerItem();
        if (trackerItem == null || trackerItem.getId() == null) {
            throw new IllegalArgumentException("Tracker item must be set for the tracker item attachment");
        }
    }

    /**
     * Builds a new artifact from the attachment and stores it through addAttachments. The
     * write-back below relies on that call filling the generated id, owner and creation time into
     * this same artifact object.
     */
    protected void createLow(UserDto user, ActionData actionData, TrackerItemAttachmentDto attachment,
            BinaryStreamDto file) throws AccessRightsException, ChangeVetoedException {

        ArtifactDto artifact = new ArtifactDto();

        artifact.setTypeId(15);

        // Without a filename the artifact is named "Comment-" followed by the current time in
        // milliseconds.
        artifact.setName(StringUtils.defaultIfEmpty(attachment.getFilename(), "Comment-" + System.currentTimeMillis()));
        artifact.setDescription(attachment.getDescription());
        artifact.setDescriptionFormat(attachment.getDescriptionFormat());
        artifact.setFileSize(attachment.getLength());

        artifact.setCreatedAt(attachment.getSubmittedAt());
        artifact.setOwner(attachment.getSubmitter());

        // A reply becomes a child of the parent attachment's artifact; if the parent id is not
        // found, the artifact is stored without a parent.
        if (attachment.getResponseToId() != null) {
            TrackerItemAttachmentDto parentAttachment = trackerItemAttachmentDao.findById(user, attachment.getResponseToId());
            if (parentAttachment != null) {
                artifact.setParent(new ArtifactDto(parentAttachment.getObjectId(), null));
            }
        }

        trackerItemManager.addAttachments(user, attachment.getTrackerItem().getId(),
                Collections.singletonList(new ArtifactPlusContent(artifact, file)), attachment.getAccessPermissions(), actionData);

        // The attachment id and its object id are both set to the artifact id, so the two coincide
        // for attachments created here.
        attachment.setId(artifact.getId());
        attachment.setObjectId(artifact.getId());

        attachment.setSubmittedAt(artifact.getCreatedAt());
        attachment.setSubmitter(artifact.getOwner());

        // The filename is kept only when the artifact has a size, so a text-only comment with no
        // file ends up with a null filename and a null length.
        attachment.setFilename(artifact.getFileSize() != null ? artifact.getName() : null);
        attachment.setLength(artifact.getFileSize());
    }

    /**
     * Treats the comment as an attachment without content and creates it with notifications on;
     * the same DTO, now holding the new id, is returned.
     */
    public TrackerItemAttachmentDto create(UserDto user, TrackerItemCommentDto trackerItemComment, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        TrackerItemAttachmentDto attachment = TrackerItemAttachmentDto.cast(trackerItemComment);
        create(user, attachment, actionData, null, true);
        return attachment;
    }

    public void create(UserDto user, TrackerItemAttachmentDto trackerItemAttachment, ActionData actionData, BinaryStreamDto binaryStream)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        create(user, trackerItemAttachment, actionData, binaryStream, true);
    }

    /**
     * Creates TrackerItemAttachmentDto objects in the repository En masse. The
     * trackerItemAttachments and trackerItemAttachmentBlobs lists have the same
     * size; the blob at the same index belongs to each attachment.
     *
     * @param user                           the user performing the change
     * @param trackerItemAttachments         the list of attachments. The content of the
     *                                       attachment should be empty.
     * @param trackerItemAttachmentBlobs     the list of attachments' content
     */
    public List<AddingAnAttachmentFailed> create(UserDto user, List<TrackerItemAttachmentDto> trackerItemAttachments,
            List<BinaryStreamDto> trackerItemAttachmentBlobs, ActionData actionData, boolean fireNotifications) {

        // Null or empty input returns this immutable empty list; otherwise a fresh list gathers
        // one entry for each attachment that failed.
        List<AddingAnAttachmentFailed> failures = Collections.emptyList();

        if (trackerItemAttachments != null && trackerItemAttachments.size() > 0) {

            // NO_NOTIFICATION replaces whatever data the given actionData held, and that one
            // actionData is then shared by every attachment in the batch.
            if (!fireNotifications) {
                if (actionData == null) {
                    actionData = new ActionData(null);
                }
                actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_NOTIFICATION));
            }

            failures = new ArrayList<AddingAnAttachmentFailed>(trackerItemAttachments.size());
            int i = 0;
            for (TrackerItemAttachmentDto trackerItemAttachment : trackerItemAttachments) {
                // Validation runs outside the try, so an IllegalArgumentException stops the loop
                // and reaches the caller instead of being recorded as a failure.
                validate(user, trackerItemAttachment);
                try {
                    // The blob at index i goes with the i-th attachment; i advances even when
                    // createLow throws, which keeps the pairing for later items.
                    createLow(user, actionData, trackerItemAttachment, trackerItemAttachmentBlobs.get(i++));
                } catch (Exception ex) {
                    // Any exception from createLow, including access or veto errors, is recorded
                    // with its message and the loop continues with the next attachment.
                    failures.add(new AddingAnAttachmentFailed(ex.getMessage(), trackerItemAttachment, ex));
                }
            }
        }

        return failures;
    }

    /**
     * Similar to #create except that if fireNotifications flag is false, no
     * notifications are sent for the created attachment (even if
     * actionData is not null).
     *
     * @param user               the user performing the change
     * @param trackerItemAttachment  the item to create
     * @param actionData         what has changed
     * @param binaryStream       the attachment content
     * @param fireNotifications  true if the notifications should be sent. false
     *                           if the notifications should be suppressed.
     */
    public void create(UserDto user, TrackerItemAttachmentDto trackerItemAttachment, ActionData actionData,
            BinaryStreamDto binaryStream, boolean fireNotifications) throws IllegalArgumentException, AccessRightsException,
            ChangeVetoedException {

        validate(user, trackerItemAttachment);

        if (trackerItemAttachment == null || trackerItemAttachment.getTrackerItem() == null) {
            return;
        }

        // Setting NO_NOTIFICATION overwrites any data already carried by a caller-supplied
        // actionData.
        if (!fireNotifications) {
            if (actionData == null) {
                actionData = new ActionData(null);
            }
            actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_NOTIFICATION));
        }

        createLow(user, actionData, trackerItemAttachment, binaryStream);
    }

    public void update(UserDto user, TrackerItemCommentDto trackerItemComment, ActionData actionData) throws IllegalArgumentException,
            AccessRightsException, ChangeVetoedException {

        // Updates the comment as an attachment with null content, so only name, description and
        // permissions are sent.
        update(user, TrackerItemAttachmentDto.cast(trackerItemComment), actionData, null);
    }

    /**
     * Updates the attachment name (=filename), description, access
     * permissions and the given content of the attachment.
     */
    public void update(UserDto user, TrackerItemAttachmentDto trackerItemAttachment, ActionData actionData, BinaryStreamDto content)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        validate(user, trackerItemAttachment);

        // Loads the stored attachment; an unknown id, or one with no artifact id, makes the update
        // a silent no-op.
        TrackerItemAttachmentDto oldAttachment = findById(user, trackerItemAttachment.getId());

        if (oldAttachment == null || oldAttachment.getObjectId() == null) {
            return;
        }

        // The tracker item comes from the stored attachment, so changing it on the passed DTO
        // cannot move the attachment to another item.
        trackerItemAttachment.setTrackerItem(oldAttachment.getTrackerItem());
        ArtifactDto artifact = artifactManager.findById(user, oldAttachment.getObjectId());

        if (artifact != null) {
            // Changes are made on a clone of the found artifact rather than on the instance
            // artifactManager returned.
            artifact = artifact.clone();
            // An empty filename keeps the current name, while description and format are always
            // overwritten, even with null.
            artifact.setName(StringUtils.defaultIfEmpty(trackerItemAttachment.getFilename(), artifact.getName()));
            artifact.setDescription(trackerItemAttachment.getDescription());
            artifact.setDescriptionFormat(trackerItemAttachment.getDescriptionFormat());

            // The same addAttachments call used for creation receives an artifact that already has
            // an id; content may be null, as in a comment update.
            trackerItemManager.addAttachments(user, trackerItemAttachment.getTrackerItem().getId(),
                    Collections.singletonList(new ArtifactPlusContent(artifact, content)), trackerItemAttachment.getAccessPermissions(),
                    actionData);

            // Same write-back rule as on creation: a null size clears the filename on the passed
            // DTO.
            trackerItemAttachment.setFilename(artifact.getFileSize() != null ? artifact.getName() : null);
            trackerItemAttachment.setLength(artifact.getFileSize());
        }
    }

    public void delete(UserDto user, Integer trackerItemAttachmentId, ActionData actionData) throws IllegalArgumentException,
            AccessRightsException, ChangeVetoedException {

        // An unknown id does nothing; otherwise the attachment is removed from its item by its
        // artifact object id.
        TrackerItemAttachmentDto attachment = findById(user, trackerItemAttachmentId);

        if (attachment != null) {
            trackerItemManager.removeAttachments(user, attachment.getTrackerItem().getId(),
                    Collections.singletonList(attachment.getObjectId()), actionData);
        }
    }

    public TrackerItemAttachmentDto findById(UserDto user, Integer trackerItemAttachmentId) {

        return trackerItemAttachmentDao.findById(user, trackerItemAttachmentId);
    }

    public List<TrackerItemAttachmentDto> findByTrackerItem(UserDto user, Integer trackerItemId) {

        return trackerItemAttachmentDao.findByItem(user, trackerItemId);
    }

    public BinaryStreamDto getBlob(UserDto user, Integer trackerItemAttachmentId) {

        return trackerItemAttachmentDao.getBlob(user, trackerItemAttachmentId);
    }

    public Map<Integer, List<TrackerItemAttachmentDto>> findByTrackerItems(UserDto user, Collection<?> trackerItems) {
        return trackerItemAttachmentDao.findByItems(user, trackerItems, null);
    }

    /**
     * Sometimes there are 2 same attachments in one collection.
     * This method serves to build a collection of unique attachments
     * (by submitter and submission time).
     */
    public List<TrackerItemAttachmentDto> getUniqueAttachments(List<TrackerItemAttachmentDto> attachmentList) {
        List<TrackerItemAttachmentDto> retList = new ArrayList<TrackerItemAttachmentDto>();
        if (attachmentList != null) {
            // Lists of size 0 or 1 cannot hold duplicates and are copied unchanged.
            if (attachmentList.size() <= 0 || attachmentList.size() == 1) {
                retList.addAll(attachmentList);
            } else {
                Set<String> submitterSubmittedHS = new HashSet<String>();
                for (TrackerItemAttachmentDto tiaDto : attachmentList) {
                    // The key joins the submitter id and submission time, e.g. submitter 7 at 1000
                    // ms gives "7-1000". The first attachment with a key is kept and later ones
                    // are dropped, preserving order. Every attachment here must have a submitter
                    // and a submission time.
                    String key = tiaDto.getSubmitter().getId() + "-" + tiaDto.getSubmittedAt().getTime();
                    if (submitterSubmittedHS.add(key)) {
                        retList.add(tiaDto);
                    }
                }
            }
        }
        return retList;
    }

    /**
     * Returns the permissions for the specified user and for the specified
     * tracker item. This method uses the {@link TrackerItemFieldHandler}.
     */
    public Set<String> getPermissions(UserDto user, TrackerItemDto trackerItem) {
        // Delegates to a TrackerItemFieldHandler created for this user and returns the permission
        // names it reports for the item.
        return TrackerItemFieldHandler.getInstance(user).getUserItemPermissions(trackerItem);
    }

    public void setTrackerItemAttachmentDao(TrackerItemAttachmentDao trackerAttachmentDao) {
        this.trackerItemAttachmentDao = trackerAttachmentDao;
    }

    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}
