/*
 * Base class for span elements that render one wiki reference. Each instance holds a label and a
 * ReferenceDto, and render either writes a not-found message or hands the resolved DTO to the
 * subclass render. Subclasses build their output through the renderLinkTemplate overloads, which
 * all end in the static version. That version fills an InterWikiLinkTemplate's link, popup, prefix
 * and suffix from a model via replace and format, HTML-escapes them, and adds an anchor and,
 * optionally, an icon. The static helpers work on any element and object, so they are also used
 * without an instance.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * Class to render different reference objects.
 *
 */
public abstract class ReferenceElement<T extends ReferableDto> extends Element implements
        ReferenceHolderDto<ReferenceDto<? extends T>> {

    public static final String TEMPLATES = "interWikiLinkTemplates";

    private String label;

    private ReferenceDto<? extends T> reference;

    public ReferenceElement(String label, ReferenceDto<? extends T> reference) {
        super("span");
        this.label = label;
        this.reference = reference;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public ReferenceDto<? extends T> getReference() {
        return reference;
    }

    /**
     * Looks the name up in the configured template map and falls back to dflt both for a null name
     * and for a name with no entry.
     */
    public InterWikiLinkTemplate getTemplate(CodeBeamerWikiContext context, String templateName,
            InterWikiLinkTemplate dflt) {
        InterWikiLinkTemplate template = null;
        if (templateName != null) {
            template = (InterWikiLinkTemplate) WikiConfig.getInstance().getInterWikiLinkTemplatesMap().get(templateName);
        }
        return (template != null) ? template : dflt;
    }

    public void render(CodeBeamerWikiContext context) {
        // A missing reference and a reference whose DTO did not resolve both go to
        // renderReferenceNotFound, which sets plain text and a CSS class instead of a link.
        if (reference == null || reference.getDto() == null) {
            setText(renderReferenceNotFound(context));
        } else {
            render(context, reference.getDto());
        }
    }

    protected String renderReferenceNotFound(CodeBeamerWikiContext context) {
        // reference not existing
        HttpServletRequest request = context.getHttpRequest();
        SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

        // There are three outcomes. No id means a malformed link: wiki-error with "Invalid link".
        // An id without a DTO gives anonymous viewers a login prompt, as wiki-warning with the
        // login and registration page paths as message arguments. Logged-in viewers get wiki-error
        // with "Link not available".
        if (this.reference == null || this.reference.getId() == null) {
            setAttribute("class", "wiki-error");
            return messageResolver.getMessage("wiki.link.invalid", new Object[] { label }, "Invalid link");
        } else {
            if (Acl.isAnonymousUser(context.getUser())) {
                setAttribute("class", "wiki-warning");
                Object[] params = new Object[] { request.getContextPath() + "/login.spr",
                        request.getContextPath() + "/createUser.spr" };
                return messageResolver.getMessage("wiki.link.secured", params, "You must login to see this link");
            } else {
                setAttribute("class", "wiki-error");
                return messageResolver.getMessage("wiki.link.notAvailable", new Object[] { label }, "Link not available");
            }
        }
    }

    /** Main render for this element. */
    abstract public void render(CodeBeamerWikiContext context, T object);

    protected void renderLinkTemplate(CodeBeamerWikiContext context, InterWikiLinkTemplate interWikiLinkTemplate,
            Map<String, Object> model) {

        renderLinkTemplate(context, null, null, interWikiLinkTemplate, model);
    }

    protected void renderLinkTemplate(CodeBeamerWikiContext context, String urlAnchor, String cssClass,
            InterWikiLinkTemplate interWikiLinkTemplate, Map<String, Object> model) {

        renderLinkTemplate(context, urlAnchor, cssClass, interWikiLinkTemplate, null, null, model);
    }

    protected void renderLinkTemplate(CodeBeamerWikiContext context, String urlAnchor, String cssClass,
            InterWikiLinkTemplate interWikiLinkTemplate, String prefixText, String suffixText,
            Map<String, Object> model) {

        // Passes this element, its own label and its reference, so the anchor and icon are added
        // as children of this span.
        renderLinkTemplate(context, this, this.label, this.reference, urlAnchor, cssClass, interWikiLinkTemplate,
                prefixText, suffixText, model);
    }

    public static <E extends Element> E renderLinkTemplate(final CodeBeamerWikiContext context, E element, String text,
            ReferableDto object, String urlAnchor, String cssClass, InterWikiLinkTemplate interWikiLinkTemplate,
            String prefixText, String suffixText, Map<String, Object> model) {
        String linkText = interWikiLinkTemplate.getLink();
        String popupText = interWikiLinkTemplate.getPopup();
        // A label that is a well-formatted interwiki link is treated as raw link syntax, and the
        // template link text is kept. Any other label replaces the template text, but it still
        // goes through placeholder replacement and escaping below.
        if (text != null && !WikiUtils.isWellFormattedInterwikiLink(text)) {
            // if the text link is not a well-formed link, use it instead of the template
            linkText = text;
        }

        // replace the model values
        linkText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, linkText, model));
        // Placeholders are filled before HTML escaping, so values taken from the model are escaped
        // together with the template text. Null prefix or suffix stays null because replace
        // returns blank input unchanged.
        popupText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, popupText, model));
        prefixText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, prefixText, model));
        suffixText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, suffixText, model));

        // create link URL
        String url = object.getUrlLink();
        if (urlAnchor != null) {
            url = url + "#" + escapeJspWikiStyleHeadingString(urlAnchor);
        }

        String link = context.buildLink(url);

        // layout HTML
        String cssClasses = "interwikilink" + (cssClass != null ? (" " + cssClass) : "");
        if (StringUtils.isNotBlank(prefixText)) {
            element.addContent(prefixText + " ");
        }
        // The outer element always gets class interwikilink; the extra cssClass is added only to
        // the inner anchor.
        element.setAttribute("class", "interwikilink");
        element.addContent(new Element("a").setAttribute("class", cssClasses).setAttribute("href", link)
                .setAttribute("title", popupText).setText(linkText));
        // A ReferenceDto is unwrapped so that the wiki page check and the icon URL use the
        // referenced object, not the wrapper.
        if (object instanceof ReferenceDto) {
            object = ((ReferenceDto<?>) object).getDto();
        }
        // The icon is skipped for wiki pages, and also when the context variable
        // codebeamer.useOutlinkImage is exactly Boolean.FALSE; any other value, including null,
        // keeps it.
        if (!(object instanceof WikiPageDto) && !Boolean.FALSE.equals(context.getVariable("codebeamer.useOutlinkImage"))) {

            String imgUrl = context.buildLink(object.getIconUrl());

            // small gap between the link text and the icon
            element.addContent(new Element("img").setAttribute("src", imgUrl).setAttribute("style", "margin-left: 2px;"));
        }
        if (StringUtils.isNotBlank(suffixText)) {
            element.addContent(" " + suffixText);
        }
        return element;
    }

    public static String escapeJspWikiStyleHeadingString(String section) {
        // The section is URL-encoded, then every '%' and '/' is replaced with '_'. An encoded
        // sequence such as %2F thus ends up as _2F, and the result holds no slash.
        String sectionEscaped = URLCoder.encode(section);
        // '%' and '/' of the encoded section are replaced by '_'
        sectionEscaped = sectionEscaped.replace('%', '_').replace('/', '_');
        return sectionEscaped;
    }

    public static StringBuilder format(CodeBeamerWikiContext context, Object value, StringBuilder buf) {
        // Appends to the given buffer, or to a new one, and returns it. This lets replace and the
        // collection branch write into one shared builder.
        if (buf == null) {
            buf = new StringBuilder();
        }
        if (value != null) {
            // Numbers and dates use the context's formatting when a context is given, and plain
            // toString otherwise.
            if (value instanceof Long) {
                buf.append(context != null ? context.formatLong((Long) value) : value.toString());
            } else if (value instanceof Double) {
                buf.append(context != null ? context.formatDouble((Double) value) : value.toString());
            } else if (value instanceof Date) {
                buf.append(context != null ? context.formatDate((Date) value) : value.toString());
            } else if (value instanceof NamedDto) {
                buf.append(((NamedDto) value).getName());
            } else if (value instanceof Collection) {
                // Elements are formatted recursively and joined by ", ". Two named DTOs "A" and
                // "B" give "A, B", while an empty collection, like a null value, gives "N/A".
                Collection<?> collection = (Collection<?>) value;
                if (collection.isEmpty()) {
                    buf.append("N/A");
                } else {
                    Iterator<?> it = collection.iterator();
                    while (it.hasNext()) {
                        format(context, it.next(), buf);
                        if (it.hasNext()) {
                            buf.append(", ");
                        }
                    }
                }
            } else {
                // Any other type, such as Integer or String, is appended in its string form.
                buf.append(value);
            }
        } else {
            buf.append("N/A");
        }
        return buf;
    }

    public static String replace(CodeBeamerWikiContext context, String template, Map<String, Object> model) {
        String result = template;
        // A template that is null, blank or has no "${" is returned unchanged.
        if (StringUtils.isNotBlank(template) && template.contains("${")) {
            StringBuilder buf = new StringBuilder(template.length());
            for (int i = 0; i < template.length(); ++i) {
                char ch = template.charAt(i);
                // A backslash makes the next character literal; a backslash at the very end is
                // kept as itself.
                if (ch == '\\') {
                    // to allow to use characters like '{' and '$' it can be escaped by '\'
                    if (i < template.length() - 1) {
                        i++;
                        ch = template.charAt(i);
                    }
                    buf.append(ch);
                } else if (ch == '$' && i < template.length() - 1 && template.charAt(i + 1) == '{') {
                    // look at the next character in comparison to current
                    // if the next character is '{' then we have a parameter
                    int begin = i + 2;
                    int end = template.indexOf('}', begin);
                    // An unclosed "${" has no "}" after it, so indexOf gives -1 and the rest of
                    // the template is used as the variable name.
                    if (end < begin) {
                        end = template.length();
                    }
                    String var = StringUtils.trimToNull(template.substring(begin, end));
                    Object val = (model != null && var != null) ? model.get(var) : null;
                    format(context, val, buf);
                    // Setting i to the closing brace lets the loop's ++i continue just past it.
                    // For example, "Bug ${ id } \${x}" with id = 42 gives "Bug 42 ${x}", while
                    // "${}" or a name missing from the model gives "N/A".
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
