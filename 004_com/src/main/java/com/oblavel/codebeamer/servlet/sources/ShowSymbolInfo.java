/*
 * JSP tag that renders a one-row HTML table describing a single symbol, with every value taken
 * from request parameters. doStartTag calls process, which calls printInfo. printInfo builds
 * cross-reference links that repeat the whole incoming query, hands the argument list to
 * writeSymbolParameters and builds the modifier column with getModifiers. Displayed request text
 * is HTML-escaped, and text placed inside links is URL-encoded.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.SymConstants;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Displays detailed information about the selected Symbol.
 */
public class ShowSymbolInfo extends TagSupport {

    /**
     * Path under the context path that both the "Refers to" and "Referred by" links point at; the
     * two links differ only in the refersTo flag.
     */
    private final static String requestXrefURI = "/proj/sources/xref.do";

    /**
     * Adapts printInfo to the tag lifecycle by turning an IOException into a JspException that
     * carries only the exception's message text.
     */
    private void process( JspWriter out ) throws JspException {
        try {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            printInfo( request, out );
        } catch ( IOException ex ) {
            throw new JspException( "IO error: " + ex.getMessage() );
        }
    }

    /**
     * Writes a header row and one data row. The type and attr parameters must be present: type is
     * compared with equals, which throws on null, and attr goes through Long.parseLong.
     */
    protected void printInfo( HttpServletRequest request, JspWriter out ) throws IOException {
        String contextPath = request.getContextPath();
        String class_name = request.getParameter( "className" );
        String pck_name = request.getParameter( "packageName" );
        String name = request.getParameter( "symbolName" );
        String type = request.getParameter( "type" );
        String arg_types = request.getParameter( "arguments" );
        String fileType = request.getParameter( "fileType" );
        String attr = request.getParameter( "attr" );
        // Only the exact code "j" marks a Java symbol; writeSymbolParameters uses this flag to
        // decide which argument types get links.
        boolean isJavaSymbol = fileType != null && fileType.equals( "j" );

        String fmtSymMod = getModifiers( attr );
        String search_class_path = request.getContextPath() + "/search_class?className=";

        // Collects the whole incoming query so that both cross-reference links repeat it. Each
        // pair gets an HTML-escaped ampersand in front, so className=Foo becomes
        // "&amp;className=Foo" after the leading "?refersTo=..." part.
        StringBuffer linkPars = new StringBuffer();
        Enumeration e = request.getParameterNames();
        while ( e.hasMoreElements() ) {
            linkPars.append( "&amp;" );
            String p = (String) e.nextElement();
            linkPars.append( urlEncode( p ) + '=' + urlEncode( request.getParameter( p ) ) );
        }

        // Header separators hold a 1x1 spacer image, while body separators use the colseparator
        // CSS class; both keep the body row's columns lined up with the header.
        String headerColumnSeparator = "<TD NOWRAP WIDTH=\"1\"><IMG BORDER=\"0\" SRC=\"" + request.getContextPath()
                + "/images/space.gif\" HEIGHT=\"1\" WIDTH=\"1\"></TD>";
        String columnSeparator = "<TD NOWRAP WIDTH=\"1\" CLASS=\"colseparator\"></TD>";

        out.println( "<TABLE BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">" );
        out.println( "<TR CLASS=\"head\">" );
        out.println( "<TH COLSPAN=\"2\">&nbsp;</TH>" );
        out.println( "<TH>&nbsp;Name&nbsp;</TH>" );
        out.println( headerColumnSeparator );
        out.println( "<TH>&nbsp;Class&nbsp;</TH>" );
        out.println( headerColumnSeparator );
        out.println( "<TH>&nbsp;Package&nbsp;</TH>" );
        out.println( headerColumnSeparator );
        out.println( "<TH>&nbsp;</TH>" );
        out.println( "</TR>" );

        out.println( "<TR>" );
        // The first cell holds the navigation icons: a "Refers to" link only for type codes
        // outside the listed set, and a "Referred by" link in every case.
        out.print( "<TD NOWRAP>" );
        // enable this option only if we expect some useful results
        if ( !type.equals( "en" ) && !type.equals( "ec" ) && !type.equals( "iv" ) && !type.equals( "gv" ) && !type.equals( "lv" ) && !type.equals( "la" )
                && !type.equals( "ma" ) && !type.equals( "ty" ) ) {

            out.print(
                    new StringBuilder().append( "<A HREF=\"" ).append( contextPath ).append( requestXrefURI ).append( "?refersTo=true" ).append( linkPars ).append( "\">" )
                            .append( "<IMG WIDTH=\"12\" BORDER=\"0\" SRC=\"" ).append( contextPath ).append( "/images/to.gif\" TITLE=\"Refers to\"></A>" ).toString() );
        } else {
            // A gap image of the same 12-pixel width keeps the "Referred by" icon in the same
            // place when there is no "Refers to" link.
            out.print( "<IMG WIDTH=\"12\" BORDER=\"0\" SRC=\"" + contextPath + "/images/Gap.gif\">" );
        }

        out.print( new StringBuilder().append( "&nbsp;<A HREF=\"" ).append( contextPath ).append( requestXrefURI ).append( "?refersTo=false" ).append( linkPars )
                .append( "\">" ).append( "<IMG BORDER=\"0\" SRC=\"" ).append( contextPath ).append( "/images/by.gif\" TITLE=\"Referred by\"></A>" ).toString() );

        out.println( "</TD>" );
        out.println( "<TD NOWRAP><FONT SIZE=\"-1\">&nbsp;" + StringEscapeUtils.escapeHtml( type ) + "&nbsp;</FONT></TD>" );

        out.print( "<TD>" );
        out.print( "<STRONG>" + StringEscapeUtils.escapeHtml( name ) + "</STRONG>" );
        // Passes an empty names string, so the argument list shows types only.
        writeSymbolParameters( out, type, search_class_path, fileType, arg_types, "", isJavaSymbol );
        out.println( "&nbsp;</TD>" );

        out.println( columnSeparator );
        out.print( "<TD NOWRAP>" + "&nbsp;" );
        // The class name becomes a search_class link only when it is non-empty; the package and
        // file type go into the link so the search can narrow the match.
        if ( class_name != null && class_name.length() != 0 ) {
            out.print( "<A HREF=\"" + search_class_path + urlEncode( class_name ) + "&amp;packageName=" + urlEncode( pck_name ) + "&amp;fileType="
                    + urlEncode( fileType ) + "\" " );
            out.print( "><TT>" + StringEscapeUtils.escapeHtml( class_name ) );
            out.print( "</TT></A>" );
        } else {
            out.print( "<TT>" + StringEscapeUtils.escapeHtml( class_name ) + "</TT>" );
        }
        out.println( "&nbsp;</TD>" );

        out.println( columnSeparator );
        out.println( "<TD NOWRAP>&nbsp;" + StringEscapeUtils.escapeHtml( pck_name ) + "&nbsp;</TD>" );
        out.println( columnSeparator );

        out.print( "<TD NOWRAP>&nbsp;" );
        // Printed without escaping, because getModifiers builds it only from fixed keywords and
        // &nbsp; entities.
        out.print( fmtSymMod );
        out.println( "&nbsp;</TD>" );

        out.println( "</TR>" );
        out.println( "</TABLE>" );
    }

    /**
     * Appends a parenthesised argument list, but only for the codes mi, md, fd and fi; any other
     * type returns without writing anything. Types and names are paired by index from their
     * comma-split lists.
     */
    protected void writeSymbolParameters( JspWriter out, String type, String search_class_path_, String fileType, String arg_types, String arg_names,
            boolean isJavaSymbol ) throws IOException {
        if ( !( type.equals( "mi" ) || type.equals( "md" ) || type.equals( "fd" ) || type.equals( "fi" ) ) )
            return;
        out.print( "(" );
        String arg_tp[] = Utils.splitString( arg_types, ',' );
        String arg_nm[] = Utils.splitString( arg_names, ',' );
        int len = arg_tp.length;
        for ( int cou = 0; cou < len; ++cou ) {
            String atp = arg_tp[cou], anm = "";
            // An index past the end of the names array is caught and leaves anm empty, so having
            // fewer names than types is allowed.
            try {
                anm = arg_nm[cou];
            } catch ( ArrayIndexOutOfBoundsException ex ) {
            }
            int off = -1;
            boolean setLink = false;
            // A Java type is linked only when it is qualified (contains a dot). For other file
            // types, every type that SymConstants does not treat as primitive is linked, and off
            // stays -1 so rest is the whole type string.
            if ( isJavaSymbol ) {
                off = atp.lastIndexOf( '.' );
                setLink = off != -1;
            } else
                setLink = !SymConstants.isPrimitiveType( atp );
            if ( setLink ) {
                // The link target uses the ID part of the full type, while the visible text shows
                // only the ID part of what follows the last dot. Any text in rest beyond that
                // displayed part is written after the link, unlinked.
                String fullcid = Utils.getIDPart( atp );
                out.print( "<A CLASS=\"normcode\" HREF=\"" + search_class_path_ + urlEncode( fullcid ) + "&amp;fileType=" + urlEncode( fileType ) + "\"" );
                out.print( ">" );
                String rest = atp.substring( off + 1 );
                String cid = Utils.getIDPart( rest );
                out.print( "<TT>" + StringEscapeUtils.escapeHtml( cid ) + "</TT>" );
                out.print( "</A>" );
                if ( cid.length() < rest.length() ) {
                    out.print( StringEscapeUtils.escapeHtml( rest.substring( cid.length() ) ) );
                }
            } else {
                out.print( "<TT>" + StringEscapeUtils.escapeHtml( atp ) + "</TT>" );
            }
            if ( anm.length() > 0 ) {
                out.print( " " );
            }
            out.print( StringEscapeUtils.escapeHtml( anm ) );
            // Commas go only between arguments, never after the last one, so a single argument
            // reads "(T)".
            if ( cou < len - 1 ) {
                out.print( ',' );
            }
        } // for
        out.print( ")" );
    }

    /**
     * String.valueOf turns null into the literal "null" before encoding, so a missing parameter
     * shows up as "null" in the URL instead of causing a failure.
     */
    private static String urlEncode( String value ) throws UnsupportedEncodingException {
        return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
    }

    /**
     * Maps bits of the numeric attr string to keywords, always in the order final, static,
     * abstract, public, private, protected, joined by &nbsp;. For example, "8200" is 0x2008, which
     * sets 0x2000 and 0x8 and yields "static&nbsp;public"; "0" yields an empty string. Null or
     * non-numeric input throws NumberFormatException.
     */
    protected String getModifiers( String attrString ) {
        long attr = Long.parseLong( attrString );
        StringBuffer qul = new StringBuffer();
        if ( ( attr & 0x200L ) != 0 ) {
            if ( qul.length() != 0 ) {
                qul.append( "&nbsp;" );
            }
            qul.append( "final" );
        }
        if ( ( attr & 0x2000L ) != 0 ) {
            if ( qul.length() != 0 ) {
                qul.append( "&nbsp;" );
            }
            qul.append( "static" );
        }
        if ( ( attr & 0x100L ) != 0 ) {
            if ( qul.length() != 0 ) {
                qul.append( "&nbsp;" );
            }
            qul.append( "abstract" );
        }
        if ( ( attr & 0x8L ) != 0 ) {
            if ( qul.length() != 0 ) {
                qul.append( "&nbsp;" );
            }
            qul.append( "public" );
        }
        if ( ( attr & 0x20L ) != 0 ) {
            if ( qul.length() != 0 ) {
                qul.append( "&nbsp;" );
            }
            qul.append( "private" );
        }
        if ( ( attr & 0x10L ) != 0 ) {
            if ( qul.length() != 0 ) {
                qul.append( "&nbsp;" );
            }
            qul.append( "protected" );
        }
        return qul.toString();
    }

    //=====================================
    // JSP Tag interface :
    //=====================================

    @Override
    public int doStartTag() throws JspException {
        // All output is written at the start tag, and SKIP_BODY means any tag body is never
        // evaluated.
        process( pageContext.getOut() );
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        return super.doEndTag();
    }

}
