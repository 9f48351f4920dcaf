/*
 * Serializable holder for a paragraph's id, position, style id and style name, with setters that
 * return the instance for chaining.
 */
package com.oblavel.codebeamer.text.docx;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ParagraphMetaData implements Serializable {

	/**
	 * ParagraphMetaDatas uses this as the key for a paragraph's image attachments.
	 */
	private Integer id;

	/**
	 * ParagraphMetaDatas.findInRange skips entries whose position is null and matches positions
	 * within an inclusive range.
	 */
	private Integer position;

	private String styleId;

	private String styleName;

	public Integer getId() {
		return id;
	}

	public ParagraphMetaData setId(Integer paragraphId) {
		this.id = paragraphId;
		return this;
	}

	public Integer getPosition() {
		return position;
	}

	public ParagraphMetaData setPosition(Integer position) {
		this.position = position;
		return this;
	}

	public String getStyleId() {
		return styleId;
	}

	public ParagraphMetaData setStyleId(String styleId) {
		this.styleId = styleId;
		return this;
	}

	public String getStyleName() {
		return styleName;
	}

	public ParagraphMetaData setStyleName(String styleName) {
		this.styleName = styleName;
		return this;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
