/*
 * Holds one DOCX comment: its id, author, date and wiki-converted content, the commented range as
 * offsets into wiki text, its images and any original plugin source. Identity rests on the id
 * alone. copyTo merges non-null fields into another instance, and writeToArtifact builds an
 * artifact name and a wiki description from the comment.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.Format;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Comment implements Serializable {
	/** the logger. */
	private static final Logger logger = Logger.getLogger(Comment.class);

	private BigInteger id; // w:id
	private String author; // w:author
	private Calendar date; // w:date
	private String content;

	private String contentFormat = "W";

	// commented-range
	Integer start = null;
	Integer end = null;

	private DocxImages docxImages;

	private String originalPluginSource = null;

	public Comment(final BigInteger id, final String author, final Calendar date, final String content) {
		super();
		this.id = id;
		this.author = author;
		this.date = date;
		this.content = content;
	}

	public BigInteger getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}
	public Calendar getDate() {
		return date;
	}
	public String getContent() {
		return content;
	}
	public Integer getStart() {
		return start;
	}
	public Integer getEnd() {
		return end;
	}

	/**
	 * Returns wikiText.substring(start, end), so start is inclusive and end exclusive; for "hello
	 * world" with 6 and 11 this gives "world". Returns null with a warning when either bound is
	 * unset.
	 */
	public String getWikiPart(String wikiText) {
		if (start == null || end == null) {
			logger.warn ("Comment has unknown location: " + this);
			return null;
		}

		return wikiText.substring(start, end);
	}


	/**
	 * Writes the properties to an artifact. The Description will be set to:
	 * <pre>
	 * [Comment] by [userName] on [dateTime]:\
	 * [content]
	 * </pre>
	 *
	 * @param artifact
	 * @param user   the user to read the date-time format locale
	 */
	public void writeToArtifact(ArtifactDto artifact, UserDto user) {
		// A null user gives a null format, so the date falls back to the default toString of
		// Calendar's Date.
		writeToArtifact(artifact, user != null ? (Format) (Object) user.getDateTimeFormat() : null);
	}

	/**
	 * Writes the properties to an artifact. The Description will be set to:
	 * <pre>
	 * [Comment] by [userName] on [dateTime]:\
	 * [content]
	 * </pre>
	 *
	 * @param artifact
	 * @param dateFormat
	 */
	private void writeToArtifact(ArtifactDto artifact, Format dateFormat) {
		artifact.setDescriptionFormat("W");

		// With author Ann and a date, the name becomes "Comment by Ann on <date>", and the
		// description is the same text plus a colon, two backslashes and a newline, followed by
		// the trimmed content. With neither author nor date, the name is "Comment" and the
		// description is just the content.
		String name = "Comment";
		String description = "";
		if (!StringUtils.isEmpty(getAuthor())) {
			description = "Comment by " + getAuthor();
			// The trailing space is trimmed before the date is added, so it remains only when
			// there is no date.
			name += " by " + getAuthor() + " ";
		}
		if (getDate() != null) {
			String dt = dateFormat == null ? getDate().getTime().toString() : dateFormat.format(getDate());
			name = name.trim() + " on " + dt;
			description += " on " + dt;
		}
		if (!StringUtils.isEmpty(description)) {
			// The separator is added only when the author or the date produced a header.
			description += ":\\\\\n";
		}

		description += StringUtils.trimToEmpty(getContent());

		artifact.setDescription(description);
		artifact.setName(name);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).
			add("id", id).
			add("author", author).
			add("content", content).
			add("start", start).
			add("end", end).
			add("date", date == null ? null : date.getTime()).
			toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Both equals and hashCode use only the id, so two comments with null ids are equal.
		if (!(obj instanceof Comment)) {
			return false;
		}

		Comment other = (Comment) obj;

		// other fields are ignored
		return Objects.equal(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	/**
	 * Copies only non-null fields, so the target keeps its own value wherever this comment has
	 * none.
	 */
	public void copyTo(Comment target) {
		if (id != null) {
			target.id = id;
		}
		if (author != null) {
			target.author = author;
		}
		if (date != null) {
			target.date = date;
		}
		if (content != null) {
			target.content = content;
		}
		if (start != null) {
			target.start = start;
		}
		if (end != null) {
			target.end = end;
		}
		if (contentFormat != null) {
			target.contentFormat = contentFormat;
		}
		if (docxImages != null) {
			target.docxImages = docxImages;
		}
		if (originalPluginSource != null) {
			target.originalPluginSource = originalPluginSource;
		}
	}

	public String getContentFormat() {
		return contentFormat;
	}

	public void setContentFormat(String contentFormat) {
		this.contentFormat = contentFormat;
	}

	public DocxImages getDocxImages() {
		return docxImages;
	}

	public void setDocxImages(DocxImages docxImages) {
		this.docxImages = docxImages;
	}

	public String getOriginalPluginSource() {
		return originalPluginSource;
	}

	public void setOriginalPluginSource(String originalPluginSource) {
		this.originalPluginSource = originalPluginSource;
	}
}
