/*
 * Adds pinned-display settings to a Velocity context. Only for pinned widgets, it puts isPinned as
 * true and justifyContent as the widget's pinned layout, falling back to "stretch" when that
 * layout is blank.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Velocity model pinned widget populator.
 */
@Component
public class VelocityPinnedWidgetModelPopulator implements PinnedWidgetModelPopulator<VelocityContext> {

	@Override
	public void populateAttributes(final Widget widget, final VelocityContext model) {
		if (widget.isPinned()) {
			model.put("isPinned", widget.isPinned());
			model.put("justifyContent", StringUtils.isNotBlank(widget.getPinnedLayout()) ? widget.getPinnedLayout() : PinnedLayout.STRETCH.getName());
		}
	}

}
