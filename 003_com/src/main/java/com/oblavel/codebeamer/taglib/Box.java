/*
 * Wraps the tag's body in HTML table rows framed by one-pixel border cells. Attribute setters fill
 * the fields before the body is evaluated. doAfterBody then writes a header row (title cell or
 * spacer, with a side border cell on each side), the trimmed body, and a full-width bottom border
 * row. doEndTag resets rows, cols, title and alignment so a reused instance starts from defaults.
 */
package com.oblavel.codebeamer.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Box extends BodyTagSupport {
   
	private int rows = -1;
	private int cols = -1;
	private String title = null;
	private String titleAlignment = "left";
	private String titleNowrap = "NOWRAP";

	
	/**
	 * Creates an empty box
	 */
    public Box() {
        super();
    }

    
    public void setNowrap(String nowrap) {
    	// The trimmed text goes verbatim into the title cell's attribute list, so an empty value
    	// drops NOWRAP from the output.
    	this.titleNowrap = nowrap.trim();
    }
    
    
    /**
     * Sets title of the box
     */
    public void setTitle(String title) {
        this.title = title;
    }
    

    /**
     * Sets aligment of the title in the box [center|left|right]
     */
    public void setAlign(String align) {
        this.titleAlignment = align;
    }

    
    /**
     * Sets how many columns has the box.
     */
    public void setCols(int value) {
        this.cols = value;
    }    
    
    
    /**
	 * Sets how many data rows has the box.
	 * <br>Note, there is always 1 row for the border. 
	 */
    public void setRows(int value) {
        this.rows = value;
    }
    
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#doAfterBody()
     */
    @Override
    public int doAfterBody() throws JspException {
        BodyContent body = getBodyContent();
        String bodyStr = body.getString().trim();
        // The body is cleared after being captured, so only the framed copy written below reaches
        // the page.
        body.clearBody();
        
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The previous writer is the one enclosing this tag's body buffer, so the frame is written
		// to the surrounding output.
		JspWriter out = getPreviousOut();
		try {
		    // The side border spans the header row plus the data rows; with rows=3, ROWSPAN is 4.
		    String leftRightSep = "<TD NOWRAP CLASS=\"head\" ROWSPAN=\"" + (rows + 1) + "\" WIDTH=\"1\">" +
                   "<IMG BORDER=\"0\" WIDTH=\"1\" SRC=\"" + request.getContextPath() + "/images/space.gif\"></TD>";
		    
		    out.println("<TR CLASS=\"head\">");
            out.println(leftRightSep);
		    
            if (title == null || title.length() == 0) {
		        out.println("<TD CLASS=\"head\" COLSPAN=\"" + cols + "\" WIDTH=\"1\" HEIGHT=\"1\">" +
		                     "<IMG BORDER=\"0\" HEIGHT=\"1\" SRC=\"" + request.getContextPath() + "/images/space.gif\"></TD>");
		    } else {
		        out.println("<TD " + titleNowrap + " class=\"boxheader\" COLSPAN=\"" + cols + "\" ALIGN=\"" + titleAlignment + "\">&nbsp;" + title + "&nbsp;</TD>" );
		    }
		    
		    out.println(leftRightSep);
		    out.println("</TR>");
		    
		    out.println(bodyStr);
            
		    out.println("<TR CLASS=\"head\">");
            // The bottom row spans the data columns plus both side border cells; with cols=3,
            // COLSPAN is 5.
            out.println("<TD CLASS=\"head\" COLSPAN=\"" + (cols + 2) + "\" WIDTH=\"1\" HEIGHT=\"1\">" +
	                     "<IMG BORDER=\"0\" HEIGHT=\"1\" SRC=\"" + request.getContextPath() + "/images/space.gif\"></TD>");
	        out.println("</TR>");
		} catch (IOException ex) {
		    // Only the IOException message is carried into the JspException.
		    throw new JspException(ex.getMessage());
		}

        // SKIP_BODY ends the body after one pass, so the frame is written once.
        return SKIP_BODY;
    }
    
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		this.rows = -1;
		this.cols = -1;
		this.title = null;
		this.titleAlignment = "left";

		return super.doEndTag();
	}
}
