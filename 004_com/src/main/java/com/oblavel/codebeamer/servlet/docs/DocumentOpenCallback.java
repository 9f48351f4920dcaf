/*
 * Runnable that records one opening of a document: it adds a history entry for the user, writes an
 * access-log entry for the revision, and fires the post-opened event through ArtifactManager.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.Date;

public class DocumentOpenCallback implements Runnable {

	private ArtifactManager manager;
	private ArtifactDto document;
	private Integer revision;
	private Integer userId;
	private String remoteAddress;

	public DocumentOpenCallback(ArtifactManager manager, ArtifactDto document, Integer revision, Integer userId, String remoteAddress) {
		this.manager = manager;
		this.document = document;
		this.revision = revision;
		this.userId = userId;
		this.remoteAddress = remoteAddress;
	}

	@Override
	public void run() {
		ArtifactDto subject = document;
		// Taking the document out of the field before any work means a repeated run finds null and
		// does nothing.
		this.document = null;

		// Every Throwable from the user lookup, history, access log or event is swallowed, so the
		// caller never sees a failure.
		try {
			if (subject != null) {
				// A user id that resolves to no user skips all recording.
				UserDto user = Acl.findUser(this.userId);
				if (user != null) {
					History.add(user, 5, subject.getId(), this.revision,
							((subject.getProject() != null) ? subject.getProject().getId() : null));
					if (manager != null) {
						// Without an explicit revision the document's current version is used, and
						// a null or non-positive result writes no access-log entry.
						if (revision == null) {
							revision = subject.getVersion();
						}
						if (revision != null && revision.intValue() > 0) {
							manager.getArtifactDao().createAccessLogEntry(
									new ArtifactAccessLogEntryDto(new VersionReferenceDto<ArtifactDto>(subject, revision), user, new Date()));
						}
						// The event fires even when no access-log entry was written.
						this.manager.firePostArtifactOpened(user, remoteAddress, subject);
					}
				}
			}
		} catch (Throwable ex) {
			// ignore
		} finally {
			// The manager is dropped after every run, so the callback cannot be reused.
			this.manager = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		this.manager = null;
		this.document = null;
		this.userId = null;
		this.remoteAddress = null;

		super.finalize();
	}
}
