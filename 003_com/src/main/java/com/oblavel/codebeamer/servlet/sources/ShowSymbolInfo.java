/*
 * Renders a one-row HTML table describing a code symbol taken entirely from request parameters:
 * cross-reference links, type code, name with an optional parameter list, a class search link, the
 * package and modifier words. doStartTag hands the page writer to process, which casts the request
 * and calls printInfo. printInfo builds the row itself and calls getModifiers and
 * writeSymbolParameters for two of its cells. Values written into the page are HTML-escaped first.
 * The whole parameter set is re-appended to each cross-reference link, so xref.do receives the
 * same symbol description.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.SymConstants;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

public class ShowSymbolInfo extends TagSupport
{
	/**
	 * Target of both the "Refers to" and "Referred by" links; it is prefixed with the context path
	 * when used.
	 */
	private final static String	requestXrefURI = "/proj/sources/xref.do";

	public ShowSymbolInfo()
	{
	}

	/**
	 * doStartTag may only throw JspException, so the IOException is rewrapped here; only its
	 * message is kept, not the exception as cause.
	 */
	private void process(final JspWriter out) throws JspException
	{
		try {
			final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			printInfo(request, out);
		}
		catch (IOException ex) {
			throw new JspException("IO error: " + ex.getMessage());
		}
	}

	protected void printInfo(final HttpServletRequest request, final JspWriter out) throws IOException
	{
		final String contextPath = request.getContextPath();
		final String class_name = StringEscapeUtils.escapeHtml(request.getParameter("className"));
		final String pck_name = StringEscapeUtils.escapeHtml(request.getParameter("packageName"));
		final String name = StringEscapeUtils.escapeHtml(request.getParameter("symbolName"));
		final String type = StringEscapeUtils.escapeHtml(request.getParameter("type"));
		final String arg_types = StringEscapeUtils.escapeHtml(request.getParameter("arguments"));
		final String file_id = request.getParameter("file_id");
		final String fileType = StringEscapeUtils.escapeHtml(request.getParameter("fileType"));
		final String attr = request.getParameter("attr");
		// Only fileType "j" counts as Java, which changes how writeSymbolParameters decides which
		// parameter types become links.
		final boolean isJavaSymbol = fileType != null && fileType.equals("j");
		// attr must be a decimal number, because getModifiers runs Long.parseLong on it; a
		// non-numeric value throws NumberFormatException before any output is written.
		final String fmtSymMod = getModifiers(attr);

		final String search_class_path = request.getContextPath() + "/search_class?className=";

		// Each pair is prefixed with the escaped separator, so the result can follow
		// "?refersTo=..." directly; for example symbolName=foo adds "&amp;symbolName=foo".
		final StringBuffer linkPars = new StringBuffer();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			linkPars.append("&amp;");
			String p = (String) e.nextElement();
			linkPars.append(StringEscapeUtils.escapeHtml(p) + '=' + StringEscapeUtils.escapeHtml(request.getParameter(p)));
		}

		final String headerColumnSeparator = "<TD NOWRAP WIDTH=\"1\"><IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/space.gif\" HEIGHT=\"1\" WIDTH=\"1\"></TD>";
		final String columnSeparator = "<TD NOWRAP WIDTH=\"1\" CLASS=\"colseparator\"></TD>";

		out.println("<TABLE BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">");
		out.println("<TR CLASS=\"head\">");
		out.println("<TH COLSPAN=\"2\">&nbsp;</TH>");
		out.println("<TH>&nbsp;Name&nbsp;</TH>");
		out.println(headerColumnSeparator);
		out.println("<TH>&nbsp;Class&nbsp;</TH>");
		out.println(headerColumnSeparator);
		out.println("<TH>&nbsp;Package&nbsp;</TH>");
		out.println(headerColumnSeparator);
		out.println("<TH>&nbsp;</TH>");
		out.println("</TR>");
		out.println("<TR>");

		out.print("<TD NOWRAP>");
		// For these type codes a blank spacer takes the place of the "Refers to" link, so only
		// "Referred by" is offered; every other type gets both links.
		if (   type.equals("en")
			|| type.equals("ec")
			|| type.equals("iv")
			|| type.equals("gv")
			|| type.equals("lv")
			|| type.equals("la")
			|| type.equals("ma")
			|| type.equals("ty")) {
			out.print("<IMG WIDTH=\"12\" BORDER=\"0\" SRC=\"" + contextPath + "/images/Gap.gif\">");
		}
		else {
			out.print(
					"<A HREF=\"" + contextPath + requestXrefURI + "?refersTo=true" + linkPars + "\">" +
						"<IMG WIDTH=\"12\" BORDER=\"0\" SRC=\"" + contextPath + "/images/to.gif\" TITLE=\"Refers to\"></A>");
		}
		out.print(
			"&nbsp;<A HREF=\"" + contextPath + requestXrefURI + "?refersTo=false" + linkPars + "\">" +
				"<IMG BORDER=\"0\" SRC=\"" + contextPath + "/images/by.gif\" TITLE=\"Referred by\"></A>");
		out.println("</TD>");

		out.println("<TD NOWRAP><FONT SIZE=\"-1\">&nbsp;" + type + "&nbsp;</FONT></TD>");	/* type */


		/* symbol name */
		out.print("<TD>");
		out.print("<STRONG>" + name + "</STRONG>");

		/* args */
		writeSymbolParameters(out, type, search_class_path, fileType, arg_types, "", isJavaSymbol);
		out.println("&nbsp;</TD>");

		out.println(columnSeparator);
		out.print("<TD NOWRAP>&nbsp;");									/* class name */
		// Only a non-empty class name becomes a link to the class search page, carrying the
		// package and file type.
		if (class_name != null && class_name.length() != 0) {
			String lnkCmd =
							"className=" + class_name +
							"&packageName="+ pck_name +
							"&type="	+ "cl";

			if (isJavaSymbol) {
				lnkCmd += "&amp;file_id=" + file_id;
			}

			out.print("<A HREF=\"" +
					search_class_path + class_name +
					"&amp;packageName="+ pck_name +
					"&amp;fileType="	+ fileType +
					"\" ");

			out.print("><TT>" + class_name);
			out.print("</TT></A>");
		}
		else {
			out.print("<TT>" + class_name + "</TT>");
		}
		out.println("&nbsp;</TD>");

		out.println(columnSeparator);
		out.println("<TD NOWRAP>&nbsp;" + pck_name + "&nbsp;</TD>");	/* package name */

		out.println(columnSeparator);
		out.print("<TD NOWRAP>&nbsp;");	/* symbol attributes */
		out.print(fmtSymMod);
		out.println("&nbsp;</TD>");

		out.println("</TR>");
		out.println("</TABLE>");
	}

	protected void writeSymbolParameters(final JspWriter out, final String type
										, final String search_class_path, final String fileType
										, final String arg_types, final String arg_names
										, final boolean isJavaSymbol)
							throws IOException
	{
		// Only these four type codes get a parenthesised list; for any other type nothing is
		// printed, not even "()".
		if (    !type.equals("mi")
				&& !type.equals("md")
				&& !type.equals("fd")
				&& !type.equals("fi")
				) {
			return;
		}
		out.print("(");

		// printInfo passes an empty string for the names; a missing name at an index falls to the
		// catch below and stays "", so the type prints alone.
		String arg_tp[] = Utils.splitString(arg_types, ',');
		String arg_nm[] = Utils.splitString(arg_names, ',');
		int len = arg_tp.length;

		for (int cou=0; cou<len; cou++) {
			String atp = arg_tp[cou];
			String anm = "";
			try {
				anm = arg_nm[cou];
			}catch(ArrayIndexOutOfBoundsException ex){}
			// For Java, a type is linked only when it is qualified, and the link text is the part
			// after the last dot. For other file types, any non-primitive type is linked and off
			// stays -1, so substring(off+1) keeps the whole type.
			int off = -1;
			boolean setLink = false;
			if (isJavaSymbol) {
				off = atp.lastIndexOf('.');
				setLink = (off != -1);
			}
			else {
				setLink = !SymConstants.isPrimitiveType(atp);
			}
			if (setLink) {
				String fullcid = Utils.getIDPart(atp);
				// The link target uses the identifier part of the full type. Any text in rest
				// beyond cid is printed after the closing anchor, outside the link.
				out.print("<A CLASS=\"normcode\" HREF=\"" + search_class_path + fullcid + "&amp;fileType=" + fileType + "\"");

				out.print(">");
				String rest = atp.substring(off+1);
				String cid = Utils.getIDPart(rest);
				out.print("<TT>" + cid + "</TT>");
				out.print("</A>");
				if (cid.length() < rest.length())
					out.print(rest.substring(cid.length()));
			}
			else {
				out.print("<TT>" + atp + "</TT>");
			}

			if (anm.length() > 0)
				out.print(" ");
			out.print(anm);

			// A comma follows every type but the last: three types give two commas.
			if (cou < len-1) out.print(',');
		}
		out.print(")");
	}

	/**
	 * Each tested bit appends its word in this fixed order, joined by &nbsp;. For example, "8200"
	 * is 0x2008, which gives "static&nbsp;public"; an attr of 0 gives an empty string.
	 */
	protected String getModifiers(final String attrString)
	{
		long attr = Long.parseLong(attrString);
		StringBuffer qul = new StringBuffer();
		if ((attr & 0x200L) != 0) {
			if (qul.length() != 0)
				qul.append("&nbsp;");
			qul.append("final");
		}

		if ((attr & 0x2000L) != 0) {
			if (qul.length() != 0)
				qul.append("&nbsp;");
			qul.append("static");
		}

		if ((attr & 0x100L) != 0) {
			if (qul.length() != 0)
				qul.append("&nbsp;");
			qul.append("abstract");
		}

		if ((attr & 8L) != 0) {
			if (qul.length() != 0)
				qul.append("&nbsp;");
			qul.append("public");
		}

		if ((attr & 0x20L) != 0) {
			if (qul.length() != 0)
				qul.append("&nbsp;");
			qul.append("private");
		}

		if ((attr & 0x10L) != 0) {
			if (qul.length() != 0)
				qul.append("&nbsp;");
			qul.append("protected");
		}

		return qul.toString();
	}

	public int doStartTag() throws JspException
	{
		process(pageContext.getOut());

		// SKIP_BODY means any body content of the tag is never evaluated.
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException
	{
		// Defers to TagSupport, which returns EVAL_PAGE so the rest of the page continues.
		return super.doEndTag();
	}

}
