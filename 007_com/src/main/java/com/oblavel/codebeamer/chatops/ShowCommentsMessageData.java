/*
 * Holds the reply text inherited from SimpleTextAwareMessageData, plus the newest-first, already
 * truncated attachment list that ShowCommentsCommandExecutor sets only on success.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.List;

/**
 * A comments list for an item.
 * 
 */
public class ShowCommentsMessageData extends SimpleTextAwareMessageData {
	private List<ArtifactDto> comments;

	public List<ArtifactDto> getComments() {
		return comments;
	}

	public void setComments(List<ArtifactDto> comments) {
		this.comments = comments;
	}
}
