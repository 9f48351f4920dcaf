package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A label (tag). A private label belongs to its creator; its display name carries the private
 * marker in front of the name, e.g. "#Starred".
 */
public class LabelDto extends NamedDto implements ReferableDto {

	public static final String INTERWIKI_LINK_TYPE = "TAG";
	public static final String PRIVATE_MARKER = "#";

	private UserDto createdBy;
	private Date createdAt;
	private boolean privateLabel;
	private boolean hidden;
	private Integer popularity;
	private boolean indexed;

	public LabelDto() {
	}

	public LabelDto(Integer id, String name) {
		super(id, name);
	}

	/**
	 * @return a label with the name and the private flag given by the display name ("#name" is
	 *         private, "name" is public)
	 */
	public static LabelDto parseLabelDisplayName(String displayName) {
		LabelDto result = new LabelDto();
		result.setDisplayName(displayName);
		return result;
	}

	public String getDisplayName() {
		// The marker is only added to a private label that has a name, so a null name stays null
		// instead of becoming "#null".
		return privateLabel && getName() != null ? PRIVATE_MARKER + getName() : getName();
	}

	/**
	 * @return the display name with the HTML special characters escaped
	 */
	public String getEscapedDisplayName() {
		return StringEscapeUtils.escapeHtml(getDisplayName());
	}

	public void setDisplayName(String displayName) {
		// Only one leading marker is stripped, so "##x" gives the private name "#x". A null
		// display name gives a public label with a null name.
		boolean marked = displayName != null && displayName.startsWith(PRIVATE_MARKER);
		setName(marked ? displayName.substring(PRIVATE_MARKER.length()) : displayName);
		// The flag follows the text, so a display name without the marker turns a private label
		// public.
		this.privateLabel = marked;
	}

	public UserDto getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserDto createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isPrivateLabel() {
		return privateLabel;
	}

	/**
	 * Returns the same value as isPrivateLabel, under the get prefix.
	 */
	public boolean getPrivateLabel() {
		return Boolean.valueOf(privateLabel);
	}

	public void setPrivateLabel(boolean privateLabel) {
		this.privateLabel = privateLabel;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public Integer getPopularity() {
		return popularity;
	}

	public void setPopularity(Integer popularity) {
		this.popularity = popularity;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	@Override
	public String getShortDescription() {
		return getDisplayName();
	}

	@Override
	public String getUrlLink() {
		try {
			// String.valueOf turns a null display name into the text "null" before encoding. Every
			// Java platform must support UTF-8, so the catch branch is not expected to run.
			return "/proj/label/displayLabeledContent.do?tag=" + URLEncoder.encode(String.valueOf(getDisplayName()), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String getInterwikiLink() {
		return "[" + INTERWIKI_LINK_TYPE + ":" + getDisplayName() + "]";
	}

	@Override
	public String getIconUrl() {
		return "/images/newskin/search/tags-s.png";
	}
}
