/*
 * Renders a wiki reference to a tracker or category as an interwiki link. render fills a model
 * with the tracker's id, link, name, key, type name and creation user and date, then passes it to
 * the link template.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class TrackerReference extends ReferenceElement<TrackerDto> {

	public TrackerReference(String label, ReferenceDto<? extends TrackerDto> reference) {
		super(label, reference);
	}

	@Override
	public void render(CodeBeamerWikiContext context, final TrackerDto tracker) {
		final Map<String, Object> model = new HashMap<String, Object>();
		model.put("id", tracker.getId());
		model.put("interwikiLink", tracker.getInterwikiLink());
		model.put("name", tracker.getName());
		model.put("key", tracker.getKeyName());
		model.put("type", tracker.getType().getName());
		model.put("created", context.formatUserAndDate(tracker.getCreatedBy(), tracker.getCreatedAt()));

		// Categories use the 'category' template and other trackers the 'tracker' one, with
		// MISSING_TEMPLATE passed as the fallback argument.
		String label = tracker.isCategory() ? "category" : "tracker";
		final InterWikiLinkTemplate template = getTemplate(context, label, WikiConfig.MISSING_TEMPLATE);

		renderLinkTemplate(context, template, model);
	}

}
