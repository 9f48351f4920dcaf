/*
 * Renders a wiki link to an SCM push. The push's id, interwiki link, project and repository names
 * and submitter go into a model map, which is rendered with the template keyed "push".
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class ScmPushReference extends ReferenceElement<ScmPushDto> {

	public ScmPushReference(String definition, ReferenceDto<? extends ScmPushDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ScmPushDto push) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", push.getId());
		model.put("interwikiLink", push.getInterwikiLink());
		// A push has no separate label here, so its interwiki link also serves as the "name"
		// entry.
		model.put("name", push.getInterwikiLink());
		// Project and repository must be present; their names are read directly.
		model.put("project.name", push.getProject().getName());
		model.put("repository.name", push.getRepository().getName());
		model.put("submitted", context.formatUserAndDate(push.getSubmitter(), push.getSubmittedAt()));
		InterWikiLinkTemplate template = getTemplate(context, "push", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
