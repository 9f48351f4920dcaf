package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import javax.servlet.http.HttpServletRequest;

import org.owasp.encoder.Encode;
import org.springframework.stereotype.Component;

/**
 * Builds the tooltip shown for an interwiki link: the description of the referenced entity
 * (of the given revision, if any) rendered as HTML.
 */
@Component
public class TooltipControllerSupport {

	/**
	 * @return the rendered description; the (encoded) name for an entity without description; an
	 *         empty string if the link cannot be decoded or the entity is not found or not readable
	 */
	public String getDescription(HttpServletRequest request, String interWikiLink, Integer revision) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityReferenceResolver resolver = EntityReferenceResolver.getInstance();

		// A link that cannot be decoded yields no tooltip rather than an error.
		ReferenceDto<?> reference = resolver.decodeInterwikiLink(interWikiLink);
		if (reference == null) {
			return "";
		}
		// With a revision, the tooltip shows the description of that version. The type and id of
		// the decoded link are kept.
		if (revision != null) {
			reference = new VersionReferenceDto<ReferableDto>(reference.getTypeId(), reference.getId(), revision);
		}

		// A null entity fails both instanceof checks below and falls through to the empty result.
		ReferableDto entity = resolver.resolve(user, (ReferenceDto<ReferableDto>) reference);
		// The description is checked before the name, so an entity that has both always shows its
		// description.
		if (entity instanceof DescribeableDto) {
			DescribeableDto describeable = (DescribeableDto) entity;
			return WikiMarkupProcessor.getInstance().transformToHtml(request, describeable.getDescription(), describeable.getDescriptionFormat());
		}
		// The name is plain text, so it is HTML encoded here. The description is instead rendered
		// by the wiki processor.
		if (entity instanceof NamedDto) {
			return Encode.forHtml(((NamedDto) entity).getName());
		}
		return "";
	}
}
