/*
 * Renders a wiki link to an SCM change set. The model carries a shortened description as the name,
 * the full description, project and repository names, and a submitter. The submitter is the linked
 * user when one with a positive id is available. Otherwise it is a throwaway user built from the
 * recorded submitter name. The template keyed "changeset" turns this into the link.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ScmChangeSetReference extends ReferenceElement<ScmChangeSetDto> {

	public ScmChangeSetReference(String definition, ReferenceDto<? extends ScmChangeSetDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ScmChangeSetDto changeSet) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", changeSet.getId());
		model.put("interwikiLink", changeSet.getInterwikiLink());
		// Names are cut to 20 characters: a 30-character description becomes its first 17
		// characters plus "...", and a null description stays null.
		model.put("name", StringUtils.abbreviate(changeSet.getDescription(), 20));
		model.put("description", changeSet.getDescription());
		// Project and repository must both be set, as their names are read without null checks.
		model.put("project.name", changeSet.getProject().getName());
		model.put("repository.name", changeSet.getRepository().getName());
		UserDto author = null;
		// Any exception while reading the submitter or its id is swallowed, so a missing user
		// falls through to the placeholder below.
		try {
			if (changeSet.getSubmitter().getId() > 0) {
				author = changeSet.getSubmitter();
			}
		} catch (Exception ex) {
		}
		// The placeholder user only carries a name: the recorded submitter name, or "unknown" when
		// that is null.
		if (author == null) {
			author = new UserDto();
			author.setName(StringUtils.defaultString(changeSet.getSubmitterName(), "unknown"));
		}
		model.put("submitted", context.formatUserAndDate(author, changeSet.getSubmittedAt()));
		InterWikiLinkTemplate template = getTemplate(context, "changeset", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
