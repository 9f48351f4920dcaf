/*
 * Wraps HTML content in a div with an inner span, producing hover-tooltip markup when the object
 * can be referenced. A ReferableDto gets its interwiki link as data-wikilink and, when known, a
 * data-revision attribute. Any other object, or null, gets a plain wrapper with only the CSS
 * class. Every opening path is closed by the same renderEndingTags, which relies on both openers
 * emitting exactly one div and one span.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Component
public class DefaultTooltipRenderer implements TooltipRenderer {
	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be blank.";

	@Override
	public String renderTooltip(BaseDto baseDto, String content) {
		// The two-argument form always uses the tooltip-marker CSS class.
		return renderTooltip(baseDto, content, "tooltip-marker");
	}

	@Override
	public String renderTooltip(BaseDto baseDto, String content, String cssClass) {
		StringBuilder builder = new StringBuilder();

		// Null and non-referable objects take the plain path, so their content is wrapped but no
		// hover attributes are added.
		if (baseDto == null || !(baseDto instanceof ReferableDto)) {
			renderDefaultOpeningTags(builder, cssClass);
		} else {
			Integer revision = null;
			// The revision comes from the object's version for versioned references. For reference
			// wrappers it comes from the wrapped reference data, and only when that data and its
			// revision are both non-null; otherwise data-revision is omitted.
			if (baseDto instanceof VersionedReferableDto) {
				VersionedReferableDto versionedReferableDto = (VersionedReferableDto) baseDto;
				revision = versionedReferableDto.getVersion();
			} else if (baseDto instanceof TrackerItemReferenceWrapperDto) {
				TrackerItemReferenceWrapperDto trackerItemReferenceWrapperDto = (TrackerItemReferenceWrapperDto) baseDto;
				if (trackerItemReferenceWrapperDto.getReferenceDataDto() != null
						&& trackerItemReferenceWrapperDto.getReferenceDataDto().getRevision() != null) {
					revision = trackerItemReferenceWrapperDto.getReferenceDataDto().getRevision();
				}
			}
			renderTooltipOpeningTags(builder, ((ReferableDto) baseDto).getInterwikiLink(), cssClass, revision);
		}

		// Content is appended verbatim between the opening and closing tags.
		builder.append(content);
		renderEndingTags(builder);
		return builder.toString();
	}

	@Override
	public String renderIconWithTooltip(BaseDto baseDto, String iconUrl, String iconBgColor, String cssClass) {
		// A null iconUrl makes Validate throw a NullPointerException and a blank one an
		// IllegalArgumentException, both with the message "The object iconUrl must not be blank."
		Validate.notBlank(iconUrl, NULL_MESSAGE_FORMAT, "iconUrl");

		StringBuilder builder = new StringBuilder();
		builder.append("<img ");
		builder.append("class=\"tableIcon\" ");

		// The inline background colour is written only for a non-blank value; it is appended as
		// given, not escaped.
		if (StringUtils.isNotBlank(iconBgColor)) {
			builder.append("style=\"");
			builder.append("background-color:");
			builder.append(iconBgColor);
			builder.append(";\" ");
		}

		builder.append("src=\"");
		builder.append(iconUrl);
		builder.append('\"');
		builder.append("/>");

		// The finished img element becomes the tooltip content, so the icon gets the same hover
		// wrapper as any other content.
		return renderTooltip(baseDto, builder.toString(), cssClass);
	}

	/**
	 * The class attribute is left out entirely when cssClass is blank, leaving a bare div.
	 */
	private void renderDefaultOpeningTags(StringBuilder builder, String cssClass) {
		builder.append("<div");
		if (StringUtils.isNotBlank(cssClass)) {
			builder.append(' ');
			builder.append("class=\"");
			builder.append(cssClass);
			builder.append('\"');
		}
		builder.append(">");

		// "<span" will be closed by "renderEndingTags"
		builder.append("<span");
		builder.append(">");
	}

	private void renderEndingTags(StringBuilder builder) {
		builder.append("</span>");
		builder.append("</div>");
	}

	/**
	 * The interwiki link is written unconditionally, even if null, because only referable objects
	 * reach this method. The attribute order is hover flag, wikilink, optional revision, then
	 * optional class. For example, revision 3 with class x produces data-revision="3" before
	 * class="x".
	 */
	private void renderTooltipOpeningTags(StringBuilder builder, String interWikiLink, String cssClass, Integer revision) {
		builder.append("<div");
		builder.append(' ');
		builder.append("data-hover-tooltip=\"true\""); // data-hover-tooltip="true"
		builder.append(' ');
		builder.append("data-wikilink=\"");
		builder.append(interWikiLink);
		builder.append('\"');

		if (revision != null) {
			builder.append(' ');
			builder.append("data-revision=\"");
			builder.append(revision);
			builder.append('\"');
		}

		if (StringUtils.isNotBlank(cssClass)) {
			builder.append(' ');
			builder.append("class=\"");
			builder.append(cssClass);
			builder.append('\"');
		}

		builder.append(">");
		// "<span" will be closed by "renderEndingTags"
		builder.append("<span");
		builder.append(' ');
		builder.append("data-hover-tooltip-target");
		builder.append(">");
	}
}
