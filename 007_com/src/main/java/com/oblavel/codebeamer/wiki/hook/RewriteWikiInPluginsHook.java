/*
 * Walks plugin content during rendering and, for plugins that can be created as
 * IWikiContainerWikiPlugin, rewrites the wiki markup in their declared parameters and body using
 * the injected AbstractWikiMarkupRewriter. The object-form mutate builds a one-off
 * WikiPluginRewriterHook subclass whose two overrides call back into rewriteWiki; the string-form
 * mutate does nothing. Failures are logged and leave the plugin as it was.
 */
package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.ObjectTransmutator;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.PluginContent;
import com.oblavel.codebeamer.wiki.AbstractWikiMarkupRewriter;
import com.oblavel.codebeamer.wiki.plugins.base.IWikiContainerWikiPlugin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This mutator goes over all parameters of all plugins in order to let them to rewrite the wikis within, if any.
 * The process is controlled by the {@see IWikiContainerWikiPlugin} interface: if a plugin implements this,
 * the plugin's wiki parameters and body are then rewritten.
 *
 */
public class RewriteWikiInPluginsHook extends AbstractMarkupModifierHook implements ObjectTransmutator {
    private Logger logger = Logger.getLogger(RewriteWikiInPluginsHook.class);

    /**
     * Performs the actual markup rewrite for every parameter value and body passed in.
     */
    private AbstractWikiMarkupRewriter abstractWikiMarkupRewriter;

    public RewriteWikiInPluginsHook(AbstractWikiMarkupRewriter abstractWikiMarkupRewriter) {
        this.abstractWikiMarkupRewriter = abstractWikiMarkupRewriter;
    }

    /**
     * Plain text passes through untouched; only the object form below does any work.
     */
    public String mutate(WikiContext wikiContext, String source) {
        return source;
    }

    @Override
    public Object mutate(WikiContext wikiContext, Object source) {
        if (source instanceof PluginContent) {
            final PluginContent pluginContent = (PluginContent) source;
            try {
                // When no instance is returned, the content is left as it is.
                final IWikiContainerWikiPlugin wikiContainer = WikiPluginRewriterHook.createPluginInstance(wikiContext, pluginContent, IWikiContainerWikiPlugin.class);
                if (wikiContainer != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Rewriting wikis in plugin:" + pluginContent.getPluginName() + " plugin source:<" + pluginContent.getPluginMarkup() + ">");
                    }
                    WikiPluginRewriterHook individualPluginRewriter = new WikiPluginRewriterHook(pluginContent) {
                        @Override
                        protected Map<String, Object> rewriteParameters(Map<String, Object> params) {
                            // Only the attribute names the plugin declares are visited; each
                            // non-null value is replaced in the same map, so absent names stay
                            // absent.
                            final Collection<String> wikiAttributes = wikiContainer.getWikiAttributeNames();
                            if (!CollectionUtils.isEmpty(wikiAttributes)) {
                                if (RewriteWikiInPluginsHook.this.logger.isDebugEnabled()) {
                                    RewriteWikiInPluginsHook.this.logger.debug("Rewriting wiki-parameters <" + wikiAttributes + "> in plugin");
                                }
                                for (String attribute : wikiAttributes) {
                                    // A non-String value makes this cast throw, and the catch
                                    // below logs it.
                                    String wiki = (String) params.get(attribute);
                                    if (wiki != null) {
                                        String rewritten = RewriteWikiInPluginsHook.this.rewriteWiki(wikiContext, wiki);
                                        params.put(attribute, rewritten);
                                    }
                                }
                            }

                            return params;
                        }

                        @Override
                        protected String rewriteBody(String body) {
                            // Blank bodies, and bodies the plugin does not flag as wiki, are
                            // returned unchanged.
                            if (wikiContainer.isBodyContainsWiki() && !StringUtils.isBlank(body)) {
                                RewriteWikiInPluginsHook.this.logger.debug("Rewriting wiki in the plugin's body:" + pluginContent.getPluginName());
                                return RewriteWikiInPluginsHook.this.rewriteWiki(wikiContext, body);
                            } else {
                                return body;
                            }
                        }
                    };

                    individualPluginRewriter.rewrite(wikiContext, this);
                }
            } catch (Exception e) {
                // Any exception, including one from the rewriter, is caught and logged at info
                // level, and the source object is still returned.
                logger.info("Failed to rewrite wiki in plugin " + e.getMessage() + ", plugin source:<" + pluginContent.getPluginMarkup() + ">", e);
            }
        }
        return source;
    }

    private String rewriteWiki(WikiContext wikiContext, final String wiki) {
        // Null passes through without reaching the rewriter.
        if (wiki == null) {
            return wiki;
        }

        return abstractWikiMarkupRewriter.rewrite(wiki);
    }

    @Override
    public Set<MarkupChange> getChanges() {
        // Only delegates to the inherited set of changes.
        return super.getChanges();
    }
}
