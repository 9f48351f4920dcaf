/*
 * Turns a wiki context and page name into a URL pattern, with placeholders filled in later by
 * doReplacement. getURLPattern chooses the pattern by context, looking pages up through
 * ProviderUtils, and makeURL feeds its result into the replacement. Section-edit links draw a
 * running section number from the current CodeBeamerWikiContext, so their numbers depend on the
 * order in which they are built within that context.
 */
package com.calsanix.jspwiki.url;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * CodeBeamerUrlConstructor constructs the URL's in the WikiText according to the
 * following scheme :
 *  - VIEW: the decorated page name is resolved to the codeBeamer wiki page link,
 *          versioned with the baseline if one exists
 *  - DIFF, EDIT, EDITSECTION, ATTACH : links to codeBeamer pages
 *  - NONE : the page name is used unchanged
 *  - everything else is handled by {@link DefaultURLConstructor}
 */
public class CodeBeamerUrlConstructor extends DefaultURLConstructor
{
    /**
     * Used both to build section-edit links and to recognise them in isEditSectionUrl, so the two
     * always agree.
     */
    public static final String EDIT_WIKI_SECTION_JS = "wikiEditor.editWikiSection";

    /**
     * Returns the context's current section number, then stores it plus one, so successive calls
     * give 0, 1, 2 and so on; without a context it always returns 0 and changes nothing.
     */
    private int getAndIncrementSectionNo() {
    	CodeBeamerWikiContext ctx = CodeBeamerWikiContext.getCurrentCodeBeamerWikiContext();
    	if (ctx == null)
    		return 0;
    	int value = ctx.getSectionNo();
    	ctx.setSectionNo(value + 1);
    	return value;
    }

    @Override
	public String getURLPattern(String context, String name)
    {
        if( context.equals( WikiContext.VIEW ) )
        {
        	String urlPattern = null;
        	try 
        	{
	            // Create newcodeBeamer links using a pre-defined pattern.
	            WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(name);
	            // When both the page and a baseline exist, the link is versioned to the baseline
	            // root's id.
	            Directory baseline = ProviderUtils.getPageContext();
	            if (wikiPage != null && baseline != null) 
	            	urlPattern = "%u" + wikiPage.getUrlLinkVersioned(baseline.getRoot().getId());
	            else            	
	            	urlPattern = wikiPage != null ? "%u" + wikiPage.getUrlLink() : "";	            
        	} catch (NumberFormatException ex) {
        		// The message itself becomes the pattern and still passes through doReplacement.
        		urlPattern = "Malformed decorated name " + name;
        	}

            return urlPattern;
        }
        else if (context.equals("EDITSECTION"))
        {
            // Create newcodeBeamer links using a pre-defined pattern.
            String urlPattern = "";

            // Section-edit links are only produced when ProviderUtils.getPageContext() returns
            // null; otherwise the pattern stays empty.
            if( ProviderUtils.getPageContext() == null) {
            	
            	// The name carries the section after a marker: "Page;sectionName=Intro" splits
            	// into "Page" and "Intro"; without the marker the pattern stays empty.
            	int idxSectionName = name.indexOf(";sectionName=");
            	
            	if (idxSectionName != -1)
            	{
	            	String decoratedPageName = name.substring(0, idxSectionName);
	
	            	String sectionName = name.substring(idxSectionName + ";sectionName=".length());
	            	
	            	// the javascript param must be escaped
	            	// if not escaped a xss occurs - if user names the page: 'wiki.kkkk('[{TableofContents
	            	// is propagated into the javascript
	            	String sectionNameEscaped = JavaScriptUtils.javaScriptEscape(sectionName);
	            	
	            	WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(decoratedPageName);
	            	// A known id is emitted as an unquoted number; otherwise the escaped full name
	            	// is emitted as a quoted JavaScript string.
	            	String wikiPageId = wikiPage != null && (wikiPage.getId() != null) ? wikiPage.getId().toString() : "'" + JavaScriptUtils.javaScriptEscape(name) + "'";
	            	int sectionNo = getAndIncrementSectionNo();
	            	// For id 42, section "Intro" and counter 0, this gives
	            	// "javascript:wikiEditor.editWikiSection(this, 42,'Intro', 0); return false;".
	            	urlPattern = "javascript:" + EDIT_WIKI_SECTION_JS +"(this, " + wikiPageId + ",'" + sectionNameEscaped + "', " + sectionNo + "); return false;";
            	}
            }
            return urlPattern;
        }
        else if( context.equals( WikiContext.EDIT ))
        {
            // Create newcodeBeamer links using a pre-defined pattern.

            String urlPattern = "";

            // Edit links, like section-edit links, are only produced when
            // ProviderUtils.getPageContext() returns null.
            if( ProviderUtils.getPageContext() == null) 
            	urlPattern = "javascript:launch_url('%u/proj/wiki/createWikiPage.spr?name=%n&%c',null); return false;";
            return urlPattern;
        }
        else if( context.equals( WikiContext.DIFF ) )
        {
            String urlPattern = null;
        	try 
        	{
	            // Create newcodeBeamer links using a pre-defined pattern.
	            WikiPageDto wikiPage = ProviderUtils.findWikiPageByDecoratedName(name);
	            // The page id selects the revision display; a missing page gives an empty pattern.
	            urlPattern = wikiPage != null ? "%u/proj/wiki/displayWikiPageRevision.spr?doc_id=" + wikiPage.getId() : "";
        	} catch (NumberFormatException ex) {
        		urlPattern = "Malformed decorated name " + name;
        	}
        	return urlPattern;
        }
        else if( context.equals( WikiContext.ATTACH ) )
        {
        	// The current time makes each generated attachment URL differ between calls.
        	return "%u/proj/wiki/attach/%n?unique="+System.currentTimeMillis();
        } 
        else if (context.equals(WikiContext.NONE))
        {
        	// the name is used unchanged
        	return "%u/%n";
        }

        // All other contexts fall back to the inherited patterns.
        return super.getURLPattern(context, name);
    }
	
    /**
     * Creates a URL from the pattern of the given context, substituting the
     * HTML-unescaped page name.
     * 
     * @param context
     *            One of VIEW..DIFF..
     * @param name
     *            the name of the wiki page
     * @param absolute
     *            if the requested URL needs to be absolute
     * @return the URL with the pattern placeholders replaced
     */
    protected String makeURL( String context, String name, boolean absolute )
    {
        // The pattern is looked up with the raw name, but the HTML-unescaped name is substituted,
        // so "A&amp;B" becomes "A&B" in the URL.
        String unescapedName = StringEscapeUtils.unescapeHtml(name);
        String urlPattern = getURLPattern(context, name);
        return doReplacement(urlPattern, unescapedName, absolute);
    }

    /**
     * A plain substring test, so any URL containing the function name counts.
     */
    public static boolean isEditSectionUrl(String url) {
    	return url.indexOf(EDIT_WIKI_SECTION_JS) != -1;
    }
}
