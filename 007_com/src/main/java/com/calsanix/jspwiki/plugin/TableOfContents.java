package com.calsanix.jspwiki.plugin;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.HeadingListener;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;

/**
 * Lists the headings of the markup being rendered (the context variable
 * "codebeamer.wikiMarkupFragment") as links to them, indented by level.
 */
public class TableOfContents implements WikiPlugin {

	/** Set in the context while the plugin parses the markup for its headings. */
	public static final String VAR_ALREADY_PROCESSING = "__TableOfContents.processing";

	public static boolean isInsideTableOfContentsPlugin(WikiContext context) {
		return context.getVariable(VAR_ALREADY_PROCESSING) != null;
	}

	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		// The markup being listed may itself hold this plugin; inside that parse it renders
		// nothing instead of recursing.
		if (isInsideTableOfContentsPlugin(context)) {
			return "";
		}
		Object markup = context.getVariable("codebeamer.wikiMarkupFragment");
		final StringBuilder list = new StringBuilder();
		if (params.get("title") != null) {
			list.append("<h4>").append(JSPWikiMarkupParser.escapeHTMLEntities(params.get("title").toString())).append("</h4>\n");
		}
		list.append("<ul>\n");
		if (markup != null) {
			context.setVariable(VAR_ALREADY_PROCESSING, Boolean.TRUE);
			// The caller's "previousAnchors" is saved and cleared, so the heading parse starts
			// without them, and is restored in the finally block.
			Object previousAnchors = context.getVariable("previousAnchors");
			context.setVariable("previousAnchors", null);
			try {
				JSPWikiMarkupParser parser = new JSPWikiMarkupParser(context, new StringReader(markup.toString()));
				parser.addHeadingListener(new HeadingListener() {
					@Override
					public void headingAdded(WikiContext ctx, Heading hd) {
						// A heading whose level equals HEADING_LARGE gets "toclevel-1"; each lower
						// level adds one.
						list.append("<li class=\"toclevel-").append(Heading.HEADING_LARGE + 1 - hd.m_level).append("\"><a class=\"wikipage\" href=\"#")
							.append(hd.m_titleAnchor).append("\">").append(JSPWikiMarkupParser.escapeHTMLEntities(hd.m_titleText)).append("</a></li>\n");
					}
				});
				parser.parse();
			} catch (IOException ex) {
				throw new PluginException("Cannot read the headings", ex);
			} finally {
				// Cleared even when parsing fails; otherwise every later table of contents in this
				// context would render empty.
				context.setVariable(VAR_ALREADY_PROCESSING, null);
				context.setVariable("previousAnchors", previousAnchors);
			}
		}
		return "<div class=\"toc\">\n" + list.append("</ul>\n</div>").toString();
	}
}
