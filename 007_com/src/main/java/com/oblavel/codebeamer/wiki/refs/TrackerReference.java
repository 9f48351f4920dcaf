/*
 * Renders a wiki link to a tracker or category. It fills a model with the tracker's id, links,
 * localized name, key, localized type name and creator with date, then renders it through the
 * "category" or "tracker" link template, falling back to WikiConfig.MISSING_TEMPLATE.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.HashMap;
import java.util.Map;

public class TrackerReference extends ReferenceElement<TrackerDto> {

    private static final TrackerManager trackerManager = TrackerManager.getInstance();

    public TrackerReference(String definition, ReferenceDto<? extends TrackerDto> reference) {
        super(definition, reference);
    }

    public void render(CodeBeamerWikiContext context, TrackerDto tracker) {
        TrackerTypeDto type = tracker.getType();
        Map<String, Object> model = new HashMap<String, Object>();

        model.put("id", tracker.getId());
        model.put("interwikiLink", tracker.getInterwikiLink());
        model.put("baseUrl", tracker.getUrlLink());

        model.put("name", trackerManager.getName(context.getLocale(), tracker));
        model.put("key", tracker.getKeyName());
        // The type is localized with the key "tracker.type." plus the type name, and the raw type
        // name is the default text.
        model.put("type", trackerManager.getText(context.getLocale(), "tracker.type." + type.getName(), type.getName()));

        model.put("created", context.formatUserAndDate(tracker.getCreatedBy(), tracker.getCreatedAt()));

        // Category trackers use the "category" template and all other trackers use the "tracker"
        // template.
        InterWikiLinkTemplate template = getTemplate(context, (tracker.isCategory() ? "category" : "tracker"),
                WikiConfig.MISSING_TEMPLATE);

        renderLinkTemplate(context, template, model);
    }

}
