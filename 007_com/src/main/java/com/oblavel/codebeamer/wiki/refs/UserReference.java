package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Reference to User.
 */
public class UserReference extends ReferenceElement<UserDto> {

	/**
	 * @param text
	 * @param reference
	 */
	public UserReference(String text, ReferenceDto<? extends UserDto> reference) {
		super(text, reference);
	}

	/**
	 * Renders the user as a link through the "user" interwiki template.
	 */
	@Override
	public void render(CodeBeamerWikiContext context, UserDto user) {
		// The values the link template is rendered with; user must not be null, as its getters are
		// called directly.
		final Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", user.getId());
		model.put("interwikiLink", user.getInterwikiLink());
		model.put("baseUrl", user.getUrlLink());
		model.put("name", user.getName());

		// Falls back to the missing-template placeholder when no "user" template is configured.
		InterWikiLinkTemplate template = getTemplate(context, "user", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
