package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * A custom widget type, which is able to render it's content, so editable in the browser.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public abstract class AbstractWidget implements Widget {

	/** The null value message Format */
	protected static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	/** The text of the widget. (it's name) */
	protected String title;

	/** The widget's identifier. Can be used all over the widget's life cycle */
	protected final String id;

	/** The widget's attribute map */
	protected final Map<String, WidgetAttribute> attributes;

	/**
	 *  Flag to tell if the Widget is showed as a full-width widget (on a two column Dashboard layout),
	 *  so it is showed above the columns row.
	 */
	protected boolean isFullWidth;

	/** Color for the widget header */
	protected String color;

	/** If the widget header should be hidden or not */
	protected boolean headerHidden;

	/** The saved version of the widget */
	protected String savedVersion;

	/** Pinned layout for the widget */
	protected String pinnedLayout;


	/**
	 * Constructor of the class.
	 *
	 * @param id a non-blank widget identifier
	 * @param attributes a non-<code>null</code>  widget attributes
	 */
	public AbstractWidget(String id, Map<String, WidgetAttribute> attributes) {
		// A blank id is rejected with an IllegalArgumentException, although the message template
		// only mentions null.
		Validate.notBlank(id, NULL_MESSAGE_FORMAT, "id");
		Validate.notNull(attributes, NULL_MESSAGE_FORMAT, "attributes");
		this.id = id;
		// The map is stored by reference, not copied, so later changes by the caller are visible
		// to the widget.
		this.attributes = attributes;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void setTitle(String value) {
		this.title = value;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public Map<String, WidgetAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * @return - {@code true} if the widget is a full width widget, otherwise {@code false}
	 */
	@Override
	public boolean isPinned() {
		// "Pinned" and "full width" are the same flag.
		return this.isFullWidth;
	}

	/**
	 * @param isFullWidth - whether the Widget is a full width widget or not.
	 */
	@Override
	public void setPinned(boolean isFullWidth) {
		this.isFullWidth = isFullWidth;
	}

	@Override
	public void setPinnedLayout(String layout) {
		// A blank layout is normalised to the empty string, so null is never stored through this
		// setter.
		this.pinnedLayout = StringUtils.isNotBlank(layout) ? layout : StringUtils.EMPTY;
	}

	@Override
	public String getPinnedLayout() {
		return pinnedLayout;
	}

	@Override
	public String getColor() {
		return this.color;
	}

	@Override
	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String getDefaultTitleKey() {
		return "";
	}

	@Override
	public boolean isHeaderHidden() {
		return this.headerHidden;
	}

	@Override
	public void setHeaderHidden(boolean headerHidden) {
		this.headerHidden = headerHidden;
	}

	@Override
	public String getSavedVersion() {
		return this.savedVersion;
	}

	@Override
	public void setSavedVersion(String savedVersion) {
		this.savedVersion = savedVersion;
	}

}
