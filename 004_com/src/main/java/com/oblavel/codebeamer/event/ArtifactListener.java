package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.EventListener;

/**
 * A listener interface for artifact events.
 */
public interface ArtifactListener extends EventListener
{
    /**
     * A new artifact created
     *
     * @param event with {@link ArtifactDto} source
     * @throws VetoException thrown if adding the artifact is vetoed
     */
    void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException;

    /**
     * An artifact updated
     *
     * @param event with {@link ArtifactDto} source
     * @throws VetoException thrown if updating the artifact is vetoed
     */
    void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException;

    /**
     * An artifact deleted
     *
     * @param event with {@link ArtifactDto} source
     * @throws VetoException thrown if deleting the artifact is vetoed
     */
    void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException;

    /**
     * An artifact opened for editing/viewing
     *
     * @param event with {@link ArtifactDto} source
     * @throws VetoException thrown if opening the artifact is vetoed
     */
    void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException;

    /**
     * An artifact approved/rejected
     *
     * @param event with {@link ArtifactApprovalHistoryEntryDto} source
     * @throws VetoException thrown if the approval is vetoed
     */
    void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException;
}
