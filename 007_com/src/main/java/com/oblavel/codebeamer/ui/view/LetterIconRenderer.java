/*
 * Renders a small square icon showing the first letter of a name, uppercased, on a background
 * colour, with the full name as its title. When no colour is given, one is picked from the palette
 * of the issueStatusStyles Spring bean by tracker id, falling back to white.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

public class LetterIconRenderer {
    private static final Logger logger = Logger.getLogger(LetterIconRenderer.class);

    public static String renderIconHtml(String name, Integer trackerId, String color, HttpServletRequest request) {
        if (StringUtils.isBlank(name)) {
            logger.warn("Name property should be specified!");
            return "";
        }

        // Either a colour or a tracker id is required, which ensures that trackerId is non-null
        // whenever the palette lookup below runs.
        if (StringUtils.isBlank(color) && trackerId == null) {
            logger.warn("Color or id property should be specified!");
            return "";
        }

        // The name is HTML-decoded before taking the first character, so an entity such as an
        // encoded ampersand yields its real character rather than an ampersand from the entity
        // text.
        String decodedName = StringEscapeUtils.unescapeHtml4(name).toUpperCase();
        String iconLetter = decodedName.length() > 0 ? decodedName.substring(0, 1) : "";

        if (StringUtils.isBlank(color)) {
            color = "ffffff";
            if (request != null) {
                IssueStatusStyles issueStatusStyles = ControllerUtils.getSpringBean(request, "issueStatusStyles", IssueStatusStyles.class);
                if (issueStatusStyles != null) {
                    Map<String,String> paletteColors = issueStatusStyles.getPaletteColors();
                    if (paletteColors != null && paletteColors.size() > 0) {
                        // The tracker id modulo the palette size indexes the palette keys in
                        // insertion order. For example, id 7 with 5 colours gives index 2, the
                        // third background colour; a negative id would give a negative index.
                        int mod = trackerId % paletteColors.size();
                        color = paletteColors.keySet().toArray(new String[0])[mod];
                    }
                }
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("<div class='letterIcon' style='background-color:");
        buffer.append(escapeAttribute(color));
        buffer.append(";' title='");
        buffer.append(escapeAttribute(StringEscapeUtils.unescapeHtml4(name)));
        buffer.append("'>");
        buffer.append(StringEscapeUtils.escapeHtml4(iconLetter));
        buffer.append("</div>");

        return buffer.toString();
    }

    private static String escapeAttribute(String value) {
        // escapeHtml4 does not encode apostrophes, and the attributes here are single-quoted, so
        // apostrophes are replaced with a numeric entity as well.
        return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }
}
