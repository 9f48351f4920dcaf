/*
 * Body tag that draws a horizontal bar as an image whose width is the value divided by div_by,
 * optionally capped at a maximum and raised to a minimum. The value comes either from an
 * attribute, which renders at once, or from the tag body, parsed as a number optionally followed
 * by ";" and a tooltip. doEndTag restores every setting to its default for the next use.
 */
package com.oblavel.codebeamer.taglib;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders a percentage value as a horizontal image bar.
 */
public class ChartPercentage extends BodyTagSupport {
	/**
	 * -1 means no value was given, which makes doStartTag evaluate the body instead.
	 */
	private int value = -1;
	private int max_value = -1;
	private int min_value = 0;
	private int div_by = 10;
	private int height = 10;
	private String tooltip = null;
	private String image_file = "dot_red.gif";

	/**
	 * Numbers are truncated to int; any other object is parsed through its string form.
	 */
	public void setValue(Object v) {
		if (v != null) {
			if (v instanceof Number) {
				value = ((Number) v).intValue();
			} else {
				setValue(v.toString());
			}
		}
	}

	public void setValue(int v) {
		value = v;
	}

	public void setValue(float v) {
		Float f = Float.valueOf(v);
		value = f.intValue();
	}

	public void setValue(String v) {
		if (v == null || v.length() == 0)
			return;

		// "45.7; done" gives two tokens, so value becomes 45 and tooltip becomes "done"; a string
		// with no tokens goes to the else branch.
		StringTokenizer st = new StringTokenizer(v, ";");
		if (st.countTokens() > 0) {
			Double d = Double.valueOf(st.nextToken().trim());
			value = d.intValue();
			if (st.hasMoreTokens())
				tooltip = st.nextToken().trim();
		} else {
			String s = v.trim();
			if (s.length() == 0)
				value = 0;
			else {
				Double d = Double.valueOf(s);
				value = d.intValue();
			}
		}
	}

	public void setImage(String im) {
		image_file = im;
	}

	public void setMinimum(int m) {
		min_value = m;
	}

	public void setMaximum(int m) {
		max_value = m;
	}

	public void setDivBy(int d) {
		div_by = d;
	}

	public void setHeight(int h) {
		height = h;
	}

	public void setTooltip(int t) {
		tooltip = Integer.toString(t);
	}

	public void setTooltip(float t) {
		tooltip = Float.toString(t);
	}

	public void setTooltip(String t) {
		if (t != null)
			tooltip = t.trim();
	}

	private void process(JspWriter out) throws JspException {
		try {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			final String contextPath = request.getContextPath();

			// Integer division, then absolute value: 257 with div_by 10 gives 25, and -257 gives
			// 25 as well.
			int percentage = Math.abs(value / div_by);
			if (max_value != -1 && percentage > max_value)
				percentage = max_value;

			// With percentage 0 and min_value 5, a 5-pixel bar is still drawn; when both are 0
			// nothing is printed.
			if (percentage > 0 || min_value > 0) {
				out.print("<IMG " + "BORDER=\"0\" " + "SRC=\"" + contextPath + "/images/" + image_file + "\" " + "HEIGHT=\"" + height + "\" " + "WIDTH=\""
						+ ((percentage < min_value) ? min_value : percentage) + "\"");

				if (tooltip != null && tooltip.length() != 0)
					out.print(" ALT=\"" + tooltip + "\" TITLE=\"" + tooltip + "\"");

				out.print(">");
			}
		} catch (IOException ex) {
			throw new JspException("IO error: " + ex.getMessage());
		}
	}

	public int doStartTag() throws JspException {
		// An attribute value of exactly -1 is indistinguishable from no value, so the body is
		// evaluated in that case.
		if (value != -1) {
			process(pageContext.getOut());
			return SKIP_BODY;
		} else
			return super.doStartTag();
	}

	public int doAfterBody() throws JspException {
		if (value < 0) {
			BodyContent body = getBodyContent();
			String str = body.getString().trim();
			setValue(str);
		}

		// The enclosing writer is used, because the current out is the buffered body content.
		process(getPreviousOut());

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		// Restores the field initializers' defaults so a reused tag instance does not carry over a
		// previous value or tooltip.
		value = -1;
		max_value = -1;
		min_value = 0;
		div_by = 10;
		height = 10;
		tooltip = null;
		image_file = "dot_red.gif";
		return super.doEndTag();
	}
}
