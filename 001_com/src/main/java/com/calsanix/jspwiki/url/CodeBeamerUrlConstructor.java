/*
 * Builds CodeBeamer URL patterns for JSPWiki link contexts, turning view, diff, attach, edit and
 * section-edit links into application paths or JavaScript calls. makeURL gets a pattern from
 * getURLPattern and hands it, with the HTML-unescaped name, to the inherited doReplacement, which
 * fills the %u, %n and %c placeholders. Section-edit links draw a running number from the current
 * CodeBeamerWikiContext, so each section link built during one rendering gets the next number.
 * When a page context is present, edit and section-edit links come back as empty patterns.
 */
package com.calsanix.jspwiki.url;

import com.Ostermiller.util.MD5;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * <p>
 * <code>URLConstructor</code> implementation for CodeBeamer.
 */
public class CodeBeamerUrlConstructor extends DefaultURLConstructor {
    /**
     * Returns the context's current section number and stores that number plus one, so successive
     * calls yield n, n+1, n+2. Without a current context it returns 0 and counts nothing.
     */
    private int getAndIncrementSectionNo() {
        CodeBeamerWikiContext ctx = CodeBeamerWikiContext.getCurrentCodeBeamerWikiContext();
        if (ctx == null) {
            return 0;
        }
        int value = ctx.getSectionNo();
        ctx.setSectionNo(value + 1);
        return value;
    }
    
    /**
     * <p>
     * Return an URL pattern containing a template for WikiContext and the
     * name of the wiki page which is used for action based URLs.
     * The pattern contains place holders (such as %u, %n and %c), which
     * are replaced by doReplacement.
     * @param context WikiContext type.
     * @param name Name of the page to construct.
     * @return An URL pattern used for the forwarding.
     */
    @Override
    public String getURLPattern(String context, String name) {
        if( context.equals( WikiContext.VIEW ) ) {
            String urlPattern = null;
            try {
                WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(name);
                Directory baseline = ProviderUtils.getPageContext();
                // Inside a page context, the link is built relative to the id of that context's
                // root directory.
                if (wikiPage != null && baseline != null) {
                    urlPattern = "%u" + wikiPage.getUrlLinkBaselined(baseline.getRoot().getId());
                } else {
                    // An unresolved page yields an empty pattern.
                    urlPattern = (wikiPage != null) ? ("%u" + wikiPage.getUrlLink()) : "";
                }
            } catch (NumberFormatException ex) {
                // A malformed decorated name produces a readable message in place of a URL.
                urlPattern = "Malformed decorated name " + name;
            }
            return urlPattern;
        }

        if( context.equals( "EDITSECTION" ) ) {
            String urlPattern = "";
            if (ProviderUtils.getPageContext() == null) {
                // The name has the form "<decorated page name>;sectionName=<section>"; without
                // that marker no link is built.
                int idxSectionName = name.indexOf(";sectionName=");
                if (idxSectionName != -1) {
                    String decoratedPageName = name.substring(0, idxSectionName);
                    String sectionName = name.substring(idxSectionName + ";sectionName=".length());
                    // The section name is replaced by its MD5 hash string and then escaped for a
                    // JavaScript string literal, so heading text of any kind cannot break the
                    // quoted argument.
                    String sectionNameEscaped = JavaScriptUtils.javaScriptEscape(MD5.getHashString(sectionName));
                    WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(decoratedPageName);
                    // If the page has no id, the whole name, section part included, is passed as a
                    // quoted and escaped string instead of a number.
                    String wikiPageId = ((wikiPage != null) && (wikiPage.getId() != null)) ? wikiPage.getId().toString() : ("'" + JavaScriptUtils.javaScriptEscape(name) + "'");
                    int sectionNo = getAndIncrementSectionNo();
                    urlPattern = "javascript:wikiEditor.editWikiSection(this, " + wikiPageId + ",'" + sectionNameEscaped + "', " + sectionNo + "); return false;";
                }
            }
            return urlPattern;            
        }

        if( context.equals( WikiContext.EDIT ) ) {
            String urlPattern = "";
            if (ProviderUtils.getPageContext() == null) {
                urlPattern = "javascript:launch_url('%u/proj/wiki/createWikiPage.spr?name=%n&%c',null);";
            }
            return urlPattern;            
        }

        if( context.equals( WikiContext.DIFF ) ) {
            String urlPattern = null;
            try {
                WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(name);
                urlPattern = (wikiPage != null) ? ("%u/proj/wiki/displayWikiPageRevision.spr?doc_id=" + wikiPage.getId()) : "";
            } catch (NumberFormatException ex) {
                urlPattern = "Malformed decorated name " + name;
            }
            return urlPattern;
        }

        if( context.equals( WikiContext.ATTACH ) ) {
            // The current time makes each generated attachment URL distinct.
            return "%u/proj/wiki/attach/%n?unique=" + System.currentTimeMillis();
        }

        if( context.equals( WikiContext.NONE ) ) {
            return "%u/%n";
        }

        return super.getURLPattern(context, name);
    }
    
    protected String makeURL( String context, String name, boolean absolute ) {
        // doReplacement receives the HTML-unescaped name, while getURLPattern still resolves the
        // name as it was passed in.
        String unescapedName = StringEscapeUtils.unescapeHtml(name);
        
        String pattern = getURLPattern(context, name);
        return doReplacement( pattern, unescapedName, absolute );
    }
    
    public static final String EDIT_WIKI_SECTION_JS = "wikiEditor.editWikiSection";
    
    /**
     * Recognises section-edit links built by getURLPattern by searching for the JavaScript
     * function name anywhere in the URL.
     */
    public static boolean isEditSectionUrl(String url) {
        return url.indexOf(EDIT_WIKI_SECTION_JS) != -1;
    }
    
}
