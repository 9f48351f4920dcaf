/*
 * Turns an ordered map of action items into a JSON object for a jsTree context menu, with one
 * entry per non-separator item keyed by its map key. Separator items produce no entry of their
 * own. They only set a flag that marks the next real item with separator_before. Several
 * separators in a row therefore still give a single marker, and a trailing separator has no
 * effect.
 */
package com.oblavel.codebeamer.ajax.tree;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class JsTreeAjaxContextMenuSupport {

	@Autowired
	private MessageSource messageSource;

	public JsonView buildJson(final Map<String, ActionItem> actions, final Locale locale) throws IOException {
        JsonView json = new JsonView();
        // The LinkedHashMap keeps the menu in the iteration order of the input map.
        LinkedHashMap<String, Object> actionsJson = new LinkedHashMap<String, Object>();

        boolean needSeparatorBefore = false;

        for( Map.Entry<String, ActionItem> action : actions.entrySet()) {
        	ActionItem actionItem = action.getValue();

        	if (!actionItem.isSeparator()) {
	            Map<String, String> properties = new HashMap<String, String>();

				// With no icon, the img tag is written without a src attribute.
				String icon = (actionItem.getIcon() != null ? " src=\"" + actionItem.getIcon() + "\"" : "");
				properties.put("label", "<img class=\"tableIcon\"" + icon + ">" + messageSource.getMessage(actionItem.getLabel(), null, locale));

				String url = actionItem.getUrl();
				// A URL takes precedence over onClick. With url "/a" the action becomes
				// window.location.href = "/a", and the onClick script is used only when the URL is
				// null.
				properties.put("action", url == null ? actionItem.getOnClick() : "window.location.href = \"" + url + "\"");
	            if (needSeparatorBefore) {
	                properties.put("separator_before", "true");
	                needSeparatorBefore = false;
	            } else {
	                properties.put("separator_before", "false");
	            }

	            actionsJson.put(action.getKey(), properties);
        	} else {
        		needSeparatorBefore = true;
        	}
        }

        json.setJsonObject(actionsJson);

        return json;
    }
}
