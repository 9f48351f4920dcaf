/*
 * Renders a project reference through the "proj" link template. The one-argument render runs
 * first: when no DTO is attached, it looks the project up by ID in the entity cache. If that
 * project exists, is not deleted, and is public or join-with-approval, it attaches a wrapper DTO.
 * It then defers to the superclass render. The two-argument render fills the template model from
 * the project's fields.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Reference to Project
 */
public class ProjectReference extends ReferenceElement<ProjectDto> {

	/**
	 * @param text
	 * @param reference
	 */
	public ProjectReference(String text, ReferenceDto<? extends ProjectDto> reference) {
		super(text, reference);
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext)
	 */
	@Override
	public void render(CodeBeamerWikiContext context) {
		ReferenceDto<? extends ProjectDto> ref = getReference();

		if(ref != null && ref.getDto() == null) {
			// Used only to reach projects that are not already attached to the reference.
			final ProjectDto project =  EntityCache.getInstance(null).getProject(ref.getId());

			// public projects and projects with public-access can be accessed like regular foreign projects
			if(project != null && !project.isDeleted() && (project.isPublic() || project.isJoinWithApproval())) {
				// publish simple project-dto
				((ReferenceDto)ref).setDto(new ProjectDto(project) {

					@Override
					public String getUrlLink() {
						return project.getUrlLink();
					}

				});
			}
		}

		super.render(context);
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public void render(CodeBeamerWikiContext context, ProjectDto project) {
		// Model keys are the names the template can use; "created" combines creator and creation
		// time as formatted by the context.
		Map<String, Object> model = new HashMap<>(8);
		model.put("id", project.getId());
		model.put("interwikiLink", project.getInterwikiLink());
		model.put("baseUrl", project.getUrlLink());
		model.put("name", project.getName());
		model.put("key", project.getKeyName());
		model.put("category", project.getCategory());
		model.put("created", context.formatUserAndDate(project.getCreatedBy(), project.getCreatedAt()));

		// Falls back to WikiConfig.MISSING_TEMPLATE when no "proj" template is found.
		InterWikiLinkTemplate template = getTemplate(context, "proj", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
