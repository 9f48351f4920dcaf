/*
 * Renders a wiki link to a source file. The file's id, interwiki link, name, path and length go
 * into a model map, which is rendered with the template keyed "src".
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class SourceFileReference extends ReferenceElement<SourceFileDto> {

	public SourceFileReference(String definition, ReferenceDto<? extends SourceFileDto> reference) {
		super(definition, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, SourceFileDto file) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", file.getId());
		model.put("interwikiLink", file.getInterwikiLink());
		model.put("name", file.getName());
		model.put("path", file.getPath());
		// The length is formatted by the context rather than stored raw, so templates show it in
		// the context's number format.
		model.put("length", context.formatLong(file.getLength()));
		InterWikiLinkTemplate template = getTemplate(context, "src", WikiConfig.MISSING_TEMPLATE);
		renderLinkTemplate(context, template, model);
	}
}
