package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Renders the page title and a "pageTitle" meta tag.
 *
 */
public class PageTitleTag extends BodyTagSupport {

	/** New line */
	private static final String NEW_LINE = "\n";

	private boolean printBody = true;

	/**
	 * Sets the field "printBody"
	 * @param printBody false means that only a meta tag will be rendered
	 */
	public void setPrintBody(boolean printBody) {
		this.printBody = printBody;
	}

	private boolean prefixWithIdentifiableName = true;

	public void setPrefixWithIdentifiableName(boolean prefixWithIdentifiableName) {
		this.prefixWithIdentifiableName = prefixWithIdentifiableName;
	}

	@Override
	public int doAfterBody() throws JspException {
		// The body is read and then cleared so its raw content is not output; only the rebuilt
		// span and meta tag are written.
		BodyContent body = getBodyContent();
		String bodyString = body.getString();
		body.clearBody();

		String pageTitle = getPageTitle(pageContext.getRequest(), bodyString);

		try {
			// Writes to the enclosing writer, since the current out is the body buffer.
			JspWriter jspWriter = getPreviousOut();
			writeBody(jspWriter, bodyString);
			writeMetaTag(jspWriter, pageTitle);
		} catch (IOException e) {
		}

		return SKIP_BODY;
	}

	/**
	 * Writes the "pageTitle" meta tag
	 * @param jspWriter the writer object
	 * @param pageTitle the title of the frame
	 * @throws IOException if write fails
	 */
	protected void writeMetaTag(Writer jspWriter, String pageTitle) throws IOException {
		jspWriter.write("<meta name=\"pageTitle\" content=\"");
		// pageTitle is already HTML-escaped by getPageTitle, so it can go straight into the
		// attribute.
		jspWriter.write(pageTitle);
		jspWriter.write("\" />");
		jspWriter.write(NEW_LINE);
	}

	/**
	 * Writes the body into the writer
	 * @param jspWriter - the writer
	 * @param bodyString - the content of the body
	 * @throws IOException
	 */
	protected void writeBody(Writer jspWriter, String bodyString) throws IOException {
		if (printBody) {
			jspWriter.write("<span class=\"page-title\">");
			jspWriter.write(bodyString);
			jspWriter.write("</span>");
			jspWriter.write(NEW_LINE);
		}
	}

	/**
	 * html formats the current name and the body of this jsp tag
	 * @param request the current servlet request
	 * @param body the body of this jsp tag
	 * @return the current name + ' ' + body, html escaped
	 */
	protected String getPageTitle(ServletRequest request, String body) {
		String currentIdentifiableName = "";
		if (prefixWithIdentifiableName) {
			// The name comes from the request attribute "PROJECT_AWARE_DTO". A tracker item's name
			// is used only if its layout shows the name field.
			Object currentIdentifiableDto = request.getAttribute("PROJECT_AWARE_DTO");
			try {
				if (currentIdentifiableDto instanceof ReadOnlyTrackerItemDto) {
					if (isNameVisible(request, currentIdentifiableDto)) {
						currentIdentifiableName = ((NamedDto) currentIdentifiableDto).getName();
					}
				} else {
					currentIdentifiableName = ((NamedDto) currentIdentifiableDto).getName();
				}
			} catch (Throwable e) {
			}
		}

		String pageTitle = formatPageTitle(currentIdentifiableName, body);
		pageTitle = StringEscapeUtils.escapeHtml(pageTitle);

		return pageTitle;
	}

	/**
	 * @param request servlet request
	 * @param item dto
	 * @return true if the item has visible name field
	 */
	private boolean isNameVisible(ServletRequest request, Object item) {
		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator((HttpServletRequest) request);
		// The decorator needs a row set up before it can tell whether the name is shown.
		decorator.initRow(item, 0, 0);
		return decorator.isNameVisible();
	}

	/**
	 * Replaces white spaces like &nbsp; space, tabs, etc. to a single space
	 * @param string The string to compact
	 * @return The compacted string without spaces in the beginning or the end
	 */
	protected String compactString(String string) {
		if (string != null) {
			string = string.replaceAll("(\\s|\u00A0)+", " ").trim();
		}
		return string;
	}

	/**
	 * @param htmlText to attempt to clean
	 * @return cleaned text, or the same text unchanged if could not be cleaned
	 */
	protected String removeHTMLTags(String htmlText) {
		if (htmlText != null) {
			// Escaped brackets are turned back first, so escaped tags in the text are removed as
			// well. A "<" with no closing ">" cuts off the rest of the line.
			htmlText = htmlText.replaceAll("\\&lt;", "<");
			htmlText = htmlText.replaceAll("\\&gt;", ">");
			htmlText = htmlText.replaceAll("(?m)<\\/?[^>]+(>|$)", "");
			htmlText = htmlText.trim();
		}

		return htmlText;
	}

	/**
	 * Formats the title for the page title
	 * @param currentIdentifiableName The current identifiable name which is shown on the page. It's an extra information for the page title
	 * @param pageTitleHtml The html code of the page title
	 * @return The formatted page title without html tags and entities, prefixed with currentIdentifiableName if one is provided
	 */
	protected String formatPageTitle(String currentIdentifiableName, String pageTitleHtml) {
		String pageTitle = removeHTMLTags(pageTitleHtml);
		if (StringUtils.isNotEmpty(pageTitle)) {
			// Entities are decoded before compacting, so that &nbsp; becomes U+00A0 and is folded
			// into a single space.
			pageTitle = StringEscapeUtils.unescapeHtml(pageTitle);
			pageTitle = compactString(pageTitle);

			// Separators like " - " are dropped, so "A - B" becomes "A B".
			pageTitle = pageTitle.replaceAll("\\s-\\s", " ");

			if (StringUtils.isNotEmpty(currentIdentifiableName)) {
				// The name is taken out of the title and moved to the front. For name "Bug" and
				// title "Item: Bug details" the result is "Bug Item details"; colons are removed
				// only from the part before the name.
				int idx = pageTitle.indexOf(currentIdentifiableName);
				if (idx != -1) {
					String newText = pageTitle.substring(0, idx).trim();

					newText = newText.replaceAll(":", "") + " " + pageTitle.substring(idx + currentIdentifiableName.length()).trim();
					pageTitle = newText;
				}

				pageTitle = pageTitle.trim();
				pageTitle = currentIdentifiableName + (pageTitle.length() == 0 ? "" : " ") + pageTitle;
			}
		} else {
			// An empty body leaves only the compacted name, which may be empty.
			pageTitle = compactString(currentIdentifiableName);
		}

		return pageTitle;
	}
}
