/*
 * Renders a wiki link to a forum post. The post's id, interwiki link, subject and submitter are
 * placed in a model map and rendered with the template keyed "ftc".
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class ForumPostReference extends ReferenceElement<ForumPostDto> {

	public ForumPostReference(String definition, ReferenceDto<? extends ForumPostDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ForumPostDto forumPost) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", forumPost.getId());
		model.put("interwikiLink", forumPost.getInterwikiLink());
		model.put("subject", forumPost.getSubject());
		// Submitter and submission time become one string via the context's formatter; templates
		// refer to it as "submitted".
		model.put("submitted", context.formatUserAndDate(forumPost.getSubmitter(), forumPost.getSubmittedAt()));
		InterWikiLinkTemplate template = getTemplate(context, "ftc", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}

}
