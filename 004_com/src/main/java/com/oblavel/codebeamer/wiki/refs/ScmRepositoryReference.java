/*
 * Renders a wiki link to an SCM repository. Its id, interwiki link, type, name, description and
 * project name go into a model map, which is rendered with the template keyed "repository".
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class ScmRepositoryReference extends ReferenceElement<ScmRepositoryDto> {

	public ScmRepositoryReference(String definition, ReferenceDto<? extends ScmRepositoryDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ScmRepositoryDto repository) {
		// With capacity 8 and the default 0.75 load factor the resize threshold is 6, so the six
		// entries put below fit without a resize.
		Map<String, Object> model = new HashMap<String, Object>(8);
		model.put("id", repository.getId());
		model.put("interwikiLink", repository.getInterwikiLink());
		model.put("type", repository.getType());
		model.put("name", repository.getName());
		model.put("description", repository.getDescription());
		// The repository must belong to a project, as getProject() is not null-checked.
		model.put("project.name", repository.getProject().getName());
		InterWikiLinkTemplate template = getTemplate(context, "repository", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
