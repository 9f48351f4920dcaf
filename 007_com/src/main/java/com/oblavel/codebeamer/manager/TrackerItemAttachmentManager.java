/*
 * Creates, updates, deletes and reads tracker item attachments and comments. Writes go through
 * TrackerItemManager's addAttachments and removeAttachments, using ArtifactDto objects built from
 * or loaded for the attachment; reads go directly to TrackerItemAttachmentDao. The class is used
 * as a single shared instance whose collaborators are wired through setters, so these must be set
 * before any call that uses them. Notifications are suppressed by putting NO_NOTIFICATION into the
 * ActionData passed along.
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
 * Basic CRUD tracker item attachment operations.
 */
@Deprecated
public class TrackerItemAttachmentManager extends AbstractEntityManagerImpl {

    /**
     * Eagerly created shared instance; its DAO and manager fields stay null until the setters at
     * the end of the class are called.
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
     * Checks are made in this order: null attachment, null user, then a tracker item with a
     * non-null id. Each failure throws IllegalArgumentException with its own message.
     */
    protected void validate(final UserDto user, final TrackerItemAttachmentDto trackerItemAttachment)
            throws IllegalArgumentException {
        if (trackerItemAttachment == null) {
            throw new IllegalArgumentException("TrackerItemAttachmentDto must be passed");
        }
        if (user == null) {
            throw new IllegalArgumentException("Unknown user cannot access tracker item attachments");
        }
        final TrackerItemDto trackerItem = trackerItemAttachment.getTrackerItem();
        if (trackerItem == null || trackerItem.getId() == null) {
            throw new IllegalArgumentException("Tracker item must be set for the tracker item attachment");
        }
    }

    /**
     * Builds a new artifact from the attachment and stores it through addAttachments. It then
     * copies the id, creation time, owner, name and size back from that same artifact object, so
     * the attachment reflects what was stored. When the filename is null or empty, the artifact is
     * named "Comment-" followed by the current time in milliseconds.
     */
    protected void createLow(final UserDto user, final ActionData actionData, final TrackerItemAttachmentDto attachment, final BinaryStreamDto file) throws AccessRightsException, ChangeVetoedException {
        final ArtifactDto artifact = new ArtifactDto();
        // artifact type id of attachments
        artifact.setTypeId(15);
        artifact.setName(StringUtils.defaultIfEmpty(attachment.getFilename(), "Comment-" + System.currentTimeMillis()));
        artifact.setDescription(attachment.getDescription());
        artifact.setDescriptionFormat(attachment.getDescriptionFormat());
        artifact.setFileSize(attachment.getLength());
        artifact.setCreatedAt(attachment.getSubmittedAt());
        artifact.setOwner(attachment.getSubmitter());

        // For a reply, the parent artifact is set from the parent attachment's object id. If the
        // parent cannot be found, the artifact is created with no parent and no error.
        if (attachment.getResponseToId() != null) {
            TrackerItemAttachmentDto parentAttachment = trackerItemAttachmentDao.findById(user, attachment.getResponseToId());
            if (parentAttachment != null) {
                artifact.setParent(new ArtifactDto(parentAttachment.getObjectId(), null));
            }
        }

        trackerItemManager.addAttachments(user, attachment.getTrackerItem().getId(),
                                          Collections.singletonList(new ArtifactPlusContent(artifact, file)),
                                          attachment.getAccessPermissions(), actionData);

        // The attachment's id and objectId both take the artifact's id.
        attachment.setId(artifact.getId());
        attachment.setObjectId(artifact.getId());
        attachment.setSubmittedAt(artifact.getCreatedAt());
        attachment.setSubmitter(artifact.getOwner());
        // The filename is kept only when the artifact has a file size; an attachment with no file
        // size, such as a plain comment, ends up with a null filename.
        attachment.setFilename((artifact.getFileSize() != null) ? artifact.getName() : null);
        attachment.setLength(artifact.getFileSize());
    }

    /**
     * Create a file/commment Add a file to a comment.
     *
     * @param user
     * @param trackerItemComment comment
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public TrackerItemAttachmentDto create(final UserDto user, final TrackerItemCommentDto trackerItemComment,
            final ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        // Treats the comment as an attachment with no binary content and notifications on. It
        // returns the same cast object, now filled with the id and submission data from createLow.
        final TrackerItemAttachmentDto attachment = TrackerItemAttachmentDto.cast(trackerItemComment);
        create(user, attachment, actionData, null, true);
        return attachment;
    }

    /**
     * Create a tracker item attached file.
     *
     * @param user
     * @param trackerItemAttachment
     * @param binaryStream
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void create(final UserDto user, final TrackerItemAttachmentDto trackerItemAttachment,
            final ActionData actionData, final BinaryStreamDto binaryStream)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        // Same as the five-argument create with notifications enabled.
        create(user, trackerItemAttachment, actionData, binaryStream, true);
    }

    /**
     * Create a tracker item attached file.
     *
     * @param user
     * @param trackerItemAttachment
     * @param actionData
     * @param binaryStream
     * @param fireNotifications
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void create(final UserDto user, final TrackerItemAttachmentDto trackerItemAttachment,
            ActionData actionData,
            final BinaryStreamDto binaryStream, boolean fireNotifications)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        validate(user, trackerItemAttachment);
        if (trackerItemAttachment == null || trackerItemAttachment.getTrackerItem() == null)
            return;

        // To suppress notifications, NO_NOTIFICATION is stored in the action data. A new
        // ActionData is created for this when the caller passed null.
        if (!fireNotifications) {
            if (actionData == null) {
                actionData = new ActionData(null);
            }
            actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_NOTIFICATION));
        }

        createLow(user, actionData, trackerItemAttachment, binaryStream);
    }

    /**
     * Batch create that collects per-item failures instead of throwing. Null or empty input
     * returns an immutable empty list. The blob list is read by position in step with the
     * attachments, so it must hold at least as many entries. For example, with three attachments
     * where the second's createLow throws, the first and third are created and one failure is
     * returned.
     */
    public List<AddingAnAttachmentFailed> create(UserDto user, List<TrackerItemAttachmentDto> trackerItemAttachments,
            List<BinaryStreamDto> trackerItemAttachmentBlobs, ActionData actionData, boolean fireNotifications) {

        List<AddingAnAttachmentFailed> failures = Collections.emptyList();
        if (trackerItemAttachments == null || trackerItemAttachments.size() <= 0)
            return failures;

        if (!fireNotifications) {
            if (actionData == null) {
                actionData = new ActionData(null);
            }
            actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_NOTIFICATION));
        }

        failures = new ArrayList<AddingAnAttachmentFailed>(trackerItemAttachments.size());

        // The index is advanced inside the get call before createLow runs, so a failing item still
        // moves the index forward and later attachments stay paired with their own blobs.
        int i = 0;
        for (TrackerItemAttachmentDto trackerItemAttachment : trackerItemAttachments) {
            // validate runs outside the try, so an invalid attachment throws out of the method and
            // ends the loop. Items before it have already been created.
            validate(user, trackerItemAttachment);
            try {
                createLow(user, actionData, trackerItemAttachment, trackerItemAttachmentBlobs.get(i++));
            } catch (Exception ex) {
                failures.add(new AddingAnAttachmentFailed(ex.getMessage(), trackerItemAttachment, ex));
            }
        }
        return failures;
    }

    /**
     * Updates a comment by casting it to an attachment and passing no new content.
     */
    public void update(final UserDto user, final TrackerItemCommentDto trackerItemComment,
            final ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        update(user, TrackerItemAttachmentDto.cast(trackerItemComment), actionData, null);
    }

    /**
     * Update an existing tracker item attached file.
     *
     * @param user
     * @param trackerItemAttachment
     * @param content
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void update(final UserDto user, final TrackerItemAttachmentDto trackerItemAttachment,
            final ActionData actionData, final BinaryStreamDto content)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        // Looks up the stored attachment by id and returns silently if it is missing or has no
        // artifact object id.
        validate(user, trackerItemAttachment);

        TrackerItemAttachmentDto oldAttachment = findById(user, trackerItemAttachment.getId());
        if (oldAttachment == null || oldAttachment.getObjectId() == null) {
            return;
        }

        // Keep the reference to the old tracker item
        trackerItemAttachment.setTrackerItem(oldAttachment.getTrackerItem());

        // Update the artifact
        ArtifactDto artifact = artifactManager.findById(user, oldAttachment.getObjectId());
        // The edits go to a clone rather than to the instance returned by findById. A null or
        // empty filename keeps the artifact's current name. Description and format are always
        // replaced, even with null.
        if (artifact != null) {
            artifact = artifact.clone();
            artifact.setName(StringUtils.defaultIfEmpty(trackerItemAttachment.getFilename(), artifact.getName()));
            artifact.setDescription(trackerItemAttachment.getDescription());
            artifact.setDescriptionFormat(trackerItemAttachment.getDescriptionFormat());

            // The same addAttachments call used for creation writes the changed artifact. The
            // filename and length are then refreshed with the same file-size rule as createLow.
            trackerItemManager.addAttachments(user, trackerItemAttachment.getTrackerItem().getId(),
                                              Collections.singletonList(new ArtifactPlusContent(artifact, content)),
                                              trackerItemAttachment.getAccessPermissions(), actionData);
            trackerItemAttachment.setFilename((artifact.getFileSize() != null) ? artifact.getName()
                    : null);
            trackerItemAttachment.setLength(artifact.getFileSize());
        }
    }

    /**
     * An unknown id does nothing; otherwise the attachment's artifact is removed by its object id
     * from its tracker item.
     */
    public void delete(final UserDto user, final Integer trackerItemAttachmentId, final ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        final TrackerItemAttachmentDto attachment = findById(user, trackerItemAttachmentId);
        if (attachment != null) {
            trackerItemManager.removeAttachments(user, attachment.getTrackerItem().getId(),
                                                 Collections.singletonList(attachment.getObjectId()), actionData);
        }
    }

    public TrackerItemAttachmentDto findById(final UserDto user, final Integer trackerItemAttachmentId) {
        return trackerItemAttachmentDao.findById(user, trackerItemAttachmentId);
    }

    public List<TrackerItemAttachmentDto> findByTrackerItem(final UserDto user,
            final Integer trackerItemId) {
        return trackerItemAttachmentDao.findByItem(user, trackerItemId);
    }

    public BinaryStreamDto getBlob(final UserDto user, final Integer trackerItemAttachmentId) {
        return trackerItemAttachmentDao.getBlob(user, trackerItemAttachmentId);
    }

    public Map<Integer, List<TrackerItemAttachmentDto>> findByTrackerItems(final UserDto user, final Collection<?> trackerItems) {
        return trackerItemAttachmentDao.findByItems(user, trackerItems, null);
    }

    /**
     * This method filters uniques attachments by "submitter" and "submittedAt" attributes.
     * @param attachmentList
     * @return
     */
    public List<TrackerItemAttachmentDto> getUniqueAttachments(List<TrackerItemAttachmentDto> attachmentList) {
        // Keeps the first attachment for each submitter id and submission time in milliseconds, in
        // input order. For example, three attachments by user 4, two of which share the same time,
        // give two results. A null list gives an empty list. Lists of zero or one entries are
        // copied without reading submitter or time; longer lists need both to be non-null on every
        // entry.
        List<TrackerItemAttachmentDto> retList = new ArrayList<TrackerItemAttachmentDto>();
        if (attachmentList != null) {
            if (attachmentList.size() <= 1) {
                retList.addAll(attachmentList);
            } else {
                Set<String> submitterSubmittedHS = new HashSet<String>();
                for (TrackerItemAttachmentDto tiaDto : attachmentList) {
                    String key = tiaDto.getSubmitter().getId() + "-" + tiaDto.getSubmittedAt().getTime();
                    if (submitterSubmittedHS.add(key)) {
                        retList.add(tiaDto);
                    }
                }
            }
        }
        return retList;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getPermissions(final UserDto user,
            final TrackerItemDto trackerItem) {
        return Collections.EMPTY_SET;
    }

    /**
     * This setter and the two below wire the shared instance; they must be called before the
     * create, update, delete or find methods that use these fields.
     */
    public void setTrackerItemAttachmentDao(
            final TrackerItemAttachmentDao trackerItemAttachmentDao) {
        this.trackerItemAttachmentDao = trackerItemAttachmentDao;
    }

    public void setTrackerItemManager(final TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setArtifactManager(final ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}
