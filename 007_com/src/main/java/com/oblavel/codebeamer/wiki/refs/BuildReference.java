/*
 * Renders a wiki link to a build with the "build" interwiki template, falling back to
 * WikiConfig.MISSING_TEMPLATE. The model is built from the build's id, link, name, build file name
 * and creation info.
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

@Deprecated
public class BuildReference extends ReferenceElement<BuildDto> {
	public BuildReference(String definition, ReferenceDto<? extends BuildDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, BuildDto build) {
		final Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", build.getId());
		// Unlike ArtifactReference, this takes the interwiki link from the build itself rather
		// than from the stored reference.
		model.put("interwikiLink", build.getInterwikiLink());
		model.put("baseUrl", build.getUrlLink());
		model.put("name", build.getName());
		model.put("buildFileName", build.getBuildFileName());
		model.put("created", context.formatUserAndDate(build.getCreatedBy(), build.getCreatedAt()));

		InterWikiLinkTemplate template = getTemplate(context, "build", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
