/*
 * Rewrites wiki markup in a fixed order. Blank input is returned as is. Otherwise wrapped HTML is
 * converted to wiki, the text goes through SafeXmlReader.filter, and, when parsing is enabled,
 * data URIs are converted and the text is parsed once with the hooks a subclass registers in
 * setupMarkupModifiers. Hooks collect MarkupChange objects during the parse; these are merged in
 * hook order and applied to the text in one pass, and then line endings are fixed. A
 * RewriteWikiInPluginsHook that receives this rewriter is appended to every non-null hook list and
 * also registered as a plugin mutator.
 */
package com.oblavel.codebeamer.wiki;

import com.google.common.base.Function;
import com.oblavel.codebeamer.wiki.hook.AbstractMarkupModifierHook;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;
import com.oblavel.codebeamer.wiki.hook.MarkupChange;
import com.oblavel.codebeamer.wiki.hook.RewriteWikiInPluginsHook;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class implementing hooks for rewriting wiki markup
 *
 */
public abstract class AbstractWikiMarkupRewriter implements Function<String, String> {

	private static final Logger logger = Logger.getLogger(AbstractWikiMarkupRewriter.class);

	/**
	 * When false, rewrite skips data URI conversion, parsing and change application, but still
	 * converts HTML, filters the text and fixes line endings.
	 */
	private boolean enableParsingAndRewriting = true;

	/**
	 * wiki context to use
	 */
	protected CodeBeamerWikiContext wikiContext;

	public AbstractWikiMarkupRewriter(CodeBeamerWikiContext wikiContext) {
		this.wikiContext = wikiContext;
		// init runs from this constructor before any subclass constructor body assigns its own
		// fields, so overrides can rely only on wikiContext.
		init();
	}
	

	protected void init() {
	}

	/**
	 * Returns this so the flag can be set in a chain right after construction.
	 */
	public AbstractWikiMarkupRewriter setEnableParsingAndRewriting(boolean enableParsingAndRewriting) {
		this.enableParsingAndRewriting = enableParsingAndRewriting;
		return this;
	}

	public boolean isEnableParsingAndRewriting() {
		return enableParsingAndRewriting;
	}

	/**
	 * Set-ups the rewriters
	 */
	protected abstract List<AbstractMarkupModifierHook> setupMarkupModifiers(CodeBeamerWikiMarkupParser wikiParser);

	@Override
	public String apply(String wikiText) {
		return rewrite(wikiText);
	}

	/**
	 * Parses & rewrites wiki markup. Main entry-point.<br>
	 */
	public String rewrite(String wikiText) {
		if (StringUtils.isBlank(wikiText)) {
			return wikiText;
		}

		// convert HTML
		wikiText = new AutoConvertHtmlToWiki(wikiContext).apply(wikiText);

		wikiText = SafeXmlReader.filter(wikiText);

		if (enableParsingAndRewriting) {
			// convert data images to local attachments
			if (wikiContext != null) {
				wikiText = DataUriConverter.mutate(wikiContext.getHttpRequest(), wikiText);
			}

			// Stays null if creating the parser or setting up hooks throws, and then no changes
			// are applied. If only parse() throws, the changes the hooks collected before the
			// failure are still applied.
			List<AbstractMarkupModifierHook> modifiers = null;
			try {
				CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(wikiText));
				modifiers = setupMarkupModifiers(parser);
				modifiers = addRewriteWikiInPluginsHook(modifiers, parser);
				// Must be set before parse() so the parser does not resolve references during the
				// rewrite.
				parser.setResolveReferences(false); // references must not be resolved while rewriting
				parser.parse();
			} catch (Exception ex) {
				logger.error("Exception while processing wiki markup: <" + wikiText + ">", ex);
			}

			// LinkedHashSet keeps the hooks' order and drops a change equal to one already added
			// by an earlier hook.
			Set<MarkupChange> markupChanges = new LinkedHashSet<MarkupChange>();
			if (modifiers != null) {
				for (AbstractMarkupModifierHook m : modifiers) {
					markupChanges.addAll(m.getChanges());
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Applying " + markupChanges.size() + " wiki markup change(s)...");
			}

			wikiText = WikiHookUtils.applyMarkupChanges(wikiText, markupChanges);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Wiki markup after processing: <" + wikiText + ">");
		}

		wikiText = WikiHookUtils.fixLineEndings(wikiText, wikiContext.isAllowTrimmingWikiBeforeRendering());

		return wikiText;
	}

	/**
	 * Copies the list before appending, so a fixed-size list such as one from Arrays.asList can be
	 * extended and the subclass's list is left untouched. A null list stays null, and no plugin
	 * hook is registered.
	 */
	protected List<AbstractMarkupModifierHook> addRewriteWikiInPluginsHook(List<AbstractMarkupModifierHook> modifiers, CodeBeamerWikiMarkupParser parser) {
		if (modifiers != null) {
			modifiers = new ArrayList<AbstractMarkupModifierHook>(modifiers);

			RewriteWikiInPluginsHook rewriteWikiInPluginsHook = new RewriteWikiInPluginsHook(this);
			parser.addPluginMutator(rewriteWikiInPluginsHook);
			modifiers.add(rewriteWikiInPluginsHook);
		}
		return modifiers;
	}

}
