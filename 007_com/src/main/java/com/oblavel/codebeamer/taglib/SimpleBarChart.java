/*
 * Renders a vertical bar chart as an HTML table with one bottom-aligned cell per row of a
 * ResultSet found by name in the page's scopes. doStartTag writes the outer table and optional top
 * and bottom spacer rows, and process writes one table row whose image heights are proportional to
 * each row's integer value in the chosen column. Nothing is written when the attribute is missing
 * or empty. doEndTag resets only width, height and cellWidth.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.taglib.sql.ResultSet;
import com.oblavel.codebeamer.taglib.sql.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Simple bar chart
 *
 */
public class SimpleBarChart extends TagSupport{
	/**
	 * Image width in pixels of each bar; each cell is this plus cellPadding wide.
	 */
	private int cellWidth     = 10;
	private int cellPadding	  = 2;
    /**
     * Index into the result set's column names, used to pick the key that reads each row.
     */
    private int dataColumn    = 0; // default is first column
    private String width      = null;
    /**
     * The default of -1 is written unchanged into the table HEIGHT and also feeds the bar-area
     * height in process.
     */
    private int height        = -1;
    private String dataName   = null;
    private int topMargin     = 5;
    private int bottomMargin  = 5;
    
    @Override
    public int doStartTag() throws JspException{
        try {
            // findAttribute searches page, request, session and application scope in that order;
            // an attribute of another type fails this cast with ClassCastException.
            ResultSet dataList = (ResultSet) pageContext.findAttribute(this.dataName);
        	if (dataList != null && !dataList.isEmpty() ){
        		JspWriter out = pageContext.getOut();
        		out.print( "<TABLE"
        				+ " HEIGHT=\"" + this.height + "\""
        				);
        		if ( this.width != null && this.width.length() != 0 ) {
                    out.print(" WIDTH=\"" + width + "\"");
                }
        		out.println( " BORDER=\"0\""
                        + " CELLSPACING=\"0\""
                        + " CELLPADDING=\"0\""
                        + ">"
        	                  );
        		// Spacer rows appear only for positive margins, matching process, which subtracts
        		// only positive margins from the bar area.
        		if (this.topMargin > 0) {
                    out.println("<TR><TD HEIGHT=\""+this.topMargin+"\"></TD></TR>");
                }
        		this.process( out, dataList );
        		if (this.bottomMargin > 0) {
                    out.println("<TR><TD HEIGHT=\""+this.bottomMargin+"\"></TD></TR>");
                }
        		out.println( "</TABLE>" );
        	 }
    	// The tag body is never evaluated, with or without data.
    	return SKIP_BODY;
        } catch (IOException e){
        	throw new JspException(e.getMessage());
        }
    }
    
    protected void process(JspWriter out, ResultSet dataList ) throws IOException{
    	// Bar area height: height 100 with both margins 5 gives 90.
    	int maxHeight = this.height;
    	if (this.topMargin > 0) {
            maxHeight -= this.topMargin;
        }
    	if (this.bottomMargin > 0) {
            maxHeight -= this.bottomMargin;
        }
    	out.println("<TR VALIGN=\"bottom\">");
    	// First pass finds the largest value. Null cells and text that Integer.parseInt rejects
    	// count as 0, so "3.5" draws as 0.
    	int maxValue = -1;
        List column = dataList.getColumnNames();
    	for (Iterator it=dataList.iterator(); it.hasNext(); ){
    		Object v = ((Row) it.next()).get( column.get(this.dataColumn) );
    		int value = 0;
    		if (v!=null) {
    			try {value = Integer.parseInt(v.toString());} catch (NumberFormatException e) {}
    		}
    		maxValue = Math.max(maxValue, value);
    	}
    	// Keeps the later division defined when every value is 0 or negative.
    	if (maxValue <= 0) {
    		maxValue = 1;
    	}
    	for (Iterator it=dataList.iterator(); it.hasNext(); ){
    		Row row = (Row) it.next();
   	    	int value = 0;
   	    	Object v = row.get( column.get(this.dataColumn) );
   	    	if (v!=null) {
   	    		try {value = Integer.parseInt(v.toString());} catch (NumberFormatException e) {}
   	    	}
   	    	// The largest value over all rows sets the scale: every bar is relative to it, so no
   	    	// bar draws taller than maxHeight. A largest value of 0 or below becomes 1 to avoid
   	    	// dividing by zero.
   	    	if (maxValue < 0) {
   	    		maxValue = value;
  	    		if (maxValue <= 0) {
                    maxValue = 1;
                }
  	    	}
   	    	// Integer math multiplies before dividing: value 3, maxHeight 90 and maxValue 12 give
   	    	// 270 / 12 = 22 pixels. A negative value gives a negative height.
   	    	int cellHeight = (value*maxHeight)/maxValue;
   	    	// TITLE shows the parsed integer as the tooltip.
   	    	out.println("<TD HEIGHT=\"" + maxHeight + "\" WIDTH=\"" + (this.cellWidth+cellPadding) + "\" TITLE=\"" + value + "\">"
   	    			+ "<IMG BORDER=\"0\" WIDTH=\"" + this.cellWidth + "\" SRC=\"/images/dot_red.gif\" HEIGHT=\"" + cellHeight + "\">"
   	    			+ "</TD>"
   	    		);
        }
    	out.println("</TR>");
    }
    
    @Override
    public int doEndTag() throws JspException{
    	// Fields not reset here, such as dataName, margins and dataColumn, keep their last values
    	// on a reused handler.
    	this.reset();
    	return super.doEndTag();
    }

    /**
     * Reset all relative variables.<br>
     */
    protected void reset(){
        this.width    = null;
        this.height   = -1;
    	this.cellWidth = 10;
    }

    public void setCellWidth( int cw ){
    	this.cellWidth = cw;
    }
    public void setDataColumn( int dc ){
        this.dataColumn = dc;
    }
      
    public void setName(String d){
        this.dataName = d;
    }
    
    public void setHeight(int j){
        this.height = j;
    }
    
    public void setTopMargin(int m){
        this.topMargin = m;
    }
    
    public void setWidth(String w){
       this.width = w;
    }
    
    public void setCellPadding(int p){
       this.cellPadding = p;
    }
}
