/*
 * Builds, once per instance, a map from tag name to handler and supplies that same map. Each
 * handler registered through addTagHandler is wrapped by
 * HtmlToWikiConverter.decorateHTMLTagHandler. Lookups of unregistered names create a fresh
 * decorated DefaultTag, unless the name matches an ignored tag, which yields null. Span, div and
 * cite use TagHandlerChain instances that try specific handlers first, then fall back to
 * CaptureInlineStyleOrClassTagDecorator.
 */
package com.oblavel.codebeamer.text.html;

import com.google.common.base.Supplier;

import info.bliki.html.wikipedia.HTMLTag;
import info.bliki.html.wikipedia.NoOutputTag;
import info.bliki.html.wikipedia.OpenCloseTag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies the map of HTML tag handlers used for the HTML to wiki conversion.
 * 
 * Tags without a registered handler get a decorated default handler,
 * except for the ignored tags, for which no handler is returned.
 */
public class DefaultTagMapFactory implements Supplier< Map<String, HTMLTag> > {

	/**
	 * Consulted only when a name is not in the map. "br" is registered, so get("br") returns the
	 * BrTag handler, while get("BR") misses and matches "br" case-insensitively, giving null.
	 */
	private List<String> ignoredTags = Arrays.asList(
			"hr",
			"br"
			);
	
	/**
	 * Only get is overridden, so containsKey, keySet and iteration see the registered entries
	 * alone.
	 */
	private final Map<String, HTMLTag> tagMap = new HashMap<String, HTMLTag>() {
		@Override
		public HTMLTag get(Object key) {
			HTMLTag rv = super.get(key);
			if (rv != null) {
				return rv;
			}
			// The fallback handler is not stored, so every miss builds and decorates a new one.
			return createDefaultTagHandler(key);
		}

		private HTMLTag createDefaultTagHandler(Object key) {
			for(String ignoredTag : ignoredTags) {
				if(ignoredTag.equals(key)) {
					return null;
				}
				// The instanceof check guards the cast; non-String keys can only match through
				// equals.
				if(key instanceof String && ignoredTag.equalsIgnoreCase((String)key)) {
					return null;
				}
			}
			return HtmlToWikiConverter.decorateHTMLTagHandler(new DefaultTag());
		}
	};

	protected void addTagHandler(String[] tagNames, HTMLTag handler) {
		for(String tagName : tagNames) {
			addTagHandler(tagName, handler);
		}
	}
	
	protected void addTagHandler(String tagName, HTMLTag handler) {
		// decorateHTMLTagHandler is called once per name, even when the same handler object is
		// registered under several names.
		this.tagMap.put(tagName, HtmlToWikiConverter.decorateHTMLTagHandler(handler));
	}
	
	/**
	 * Ctor
	 */
	public DefaultTagMapFactory() {
		// every handler put into the map is decorated with decorateHTMLTagHandler(),
		// otherwise the default/fallback/closing logic won't work
		
		this.addTagHandler("a", new ATag());
		
		// One OpenCloseTag instance is shared by b and strong; likewise italic by i and em.
		HTMLTag bold = new OpenCloseTag("__", "__");
		this.addTagHandler(new String[]{"b", "strong"}, bold);
		
		HTMLTag italic = new OpenCloseTag("''", "''");
		this.addTagHandler(new String[]{"i", "em"},  italic);

		this.addTagHandler("tt", new OpenCloseTag("{{", "}}"));

		this.addTagHandler("br", new BrTag());
		
		this.addTagHandler("table", new TableTag());
		this.addTagHandler("tr", new TrTag());
		this.addTagHandler("td", new TdTag());
		this.addTagHandler("th", new ThTag());
		this.addTagHandler("img", new ImgTag());
		this.addTagHandler("p", new ParagraphTag());
		this.addTagHandler("blockquote", new BlockQuoteTag());
		// Underline and strike-through use the same "%%(...)" opener and "%!" closer syntax that
		// CaptureInlineStyleOrClassTagDecorator writes.
		this.addTagHandler("u", new OpenCloseTag("%%(text-decoration:underline) ", "%!"));
		HTMLTag strikeThrough = new OpenCloseTag("%%(text-decoration:line-through) ", "%!");
		this.addTagHandler(new String[]{"del", "s", "strike"}, strikeThrough);
		this.addTagHandler("sub", new OpenCloseTag(",,", ",,"));
		this.addTagHandler("sup", new OpenCloseTag("^^", "^^"));
		
		// pre and code share a single handler instance.
		HTMLTag preHandler = new PreTagWithRawWikiHandling();
		this.addTagHandler("pre", preHandler);
		this.addTagHandler("code", preHandler);
		
		this.addTagHandler("h1", new HTag(1));
		this.addTagHandler("h2", new HTag(2));
		this.addTagHandler("h3", new HTag(3));
		this.addTagHandler("h4", new HTag(4));
		this.addTagHandler("h5", new HTag(5));
		this.addTagHandler("h6", new HTag(6));
		
		this.addTagHandler("ul", new ListTag("*"));
		this.addTagHandler("ol", new ListTag("#"));

		this.addTagHandler("script", new NoOutputTag());
		
		// CodeBeamer tag handlers
		TagHandlerChain sub;
		
		sub = new TagHandlerChain();
		sub.addHandler(new InlinePreformattedHandler());
		sub.addHandler(new PluginSourceHandler());
		// Used for any span node that none of the chained handlers accepts.
		sub.setDefaultHandler(new CaptureInlineStyleOrClassTagDecorator(new DefaultTag()));
		this.addTagHandler("span", sub);

		sub = new TagHandlerChain();
		sub.addHandler(new WikiCommentHandler());
		sub.setDefaultHandler(new CaptureInlineStyleOrClassTagDecorator(new DefaultTag()));
		this.addTagHandler("div", sub);

		sub = new TagHandlerChain();
		sub.addHandler(new CiteHandler());
		sub.setDefaultHandler(new CaptureInlineStyleOrClassTagDecorator(new DefaultTag()));
		this.addTagHandler("cite", sub);
	}
	
	@Override
	public Map<String, HTMLTag> get() {
		// Returns the live map, so entries put by callers skip decoration.
		return tagMap;
	}
	
}
