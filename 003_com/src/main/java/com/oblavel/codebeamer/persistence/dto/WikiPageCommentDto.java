/*
 * A comment whose artifact is treated as a wiki page; the wiki-page accessors read and write the
 * inherited artifact.
 */
package com.oblavel.codebeamer.persistence.dto;

public class WikiPageCommentDto extends ArtifactCommentDto {

	public WikiPageCommentDto() {
	}

	public WikiPageCommentDto(ArtifactCommentDto comment) {
		super(comment);
	}

	public WikiPageDto getWikiPage() {
		ArtifactDto artifact = getArtifact();
		// Gives null when the artifact is null or of another kind.
		return artifact instanceof WikiPageDto ? (WikiPageDto)artifact : null;
	}

	public void setWikiPage(WikiPageDto wikiPage) {
		setArtifact(wikiPage);
	}

	@Override
	public String getInterwikiLink() {
		return "[WIKIPAGE:" + getArtifact().getId() + "] comment";
	}
}
