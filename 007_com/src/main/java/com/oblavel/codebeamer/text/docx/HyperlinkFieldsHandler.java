package com.oblavel.codebeamer.text.docx;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.wml.STFldCharType;

/**
 * Converts DOCX HYPERLINK fields to wiki link markup. e.g:
 * 
 *  <r><fldChar fldCharType="begin" w:fldLock="true" w:dirty="true"></fldChar></r>
 *  <r><instrText xml:space="preserve"> HYPERLINK \l &quot;dPrefix=hyperlink&quot; </instrText></r>
 *  <r><fldChar fldCharType="separate" w:fldLock="true" w:dirty="true"></fldChar></r>
 *  <r><t xml:space="preserve">dPrefix linkTitle</t></r>
 *  <r><fldChar fldCharType="end" w:fldLock="true"></fldChar></r>
 *  
 *  The text between the separate and end fldChar is the link text, the quoted parameter is the link target:
 *  [dPrefix linkTitle|dPrefix=hyperlink]
 * 
 */
class HyperlinkFieldsHandler extends FieldsTrackingNodeVisitor  {
    public static final Logger logger   = Logger.getLogger(HyperlinkFieldsHandler.class);

    private DocxToWikiNodeVisitor parentVisitor;
    
    public HyperlinkFieldsHandler(final DocxToWikiNodeVisitor visitor) {
        parentVisitor   = visitor;
    }

    /**
     * Captures everything after HYPERLINK and whitespace. matches() is used, so the instruction
     * must begin with HYPERLINK apart from leading whitespace.
     */
    private static java.util.regex.Pattern HYPERLINK_FIELD  = Pattern.compile("\\s*HYPERLINK\\s+(.*?)", Pattern.MULTILINE);
    
    /**
     * @return true if currently visiting any kind of hyperlink field
     */
    public boolean isInsideHiperlinkField() {
        // The writer stack is non-empty only between a hyperlink's separate and end markers.
        return !writers.isEmpty();
    }
    
    final Stack<WikiMarkupWriter> writers   = new Stack();
    
    @Override
    protected void onComplexField(FieldsTrackingNodeVisitor.FldCharStatus fieldStatus, Object o, Traversals traversals, boolean enter, STFldCharType type) {
        final String hyperlinkField                 = getHyperlinkField(fieldStatus);
        if (hyperlinkField == null)
            return;

        if (logger.isDebugEnabled()) {
            logger.debug("Visiting hyperlink field:" + hyperlinkField + ", fldChar:" + type + ", enter=" + enter);
        }
                
        // From the separator on, output goes to a new writer, so the field's display text can be
        // taken out and used as the link text.
        if (enter && STFldCharType.SEPARATE.equals(type))  {
            // save the current text buffer, we need form the link output
            writers.push(parentVisitor.pushWriter());
        } 
        
        if (!enter && STFldCharType.END.equals(type)) {
            // An end with no matching separator is ignored, which leaves the parent writer
            // unchanged.
            if (writers.isEmpty())
                return;
            
            final WikiMarkupWriter writer   = writers.pop();
            parentVisitor.popWriter();
                            
            String url                      = getHyperlinkFieldUrl(hyperlinkField);

            if (url != null) {
                url = removeWrapping(url, "[", "]");
            }
                            
            // Trim & fixed markup for the user provided link text:
            // this is something like [:RequirementValueReview:3969595] wrapped with ~
            String linkText                 = writer.getContent();
            linkText                        = StringUtils.trimToEmpty(linkText);
            linkText                        = removeWrapping(linkText, "~[", "]");
            linkText                        = StringUtils.trimToEmpty(linkText);
                            
            String link                     = buildLink(linkText, url);

            if (url != null) {
                final DocxToWikiNodeVisitor.BookmarkWithText bm   = parentVisitor.getCurrentBookmark();
                if (bm != null) {
                    // inside a bookmark the url is a local anchor; footnote bookmarks produce no link
                    url                     = "#" + url;
                    if (bm.isFootnoteBookmark() != null) {
                        link                = "";
                    } else {
                        link                = buildLink(linkText, url);
                    }
                }
            }

            // append this link to the parent node writer
            final WikiMarkupWriter parentWriter = parentVisitor.getWriter();

            parentWriter.append(link);
        }
    }

    /**
     * Example: ("Title", "x") gives "[Title|x]", (null, "x") gives "[x]", and ("Title", null)
     * gives "[Title]".
     */
    private String buildLink(final String linkText, String url) {
        StringBuilder link              = new StringBuilder();
        
        link.append("[");
        if (linkText != null)
            link.append(linkText);

        if (url != null) {
            if (linkText != null)
                link.append("|");

            link.append(url);
        }

        link.append("]");
        
        return link.toString();
    }
    
    /**
     * Only removes the markers when both the start and the end match.
     */
    private String removeWrapping(String txt, final String start, final String end) {
        if (txt.startsWith(start) && txt.endsWith(end)) {
            txt             = StringUtils.removeStart(txt, start);
            txt             = StringUtils.removeEnd(txt, end);
        }
        return txt;
    }
    
    private static final Pattern FIRST_QUOTE         = Pattern.compile("\"(.*?)\"");
    private static final Pattern L_PARAMETER         = Pattern.compile("\\\\l\\s*" + FIRST_QUOTE.pattern());
    
    /**
     * @return "RootBookmark" out of HYPERLINK \l "RootBookmark", otherwise the first quoted parameter
     */
    private String getHyperlinkFieldUrl(final String hyperlinkFieldParams) {
        // Example: \l "RootBookmark" gives RootBookmark; without \l the first quoted string is
        // used. An empty or missing quote gives null.
        Matcher matcher     = L_PARAMETER.matcher(hyperlinkFieldParams);
        
        if (matcher.find()) {
            // it is prefixed with the link-to-bookmark parameter: use its quoted text as url
        } else {
            // just the link
            matcher         = FIRST_QUOTE.matcher(hyperlinkFieldParams);
            if(!matcher.find()) {
                return null;
            }
        }
        
        final String url    = matcher.group(1);
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        
        return url;
    }
    
    /**
     * @return the parameters of a HYPERLINK field instruction, or null if it is no hyperlink field
     */
    private String getHyperlinkField(final FieldsTrackingNodeVisitor.FldCharStatus fieldStatus) {
        if (fieldStatus == null || StringUtils.isEmpty(fieldStatus.getInstrText())) { 
            return null; 
        }
        
        {
            final Matcher matcher   = HYPERLINK_FIELD.matcher(fieldStatus.getInstrText());
            if(matcher.matches())
                return matcher.group(1);
        }
        
        return null;
    }

}
// vim: set expandtab:tw=100:ts=4:softtabstop=4:shiftwidth=4:nowrap:
