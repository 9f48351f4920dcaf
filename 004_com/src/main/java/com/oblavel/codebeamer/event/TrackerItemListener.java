package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.EventListener;
import java.util.List;

/**
 * A listener interface for tracker item events.
 */
public interface TrackerItemListener extends EventListener {
    /**
     * A new tracker item created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the tracker item is vetoed
     */
    void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;

    /**
     * A tracker item updated
     *
     * @param event with the new and previous {@link TrackerItemDto}
     * @throws VetoException event is veto capable, thrown if updating the tracker item is vetoed
     */
    void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;

     /**
     * A tracker item removed
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if removing the tracker item is vetoed
     */
    void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;

    /**
     * A tracker item deleted
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the tracker item is vetoed
     */
   void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;

     /**
     * A tracker item escalated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if escalating the tracker item is vetoed
     */
    void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException;

    /**
     * An attachment added to a tracker item
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the attachment is vetoed
     */
    void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException;

    /**
     * An attachment of a tracker item updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the attachment is vetoed
     */
    void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException;

    /**
     * Attachments removed from a tracker item
     *
     * @param event with {@link TrackerItemDto} source and a {@link ArtifactDto} list as secondary source
     * @throws VetoException event is veto capable, thrown if removing the attachments is vetoed
     */
    void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException;
}
