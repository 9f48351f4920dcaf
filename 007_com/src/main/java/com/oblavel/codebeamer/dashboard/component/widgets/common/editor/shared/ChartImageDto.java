/*
 * Holds, unchanged after construction, what one chart choice in the chart editor needs: its
 * preview image URL, rendering mode and title, whether it is the selected choice, the supported
 * groups as a single string, and whether date grouping is offered. Every field is final and
 * exposed only through a getter.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;

public class ChartImageDto {
	private final String imageUrl;
	private final ChartEditorRenderingMode mode;
	private final boolean selected;
	private final String supportedGroups;
	private final boolean supportsDateGroups;
	private final String title;

	public ChartImageDto(String imageUrl, ChartEditorRenderingMode mode, boolean selected, String supportedGroups, boolean supportsDateGroups, String title) {
		this.imageUrl = imageUrl;
		this.mode = mode;
		this.selected = selected;
		this.supportedGroups = supportedGroups;
		this.supportsDateGroups = supportsDateGroups;
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public ChartEditorRenderingMode getMode() {
		return mode;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getSupportedGroups() {
		return supportedGroups;
	}

	public boolean isSupportsDateGroups() {
		return supportsDateGroups;
	}

	public String getTitle() {
		return title;
	}
}
