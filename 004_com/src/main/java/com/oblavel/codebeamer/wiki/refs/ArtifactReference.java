/*
 * Builds the wiki link for an artifact (a document or a wiki page) from an interwiki link
 * template. The one-argument render picks the template key "wikipage" for a WikiPageDto and "doc"
 * for any other artifact. The five-argument overload then fills a model map with the artifact's
 * fields and the referenced version. It passes that map, an optional section anchor and optional
 * prefix and suffix text to renderLinkTemplate. Both render paths share the section captured at
 * construction.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.calsanix.jspwiki.parser.MarkupParser;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ArtifactReference extends ReferenceElement<ArtifactDto> {

	/**
	 * Section name, trimmed to null by the constructor; a blank section means no URL anchor and a
	 * null "section" entry in the model.
	 */
	private String section;

	public ArtifactReference(String definition, VersionReferenceDto<? extends ArtifactDto> reference, String section) {
		super(definition, reference);
		this.section = StringUtils.trimToNull(section);
	}
	
	@Override
	public VersionReferenceDto<? extends ArtifactDto> getReference() {
		// The cast holds because the only constructor accepts a VersionReferenceDto.
		return (VersionReferenceDto<? extends ArtifactDto>) super.getReference();
	}
	
	@Override
	public void render(CodeBeamerWikiContext context, ArtifactDto artifact) {
		InterWikiLinkTemplate template = getTemplate(context, artifact instanceof WikiPageDto ? "wikipage" : "doc", WikiConfig.MISSING_TEMPLATE);
		render(context, artifact, template, null, null);
	}

	/**
	 * Callers can supply their own template and surrounding text; the one-argument render passes
	 * null for both.
	 */
	public void render(CodeBeamerWikiContext context, ArtifactDto artifact, InterWikiLinkTemplate template, String prefixText, String suffixText) {
		// Anchor is only built for a wiki page with a section; for section "Intro" it is
		// "section-" followed by MarkupParser.cleanLink("Intro").
		String urlAnchor = (section != null && artifact.isWikiPage() ? "section-"+MarkupParser.cleanLink(section) : null);

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", artifact.getId());
		model.put("section", section);
		// Version comes from the reference, not the artifact, so a link to a specific revision
		// shows that revision number.
		model.put("version", getReference().getVersion());
		model.put("interwikiLink", getReference().getInterwikiLink());
		model.put("name", artifact.getName());
		// For artifacts where isA(5) holds, the name stands in for the path.
		model.put("path", artifact.isA(5) ? artifact.getName() : artifact.getPath());
		model.put("description", artifact.getDescription());
		model.put("modified", context.formatUserAndDate(artifact.getLastModifiedBy(), artifact.getLastModifiedAt()));
		model.put("created", context.formatUserAndDate(artifact.getOwner(), artifact.getCreatedAt()));
		// "owner" gets exactly the same owner-and-creation-date text as "created".
		model.put("owner", context.formatUserAndDate(artifact.getOwner(), artifact.getCreatedAt()));
		// Without additional info the locker is null; no date is passed.
		model.put("locked", context.formatUserAndDate(artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getLockedBy() : null, null));
		// A missing file size is shown as 0.
		model.put("size", context.formatLong(artifact.getFileSize() != null ? artifact.getFileSize() : new Long(0)));
		// Status falls back to "--" when the artifact has none.
		model.put("status", artifact.getStatus() == null ? "--" : artifact.getStatus().getName());
		renderLinkTemplate(context, urlAnchor, null, template, prefixText, suffixText, model);
	}
}
