/*
 * Renders a wiki link to an artifact through an interwiki link template. It picks the wiki page or
 * document template and fills a model with the artifact's id, version, metadata and status. An
 * optional section becomes a URL anchor, but only when the artifact is a wiki page.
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
	private String section;

	public ArtifactReference(String definition, VersionReferenceDto<? extends ArtifactDto> reference, String section) {
		super(definition, reference);
		// Blank or whitespace-only sections become null, so they never produce an anchor.
		this.section = StringUtils.trimToNull(section);
	}

	@Override
	public VersionReferenceDto<? extends ArtifactDto> getReference() {
		// The constructor passes a VersionReferenceDto of artifacts to the superclass, and this
		// cast relies on that.
		return (VersionReferenceDto<? extends ArtifactDto>)super.getReference();
	}

	@Override
	public void render(CodeBeamerWikiContext context, ArtifactDto artifact) {
		InterWikiLinkTemplate template = getTemplate(context,
				(artifact instanceof WikiPageDto) ? "wikipage" : "doc",
				WikiConfig.MISSING_TEMPLATE);

		render(context, artifact, template, null, null);
	}

	public void render(CodeBeamerWikiContext context, ArtifactDto artifact, InterWikiLinkTemplate template, String prefixText, String suffixText) {
		String urlAnchor = null;
		if(section!=null && artifact.isWikiPage()) {
			// A section that already has the prefix, such as "section-2", is used unchanged.
			// Otherwise the cleaned link text gets the prefix.
			if(!section.startsWith("section-")) {
				urlAnchor = "section-" + MarkupParser.cleanLink(section);
			}
			else {
				urlAnchor = section;
			}
		}

		final Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", artifact.getId());
		model.put("section", section);
		model.put("version", getReference().getVersion());
		model.put("interwikiLink", getReference().getInterwikiLink());
		model.put("baseUrl", artifact.getUrlLink());
		model.put("name", artifact.getName());
		model.put("path", (artifact.isA(5) ? artifact.getName() : artifact.getPath() ));
		model.put("description", artifact.getDescription());
		model.put("modified", context.formatUserAndDate(artifact.getLastModifiedBy(), artifact.getLastModifiedAt()));
		model.put("created", context.formatUserAndDate(artifact.getOwner(), artifact.getCreatedAt()));
		// The "owner" entry holds the same owner and creation date as "created".
		model.put("owner", context.formatUserAndDate(artifact.getOwner(), artifact.getCreatedAt()));
		// Without additional info the lock holder is null, and no date is passed for the lock
		// either way.
		model.put("locked", context.formatUserAndDate((artifact.getAdditionalInfo() != null) ? artifact.getAdditionalInfo().getLockedBy() : null, null));
		// A missing file size is shown as 0 and a missing status as "--", so templates never
		// receive null for these two keys.
		model.put("size", context.formatLong((artifact.getFileSize() != null) ? artifact.getFileSize() : new Long(0)));
		model.put("status", artifact.getStatus() == null ? "--" : artifact.getStatus().getName());

		renderLinkTemplate(context, urlAnchor, null, template, prefixText, suffixText, model);
	}
}
