/*
 * Renders a wiki link to a project. The project's id, interwiki link, name, key, category and
 * creator go into a model map, which is passed with the template keyed "proj" to
 * renderLinkTemplate.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class ProjectReference extends ReferenceElement<ProjectDto> {

	public ProjectReference(String definition, ReferenceDto<? extends ProjectDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ProjectDto project) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", project.getId());
		model.put("interwikiLink", project.getInterwikiLink());
		model.put("name", project.getName());
		model.put("key", project.getKeyName());
		// The category is stored as returned, without formatting.
		model.put("category", project.getCategory());
		// Creator and creation date are combined by the context into one string under "created".
		model.put("created", context.formatUserAndDate(project.getCreatedBy(), project.getCreatedAt()));
		InterWikiLinkTemplate template = getTemplate(context, "proj", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
