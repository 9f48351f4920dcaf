package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * Container to access an {@link ArtifactDto} attached to one {@link TrackerItemDto}.
 */
public class TrackerItemAttachmentRevision extends ArtifactRevision<ArtifactDto> {

    private TrackerItemDto       trackerItem;  ///< The owner of the attached artifact.
    /**
     * Passed on unchanged to the attachments of a group, which share their comment's depth.
     */
    private int depth;        ///< The distance between this comment and the root comment it belong to.

    public TrackerItemAttachmentRevision(TrackerItemDto owner, ArtifactDto attachment, Baseline baseline, int depth) {
        // The revision is taken from the attachment itself, so a null attachment throws here.
        super( attachment, attachment.getVersion(), baseline );
        this.trackerItem = owner;
        this.depth = depth;
    }

    public TrackerItemDto getTrackerItem() {
        return trackerItem;
    }

    @Override
    public ArtifactDto getDto() {
        return super.getDto();
    }

    public int getDepth() {
        return depth;
    }

}
