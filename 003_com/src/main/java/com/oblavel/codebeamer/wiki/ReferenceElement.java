package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * Implements a link to a codeBeamer item to display its name with codeBeamer icon
 * 
 */
@SuppressWarnings("serial")
public abstract class ReferenceElement<T extends ReferableDto> extends Element implements ReferenceHolderDto {

	/** The link label in the wiki text */
	private String label;

	/** The underlying reference to a persistable item */
	private ReferenceDto reference;

	/**
	 * Creates a new reference to a codeBeamer reference item
	 * 
	 * @param label
	 *            the link label in the wiki text
	 * @param reference
	 *            the reference with its optional cached value
	 */
	public ReferenceElement(String label, ReferenceDto reference) {
		// Every reference renders as a span that hosts the link, the icon and any prefix or suffix
		// text.
		super("span");
		this.label = label;
		this.reference = reference;
	}

	/**
	 * @return the link label in the wiki text
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the underlying reference to a persistable item with its optional cached value
	 */
	public final ReferenceDto getReference() {
		return reference;
	}

	/**
	 * Appends a valid link to the given reference or if the linked required data is missing, appends a message for the
	 * reason of displaying an error
	 * 
	 * @param context
	 *            the codeBeamer specific wiki context
	 */
	public void render(CodeBeamerWikiContext context) {
		if (reference != null && reference.getDto() != null) {
			// This cast is unchecked; a DTO of the wrong type only fails inside the subclass's
			// render.
			render(context, (T) reference.getDto());
		} else {
			setAttribute("class", "wiki-error");
			// if no reader has passed the codeBeamer DTO, then we should set an error message to the element
			if (reference != null && reference.getId() != null) {
				// An ID with no resolved DTO means the item exists but was not loaded or is not
				// viewable; no ID at all means the link text itself could not be parsed.
				setText("Link not available [" + label + "]");
			} else {
				setText("Invalid link [" + label + "]");
			}
		}
	}

	/**
	 * Appends a valid link to the given reference
	 * 
	 * @param context
	 *            the codeBeamer specific wiki context
	 * @param referenceInstance
	 *            the reference instance
	 */
	public abstract void render(CodeBeamerWikiContext context, T referenceInstance);

	/**
	 * Renders the link using the specified template. The template can use any ${placeholders} which refers to a passed in
	 * map value. A simple $ character can be escaped by a backslash (\) or if placed at the end of the string.
	 */
	protected void renderLinkTemplate(CodeBeamerWikiContext context, String linkText, String popupText, Map<String, Object> model) {
		renderLinkTemplate(context, null, null, null, linkText, popupText, model);
	}

	/**
	 * Renders the link using the specified template. The template can use any ${placeholders} which refers to a passed in
	 * map value. A simple $ character can be escaped by a backslash (\) or if placed at the end of the string.
	 * 
	 * @param urlAnchor
	 *            the optional text which will be added as an anchor to the end of the URL
	 */
	protected void renderLinkTemplate(CodeBeamerWikiContext context, String overrideUrl, String urlAnchor, String cssClass, String linkText, String popupText, Map<String, Object> model) {
		renderLinkTemplate(context, overrideUrl, urlAnchor, cssClass, linkText, popupText, null, null, model);
	}

	/**
	 * Renders the link using the specified template. The template can use any ${placeholders} which refers to a passed in
	 * map value. A simple $ character can be escaped by a backslash (\) or if placed at the end of the string.
	 * 
	 * @param urlAnchor
	 *            the optional text which will be added as an anchor to the end of the URL
	 * @param prefixText
	 *            the optional text that will be inserted before the link
	 * @param suffixText
	 *            the optional text that will be inserted after the link
	 */
	protected void renderLinkTemplate(CodeBeamerWikiContext context, String overrideUrl, String urlAnchor, String cssClass, String linkText, String popupText, String prefixText, String suffixText, Map<String, Object> model) {
		// This relies on reference and its DTO being non-null, so it is only valid after render
		// found a DTO.
		renderLinkTemplate(context, this, label, reference.getDto(), overrideUrl, urlAnchor, cssClass, linkText, popupText, prefixText, suffixText, model);
	}

	/**
	 * Renders the link using the specified template. The template can use any ${placeholders} which refers to a passed in
	 * map value. A simple $ character can be escaped by a backslash (\) or if placed at the end of the string.
	 * 
	 * @param parentElement
	 *            the parent element that will host the new link element
	 * @param label
	 *            the text entered in the wiki page, used as the link text if it is not a well formatted interwiki link
	 * @param object
	 *            the codeBeamer object to link to (may not be null)
	 * @param overrideUrl
	 *            the optional URL that replaces the default URL of the object
	 * @param urlAnchor
	 *            the optional text which will be added as an anchor to the end of the URL
	 * @param cssClass
	 *            the optional additional CSS class of the link
	 * @param linkText
	 *            the template for this link's text
	 * @param popupText
	 *            the template for the mouseover popup
	 * @param prefixText
	 *            the optional text that will be inserted before the link
	 * @param suffixText
	 *            the optional text that will be inserted after the link
	 * @param model
	 *            additional template model objects
	 * @return the specified parent element, so the call can be chained
	 */
	public static <E extends Element> E renderLinkTemplate(CodeBeamerWikiContext context, E parentElement, String label, ReferableDto object, String overrideUrl, String urlAnchor, String cssClass, String linkText, String popupText, String prefixText, String suffixText, Map<String, Object> model) {
		// A free-text label overrides the template. Only a label that is itself a well-formatted
		// interwiki link gets the templated text.
		if (label != null && !WikiUtils.isWellFormattedInterwikiLink(label)) {
			linkText = label;
		}

		// Substitution runs before escaping, so model values are HTML-escaped too.
		linkText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, linkText, model));
		popupText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, popupText, model));
		prefixText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, prefixText, model));
		suffixText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, suffixText, model));

		// A null object with no override URL throws here.
		String url = overrideUrl == null ? object.getUrlLink() : overrideUrl;
		if (urlAnchor != null) {
			url += "#" + escapeJspWikiStyleHeadingString(urlAnchor);
		}

		String link = context.buildLink(url);

		String cssClasses = "interwikilink" + (cssClass != null ? " " + cssClass : "");

		if (StringUtils.isNotBlank(prefixText)) {
			parentElement.addContent(prefixText + " ");
		}
		parentElement.addContent(new Element("a").setAttribute("class", cssClasses).setAttribute("href", link).setAttribute("title", popupText).setText(linkText));
		// Wiki pages get no icon; other types get one unless the page variable
		// codebeamer.useOutlinkImage is exactly Boolean.FALSE.
		if (!(object instanceof WikiPageDto)) {
			if (!Boolean.FALSE.equals(context.getVariable("codebeamer.useOutlinkImage"))) {
				String imgUrl = context.buildLink(object.getIconUrl());
				parentElement.addContent(new Element("img").setAttribute("src", imgUrl).setAttribute("style", "margin-left: 2px;"));
			}
		}
		if (StringUtils.isNotBlank(suffixText)) {
			parentElement.addContent(" " + suffixText);
		}
		return parentElement;
	}

	/**
	 * Makes a string to be used as the id attribute of headings in order to make anchors (#id_heading).
	 * 
	 * @param section the section
	 * @return the escaped section
	 */
	public static String escapeJspWikiStyleHeadingString(String section) {
		String sectionEscaped = URLCoder.encode(section);
		// Turns encoded text into id-safe characters, e.g. "A B/C" encodes to "A+B%2FC" and
		// becomes "A+B_2FC".
		sectionEscaped = sectionEscaped.replace('%', '_').replace('/', '_');
		return sectionEscaped;
	}

	/**
	 * Formats object like application formats within the user's context
	 * 
	 * @param context
	 *            the current codeBeamer wiki context
	 * @param value
	 *            the value to be serialized
	 * @param buf
	 *            the preallocated string buffer or if null, then one will be created
	 * @return the specified string buffer with the formatted value
	 */
	public static StringBuilder format(CodeBeamerWikiContext context, Object value, StringBuilder buf) {
		if (buf == null) {
			buf = new StringBuilder();
		}
		if (value != null) {
			if (value instanceof Long) {
				buf.append(context != null ? context.formatLong((Long) value) : value.toString());
			} else if (value instanceof Double) {
				buf.append(context != null ? context.formatDouble((Double) value) : value.toString());
			} else if (value instanceof Date){ 
				buf.append(context != null ? context.formatDate((Date) value) : value.toString());
			} else if (value instanceof NamedDto) {
				buf.append(((NamedDto) value).getName());
			} else if (value instanceof Collection<?>) {
				Collection<?> collection = (Collection<?>) value;
				// An empty collection shows as "N/A", the same as a null value.
				if (collection.isEmpty()) {
					buf.append("N/A");
				} else {
					for (Iterator<?> it = collection.iterator(); it.hasNext();) {
						// Nested elements are formatted recursively into the same buffer, with ",
						// " separators.
						format(context, it.next(), buf);
						if (it.hasNext()) {
							buf.append(", ");
						}
					}
				}
			} else {
				buf.append(value);
			}
		} else {
			buf.append("N/A");
		}
		return buf;
	}

	/**
	 * Replaces template placeholders in the specified string with their related object stored in the model. The template
	 * can use any ${placeholders} which refers to a passed in map value. A simple $ character can be escaped by a backslash (\)
	 * or if placed at the end of the string.
	 * 
	 * @param template
	 *            the template text that contains placeholders, like Hello ${key}!
	 * @param model
	 *            the map which contains values for placeholders by key
	 * @return the copy of the template text where placeholders were replaced by it's formatted values
	 */
	public static String replace(CodeBeamerWikiContext context, String template, Map<String, Object> model) {
		String result = template;
		if (StringUtils.isNotBlank(template) && template.contains("${")) {
			StringBuilder buf = new StringBuilder(template.length());
			for (int i = 0; i < template.length(); ++i) {
				char ch = template.charAt(i);
				if (ch == '\\') {
					// A trailing backslash has no next char and is kept literally.
					if (i < template.length() - 1) {
						// jump to the next char
						ch = template.charAt(++i);
					}
					buf.append(ch);
				} else if (ch == '$' && i < template.length() - 1 && template.charAt(i + 1) == '{') {
					// found one ${}
					int begin = i + 2;
					int end = template.indexOf('}', begin);
					// An unclosed "${name" consumes the rest of the template as the key.
					if (end < begin) {
						// no end, no problem get the rest to the end
						end = template.length();
					}
					// Keys are trimmed, so "${ name }" finds "name". Missing keys render as "N/A".
					String var = StringUtils.trimToNull(template.substring(begin, end));
					Object val = model != null && var != null ? model.get(var) : null;
					format(context, val, buf);
					// The loop's ++i then moves past the closing brace.
					i = end;
				} else {
					buf.append(ch);
				}
			}
			result = buf.toString();
		}
		return result;
	}
}
