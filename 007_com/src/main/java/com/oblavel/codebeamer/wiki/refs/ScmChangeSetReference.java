/*
 * Renders references to SCM change sets, which are typed as tracker items. The one-argument render
 * first drops any attached DTO that is not a ScmChangeSetDto, then defers to the superclass. The
 * cast in the two-argument render depends on that step. The two-argument render builds the
 * "changeset" template model, falling back to a name-only placeholder user when the submitter
 * cannot be used.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Reference to SCM Change Set
 */
public class ScmChangeSetReference extends ReferenceElement<TrackerItemDto> {

	/**
	 * @param text
	 * @param reference
	 */
	public ScmChangeSetReference(String text, ReferenceDto<? extends TrackerItemDto> reference) {
		super(text, reference);
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext)
	 */
	@Override
	public void render(CodeBeamerWikiContext context) {
		ReferenceDto<? extends TrackerItemDto> ref = getReference();
		// Any other tracker item is detached here, so it is never rendered as a change set.
		if(ref != null && ref.getDto() != null) {
			if(! (ref.getDto() instanceof ScmChangeSetDto)) {
				// clear-out entity that is not a change set
				ref.setDto(null);
			}
		}

		super.render(context);
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public void render(CodeBeamerWikiContext context, TrackerItemDto object) {
		ScmChangeSetDto changeSet = (ScmChangeSetDto)object;

		Map<String, Object> model = new HashMap<>();
		model.put("id", changeSet.getId());
		model.put("interwikiLink", changeSet.getInterwikiLink());
		// abbreviate counts the ellipsis in the width of 20, so a 30-character description becomes
		// its first 17 characters plus "..."; a null description stays null.
		model.put("name", StringUtils.abbreviate(changeSet.getDescription(), 20));
		model.put("description", changeSet.getDescription());
		// Project and repository must be non-null here; only the submitter access below is
		// guarded.
		model.put("project.name", changeSet.getProject().getName());
		model.put("repository.name", changeSet.getRepository().getName());
		UserDto author = null;
		try {
			// The submitter is used only if its ID is positive; a null submitter or ID throws, the
			// exception is swallowed, and the placeholder user is used.
			if (changeSet.getSubmitter().getId().intValue() > 0) {
				author = changeSet.getSubmitter();
			}
		} catch (Exception e) {
			// ignore
		}
		if (author == null) {
			// Placeholder user carrying just the submitter name, or "unknown" when that is null.
			author = new UserDto();
			author.setName(StringUtils.defaultString(changeSet.getSubmitterName(), "unknown"));
		}
		model.put("submitted", context.formatUserAndDate(author, changeSet.getSubmittedAt()));

		InterWikiLinkTemplate template = getTemplate(context, "changeset", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
