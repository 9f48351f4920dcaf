/*
 * Renders a wiki link to a forum. Its id, interwiki link, name, key, type name and creator go into
 * a model map, which is rendered with the template keyed "forum".
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class ForumReference extends ReferenceElement<ForumDto> {

	public ForumReference(String definition, ReferenceDto<? extends ForumDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ForumDto forum) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", forum.getId());
		model.put("interwikiLink", forum.getInterwikiLink());
		model.put("name", forum.getName());
		model.put("key", forum.getKeyName());
		// The forum must have a type, since getType() is dereferenced without a null check before
		// its name is read.
		model.put("type", forum.getType().getName());
		model.put("created", context.formatUserAndDate(forum.getCreatedBy(), forum.getCreatedAt()));
		InterWikiLinkTemplate template = getTemplate(context, "forum", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}

}
