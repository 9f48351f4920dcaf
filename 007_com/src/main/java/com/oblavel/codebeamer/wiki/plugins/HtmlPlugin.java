package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.PluginManager;
import com.oblavel.codebeamer.text.html.HtmlCleaner;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Plugin that renders HTML as it is: its body, or the content of the document given by "id" (or "src"), cleaned up
 * as an HTML description is unless the context turns the cleanup off.
 */
public class HtmlPlugin extends AbstractArtifactAwareWikiPlugin {

	@Override
	public String execute(WikiContext wcontext, Map params) throws PluginException {
		super.execute(wcontext, params);
		CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;
		// A missing body becomes an empty string.
		String html = StringUtils.defaultString((String) params.get(PluginManager.PARAM_BODY));
		// A document given by id or src replaces the body entirely.
		if (getArtifactId() != null || getSrc() != null) {
			try {
				html = Common.readFileToString(getInputStream(context), null);
			} catch (IOException ex) {
				// Read failures surface as plugin errors carrying the original cause.
				throw new PluginException(ex.toString(), ex);
			}
		}
		return context.isCleanupHtml() ? HtmlCleaner.dropSpecialHtmlTags(html) : html;
	}

	@Override
	protected String getIconName() {
		return null;
	}
}
