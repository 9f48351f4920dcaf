/*
 * Turns a wiki context and a decorated page name into a URL pattern whose placeholders are filled
 * by doReplacement inherited from DefaultURLConstructor. makeURL calls getURLPattern with the name
 * as received, then passes the pattern and an HTML-unescaped copy of the name to doReplacement.
 * View and diff patterns need the page to be looked up through ProviderUtils, while edit patterns
 * are JavaScript launch_url calls.
 */
package com.calsanix.jspwiki.url;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JSPWiki to CodeBeamer URL conversion. Implements logic for generating URL-s
 * specific to JSPWiki.
 */
public class CodeBeamerUrlConstructor extends DefaultURLConstructor {

  @Override
  public String getURLPattern(String context, String name) {

    // An unknown page yields an empty pattern, and a decorated name that fails to parse yields the
    // error message itself as the pattern.
    if (context.equals(WikiContext.VIEW)) {
      String urlPattern = null;
      try {
        WikiPageDto page = ProviderUtils.findWikiPageByDecoratedName(name);
        urlPattern = page != null ? ("%u" + page.getUrlLink()) : "";
      } catch (NumberFormatException nfe) {
        urlPattern = "Malformed decorated name " + name;
      }

      return urlPattern;
    } else if (context.equals(WikiContext.EDIT)) {
      String urlPattern = null;

      // A section is separated from the wiki page's name by a "#"
      int indexOfSectionStart = name.indexOf("#");

      // 
      // A "#" character may also be part of the page name itself, so the
      // section part is only recognized when it comes after the last semicolon.
      // 
      if (indexOfSectionStart != -1 && indexOfSectionStart > StringUtils.lastIndexOf(name, ";")) {
        String decoratedPageName = name.substring(0, indexOfSectionStart);
        String sectionStart = name.substring(indexOfSectionStart + 1);
        WikiPageDto existingPage = ProviderUtils.findWikiPageByDecoratedName(decoratedPageName);
        // When the page or its id is missing, the whole name, section included, is used as doc_id.
        final String wikiPageId = (existingPage != null && existingPage.getId() != null) ? existingPage.getId().toString() : name;
        // Both values are JavaScript-escaped because they sit inside a single-quoted script
        // string.
        urlPattern = "javascript:launch_url('%u/proj/wiki/editWikiPage.spr?doc_id=" + StringEscapeUtils.escapeJavaScript(wikiPageId) + "&section=" + StringEscapeUtils.escapeJavaScript(sectionStart) + "',null); return false;";

      } else {
        urlPattern = "javascript:launch_url('%u/proj/wiki/createWikiPage.spr?name=%n&%c',null); return false;";

      }

      return urlPattern;

    } else if (context.equals(WikiContext.DIFF)) {
      String urlPattern = null;
      try {
        WikiPageDto page = ProviderUtils.findWikiPageByDecoratedName(name);
        urlPattern = page != null ? ("%u/proj/wiki/displayWikiPageRevision.spr?doc_id=" + page.getId()) : "";
      } catch (NumberFormatException nfe) {
        urlPattern = "Malformed decorated name " + name;
      }

      return urlPattern;

    } else if (context.equals(WikiContext.ATTACH)) {
      // The current time makes each attachment URL differ from call to call.
      return "%u/proj/wiki/attach/%n?unique=" + System.currentTimeMillis();

    } else if (context.equals(WikiContext.NONE)) {
      return "%u/%n";
    }

    return super.getURLPattern(context, name);
  }

  protected String makeURL(String context, String name, boolean absolute) {
    // Here we get in addition character reference as well as &#43; or &quot; apart from regular html chars like &amp, &gt;, &lt; 
    // so we first unescape them.
    String unescapedName = StringEscapeUtils.unescapeHtml(name);

    // The pattern is built from the name as received, while the replacement uses the unescaped
    // form.
    String pattern = getURLPattern(context, name);
    return doReplacement(pattern, unescapedName, absolute);
  }
}
