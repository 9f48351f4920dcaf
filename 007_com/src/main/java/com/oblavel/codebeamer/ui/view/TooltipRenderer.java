package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Builds HTML tooltips for an item, optionally wrapped in a link or attached to an icon.
 */
public interface TooltipRenderer {

	String renderTooltip(BaseDto item, String alternativeText);

	String renderTooltip(BaseDto item, String linkUrl, String alternativeText);

	String renderIconWithTooltip(BaseDto item, String altText, String imageUrl, String linkUrl);

}
