/*
 * Renders a wiki link to a build. The build's id, interwiki link, name, build file name and
 * creator are copied into a model map, which goes with the template keyed "build" to
 * renderLinkTemplate.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class BuildReference extends ReferenceElement<BuildDto> {

	public BuildReference(String definition, ReferenceDto<? extends BuildDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, BuildDto build) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", build.getId());
		model.put("interwikiLink", build.getInterwikiLink());
		model.put("name", build.getName());
		model.put("buildFileName", build.getBuildFileName());
		// The creator and creation time are merged into one preformatted string by the context, so
		// templates receive text instead of raw user and date objects.
		model.put("created", context.formatUserAndDate(build.getCreatedBy(), build.getCreatedAt()));
		InterWikiLinkTemplate template = getTemplate(context, "build", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
