/*
 * Callbacks for artifact events (opened, created, updated, deleted and approved), each taking a
 * BaseEvent typed to that event and declaring VetoException.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

public interface ArtifactListener extends EventListener {
	void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException;

	void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException;

	/**
	 * Only the update event carries a second ArtifactDto as secondary source; open, create and
	 * delete use Void there, and approval uses an approval history entry as source.
	 */
	void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException;

	void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException;

	void artifactApproved(final BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException;
}
