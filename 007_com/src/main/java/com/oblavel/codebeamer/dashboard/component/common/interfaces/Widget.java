/*
 * Defines a single page widget that is Jackson-serializable and renders two things to HTML:
 * itself, through the inherited method, and separately an editor form. It holds an attribute map
 * keyed by attribute ID, plus a title, pin flag, pinned layout, color and header-hidden flag that
 * can all be changed. It also exposes a version and a saved version, and the saved one can be
 * overwritten by callers.
 */
package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.serializer.JacksonSerializableObject;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * One Widget as displayed on a page
 */
public interface Widget extends LayoutComponent, JacksonSerializableObject {

	public String renderEditorToHtml(RenderingContext renderingContext);

	public Map<String /* attributeId */, WidgetAttribute /* value */> getAttributes();

	public void setTitle(String title);
	public String getTitle();

	public void setPinned(boolean pinned);
	public boolean isPinned();

	public void setPinnedLayout(String pinnedLayout);
	public String getPinnedLayout();

	public void setColor(String color);
	public String getColor();

	public void setHeaderHidden(boolean headerHidden);
	public boolean isHeaderHidden();

	public String getDefaultTitleKey();

	public String getVersion();
	public String getSavedVersion();
	public void setSavedVersion(String newSavedVersion);
}
