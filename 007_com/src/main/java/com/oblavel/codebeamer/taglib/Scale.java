package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.Scanner;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Custom tag that shows a bar chart with two colors.
 * For parameters and default values please check instance variables.
 * 
 * @deprecated
 */
@Deprecated
public class Scale extends TagSupport {	 
	// chart params
	private Number value1   = null;
	private Number value2   = null;
	private String tooltip1 = null;
	private String tooltip2 = null;
	private String color1   = "red";
	private String color2   = "green";
	private int    width    = 50;
	private int    height   = 8;

    private boolean colByCol = false;
    private boolean relative = false;

    /**
     * Helper method for setting the graph values.
     */
    public Number setValue(Object v) {
    	if (v == null) {
            // Null and any type other than Number or String count as zero, so a missing value
            // draws as an empty share rather than failing.
            return new Float(0);			
}
    	if (v instanceof Number) {
            return (Number)v;
        } else 
    	if (v instanceof String) {
    		String s = (String)v;
            // A String that does not parse as a float throws NumberFormatException out of the
            // setter; surrounding blanks are trimmed first.
            return new Float(s.trim());
        } else {
            return new Float(0);			
		}
    }
    
	public void setValue1(Object v1){
		this.value1 = setValue(v1);
	}
	
    public void setValue1(int v1){
    	this.value1 = new Integer( v1 );
    }

	public void setValue1(float v1){
		this.value1 = new Float( v1 );
	}

	
	public void setValue2(Object v2){
		this.value2 = setValue(v2);
	}

	public void setValue2(int v2){
		this.value2 = new Integer( v2 );
	}

	public void setValue2(float v2){
		this.value2 = new Float( v2 );
	}
	
    /**
     * Set the first color.
     * @param c1 the first color
     */
    public void setColor1(String c1){
    	this.color1 = c1;
    }
    
    /**
     * Set the second color
     * @param c2 the second color
     */
    public void setColor2(String c2){
    	this.color2 = c2;
    }
    
    /**
     * Set the height of the table (in pixels). By default, it's 8.
     * @param h the height
     */
    public void setHeight(int h){
    	this.height = h;
    }

    /**
     * Set the width of the table (in pixels). By default, it's 50.
     * @param w the width
     */
    public void setWidth(int w){
    	this.width = w;
    }
    
    /**
     * Set the tooltip for the first graph
     * @param t1 the tooltip 
     */
    public void setTooltip1(Object t1){
    	if ( t1 != null ) {
            this.tooltip1 = t1.toString().trim();
        }
    }

    /**
     * Set the tooltip for the second graph
     * @param t2 the tooltip 
     */
    public void setTooltip2(Object t2){
    	if ( t2 != null ) {
            this.tooltip2 = t2.toString().trim();
        }
    }

    /**
     * Set the colByCol.
     * The default value is false, and if set to true, a column by column view will be shown.
     */
    public void setColByCol(boolean v) {
        this.colByCol = v;
    }

    /**
     * Set the relative.
     * If relative is set to true, value2 is taken as the full width and color1 shows the ratio value1/value2.
     * If set to false, color1 shows value1/(value1+value2) of the width.
     * The default value is false.
     */
    public void setRelative(boolean v) {
        this.relative = v;
    }

    /**
     * Process the graph.
     * @param out the JspWriter
     * @throws JspException if IOException
     */
	private void process(JspWriter out) throws JspException {
		try{
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

            out.println("<TABLE BORDER=\"0\" CELLPADDING=\"1\" CELLSPACING=\"0\">");
            out.println("<TR>");
            out.println("<TD COLSPAN=\"2\" HEIGHT=\"3\"></TD>");
            out.println("</TR>");
            out.println("<TR>");
			String gap = "<TD WIDTH=\"4\"></TD>";
            out.println("<TD WIDTH=\"4\"></TD>");

            out.println("<TD BGCOLOR=\"#666666\">");
            out.println("<TABLE BGCOLOR=\"white\" BORDER=\"0\" CELLPADDING=\"1\" CELLSPACING=\"0\">");
            out.println("<TR>");
            out.println("<TD>");

            out.println("<TABLE BGCOLOR=\"white\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\" WIDTH=\""+width+"\" HEIGHT=\""+this.height+"\">");

            // value1 has no null guard here, unlike value2, so the tag needs value1 set before it
            // renders.
            float v1 = value1.floatValue();
            float v2 = value2==null? 0 : value2.floatValue();
            if (colByCol) {
                // Scales so the larger of the two values fills width-2 pixels; e.g. width 50,
                // v1=10, v2=20 gives scale 2.4, w1=24, w2=48.
                float scale = (v1<v2)? (width -2)/v2 : (width - 2)/v1;
                int w1 = (int)(scale*v1);
                int w2 = (int)(scale*v2);
                // Each bar keeps at least 1 pixel; a zero width is bumped to 1 and the other bar
                // is set to width-1.
                if (w1 == 0) {
                    w2 = width-1;
                    w1 = 1;
                } else
                if (w2 == 0) {
                    w1 = width-1;
                    w2 = 1;
                }

                //first col
                out.println("<TR>");
                out.println("<TD>");
                // Each column view row gets half the height, in integer division, so an odd height
                // loses one pixel (8 gives 4, 9 gives 4).
                out.println("<TABLE BGCOLOR=\"white\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\" WIDTH=\""+width+"\" HEIGHT=\""+this.height/2+"\">");
                out.println("<TR>");
                out.print("<TD BGCOLOR=\""+this.color1+"\" WIDTH=\""+w1+"\" HEIGHT=\""+this.height/2+"\"><IMG BORDER=\"0\" WIDTH=\""+w1+"\" HEIGHT=\""+this.height/2+"\" " +
                          " SRC=\""+request.getContextPath()+"/images/space.gif\" ALT=\"\"");
                if( (tooltip1!= null) && (tooltip1.length() != 0)){
                    out.print( " TITLE=\"" + Scanner.getHtmLTokenString( tooltip1 ) + "\"");
                }
                out.print("></TD>");
                // The white filler takes up the rest of the row, so each bar together with its
                // filler always adds up to width.
                out.print("<TD BGCOLOR=\"white\" WIDTH=\""+(width-w1)+"\" HEIGHT=\""+this.height/2+"\"><IMG BORDER=\"0\" WIDTH=\""+(width-w1)+"\" HEIGHT=\""+this.height/2+"\" " +
                          " SRC=\""+request.getContextPath()+"/images/space.gif\" ALT=\"\"></TD>");
                out.println("</TR>");
                out.println("</TABLE>");
                out.println("</TD>");
                out.println("</TR>");

                //second col
                out.println("<TR>");
                out.println("<TD>");
                out.println("<TABLE BGCOLOR=\"white\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\" WIDTH=\""+width+"\" HEIGHT=\""+this.height/2+"\">");
                out.println("<TR>");
                out.print("<TD BGCOLOR=\""+this.color2+"\" WIDTH=\""+w2+"\" HEIGHT=\""+this.height/2+"\"><IMG BORDER=\"0\" WIDTH=\""+w2+"\" HEIGHT=\""+this.height/2+"\" " +
                          " SRC=\""+request.getContextPath()+"/images/space.gif\" ALT=\"\"");
                if( (tooltip2!= null) && (tooltip2.length() != 0)){
                    out.print( " TITLE=\"" + Scanner.getHtmLTokenString( tooltip2 ) + "\"");
                }
                out.print("></TD>");
                out.print("<TD BGCOLOR=\"white\" WIDTH=\""+(width-w2)+"\" HEIGHT=\""+this.height/2+"\"><IMG BORDER=\"0\" WIDTH=\""+(width-w2)+"\" HEIGHT=\""+this.height/2+"\" " +
                          " SRC=\""+request.getContextPath()+"/images/space.gif\" ALT=\"\"></TD>");
                out.println("</TR>");
                out.println("</TABLE>");
                out.println("</TD>");
                out.println("</TR>");
            } else {
                float scale = 0;
                int w1 = 0;
                int w2  = 0;

                //differente modo di visualizzazione del color2 in relazione al color1
                if (relative) {
                    // In relative mode value2 fills the whole width; if v1 > v2 then w1 goes past
                    // width and w2 goes negative, and the w2>0 check below leaves out the second
                    // cell.
                    scale = width / v2;
                    w1 = (int)(scale*v1);
                    w2 = width - w1;
                } else {
                    // Split mode: e.g. width 50, v1=1, v2=3 gives scale 12.5, w1=12, w2=38. If
                    // both values are 0, the float division gives NaN and the cast makes w1 0.
                    scale = width / (v1+v2);
                    w1 = (int)(scale*v1);
                    w2 = width - w1;
                    // This minimum of 1 pixel applies only in split mode; relative mode can leave
                    // w1 at 0.
                    if (w1 == 0) {
                        w2 = width-1;
                        w1 = 1;
                    } else
                    if (w2 == 0) {
                        w1 = width-1;
                        w2 = 1;
                    }
                }

                out.println("<TR>");
                out.print("<TD BGCOLOR=\""+this.color1+"\" WIDTH=\""+w1+"\" HEIGHT=\""+this.height+"\"><IMG BORDER=\"0\" WIDTH=\""+w1+"\" HEIGHT=\""+this.height+"\" " +
                          " SRC=\""+request.getContextPath()+"/images/space.gif\" ALT=\"\"");
                if( (tooltip1!= null) && (tooltip1.length() != 0)){
                    out.print( " TITLE=\"" + Scanner.getHtmLTokenString( tooltip1 ) + "\"");
                }
                out.print("></TD>");
                // The second cell is left out when it would have no width or a negative width.
                if (w2>0) {
                    out.print("<TD BGCOLOR=\""+this.color2+"\" WIDTH=\""+w2+"\" HEIGHT=\""+this.height+"\"><IMG BORDER=\"0\" WIDTH=\""+w2+"\" HEIGHT=\""+this.height+"\" " +
                              " SRC=\""+request.getContextPath()+"/images/space.gif\" ALT=\"\"");
                    if( (tooltip2!= null) && (tooltip2.length() != 0)){
                        out.print( " TITLE=\"" + Scanner.getHtmLTokenString( tooltip2 ) + "\"");
                    }
                    out.print("></TD>");
                }
                out.println("</TR>");
            }

            out.println("</TABLE>");
            
            out.println("</TD>");
            out.println("</TR>");
            out.println("</TABLE>");
            
            out.println("</TD>");
            out.println("<TD WIDTH=\"4\"></TD>");
            out.println("</TR>");
            out.println("</TABLE>");
        } catch (java.io.IOException ex) {
            // Only the message is kept; the IOException cause is not attached.
            throw new JspException("IO error: " + ex.getMessage());
        }
	}

    @Override
    public int doStartTag() throws JspException{
    	process(pageContext.getOut());
    	return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException{
    	// Tag handlers may be pooled and reused, so attributes go back to their defaults after
    	// each use. colByCol and relative are not reset here.
    	reset();
    	return super.doEndTag();
    }
    /**
     * Reset all relative variables.<br>
     */
    protected void reset(){
    	this.value1   = null;
    	this.value2   = null;
    	this.tooltip1 = null;
    	this.tooltip2 = null;
    	this.color1   = "red";
    	this.color2   = "green";
    	this.width    = 50;
    	this.height   = 8;
    }
}
