/*
 * Declares how an item's tooltip markup is built, for given content, an optional CSS class, or an
 * icon.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public interface TooltipRenderer {

	String renderTooltip(BaseDto item, String content);

	String renderTooltip(BaseDto item, String content, String cssClass);

	String renderIconWithTooltip(BaseDto item, String iconUrl, String iconBgColor, String cssClass);

}
