/*
 * Reads named wiki styles and a default editing mode from a Commons Configuration tree; call load
 * first, since get returns null and getDefaultMode falls back to markup until then.
 */
package com.oblavel.codebeamer.wiki;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;

public class WikiStyleConfig {
	
    private static final String WYSIWYG = "wysiwyg";
    private static final String MARKUP = "markup";
    private Map<String, String> styles = new HashMap<String, String>();
    private String defaultMode;

	public void load(Configuration configuration) {
		styles.clear();
		final String prefix = "wiki.styles.style";
		// The count of name attributes sets how many indexed style entries are read; an entry
		// lacking a name or a value is skipped.
		List styleEntries = configuration.getList(prefix+"[@name]");
		for (int i = 0; i < styleEntries.size(); i++) {
			String name = configuration.getString(prefix+"("+i+")[@name]", null);
			String value = configuration.getString(prefix+"("+i+")", null);
			if (name != null && value != null) {
				// Keys are trimmed and lowercased, so get needs a lowercase key; a repeated name
				// overwrites the earlier value.
				styles.put(name.trim().toLowerCase(), value.trim());
			}
		}
		defaultMode = configuration.getString("wiki[@defaultMode]", MARKUP);
	}

	public String get(String key) {
		return styles.get(key);
	}

    public String getDefaultMode() {
        // The match is case-sensitive, so "WYSIWYG", or null before load, becomes markup and is
        // stored.
        if (!StringUtils.equals(defaultMode, WYSIWYG) && !StringUtils.equals(defaultMode, MARKUP)) {
            defaultMode = MARKUP;
        }
        return defaultMode;
    }
}
