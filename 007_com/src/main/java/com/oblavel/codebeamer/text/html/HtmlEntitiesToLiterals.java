/*
 * Decodes a fixed set of HTML entities in a string into plain characters or ASCII text. A static
 * block fills one shared map when the class loads. It uses put for literal strings and addAccent
 * for single characters given by an octal code. replaceLiterals then walks that map and replaces
 * every occurrence of each entity key. put is package-visible, so code in the same package can add
 * or overwrite mappings later, and every later call then sees them.
 */
package com.oblavel.codebeamer.text.html;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/** Converts HTML entities to literals. */
public class HtmlEntitiesToLiterals {

    /** Maps HTML entities to their literal values. */
    private static Map<String, String> entitiesToLiterals = new HashMap<String, String>();

    static {
        // Both the named and the numeric form of the non-breaking space become an ordinary space.
        put("&nbsp;", " ");
        put("&#160;", " ");
        put("&quot;", "\"");
        put("&amp;", "&");
        put("&lt;", "<");
        put("&gt;", ">");

        put("&copy;", "(c)");
        put("&reg;", "(r)");

        put("&#8482;", "(t)"); // trademark
        put("&euro;", "€");    // euro
        put("&#36;", "$");    // dollar
        put("&#37;", "%");    // percentage

        // ISO-8859 symbols
        addAccent(242, "&cent;");
        // For example, 243 read as octal is 2*64 + 4*8 + 3 = 163, which is "£".
        addAccent(243, "&pound;");
        addAccent(244, "&curren;");
        addAccent(245, "&yen;");
        addAccent(260, "&deg;");
        addAccent(274, "&frac14;");
        addAccent(274, "&OElig;");
        addAccent(275, "&frac12;");
        addAccent(275, "&oelig;");
        addAccent(276, "&frac34;");
        addAccent(276, "&Yuml;");

        addAccent(241, "&iexcl;");
        addAccent(253, "&laquo;");
        addAccent(273, "&raquo;");
        addAccent(277, "&iquest;");

        // ISO-8859-1 accented letters
        addAccent(300, "&Agrave;");
        // Capitals run from 300 to 337 octal, so 301 is 193, "Á".
        addAccent(301, "&Aacute;");
        addAccent(302, "&Acirc;");
        addAccent(303, "&Atilde;");
        addAccent(304, "&Auml;");
        addAccent(305, "&Aring;");
        addAccent(306, "&AElig;");
        addAccent(307, "&Ccedil;");
        addAccent(310, "&Egrave;");
        addAccent(311, "&Eacute;");
        addAccent(312, "&Ecirc;");
        addAccent(313, "&Euml;");
        addAccent(314, "&Igrave;");
        addAccent(315, "&Iacute;");
        addAccent(316, "&Icirc;");
        addAccent(317, "&Iuml;");

        addAccent(320, "&ETH;");
        addAccent(321, "&Ntilde;");
        addAccent(322, "&Ograve;");
        addAccent(323, "&Oacute;");
        addAccent(324, "&Ocirc;");
        addAccent(325, "&Otilde;");
        addAccent(326, "&Ouml;");
        addAccent(330, "&Oslash;");
        addAccent(331, "&Ugrave;");
        addAccent(332, "&Uacute;");
        addAccent(333, "&Ucirc;");
        addAccent(334, "&Uuml;");
        addAccent(335, "&Yacute;");
        addAccent(336, "&THORN;");
        addAccent(337, "&szlig;");

        // Each lowercase code is its capital's code plus 40 octal: 340 is 224, "à", against 300,
        // which is 192, "À".
        addAccent(340, "&agrave;");
        addAccent(341, "&aacute;");
        addAccent(342, "&acirc;");
        addAccent(343, "&atilde;");
        addAccent(344, "&auml;");
        addAccent(345, "&aring;");
        addAccent(346, "&aelig;");
        addAccent(347, "&ccedil;");
        addAccent(350, "&egrave;");
        addAccent(351, "&eacute;");
        addAccent(352, "&ecirc;");
        addAccent(353, "&euml;");
        addAccent(354, "&igrave;");
        addAccent(355, "&iacute;");
        addAccent(356, "&icirc;");
        addAccent(357, "&iuml;");

        addAccent(360, "&eth;");
        addAccent(361, "&ntilde;");
        addAccent(362, "&ograve;");
        addAccent(363, "&oacute;");
        addAccent(364, "&ocirc;");
        addAccent(365, "&otilde;");
        addAccent(366, "&ouml;");
        addAccent(370, "&oslash;");
        addAccent(371, "&ugrave;");
        addAccent(372, "&uacute;");
        addAccent(373, "&ucirc;");
        addAccent(374, "&uuml;");
        addAccent(375, "&yacute;");
        addAccent(376, "&thorn;");
        addAccent(377, "&yuml;");
    }

    /**
     * A second put with the same key replaces the earlier literal, because the map keeps one value
     * per entity.
     */
    static void put(String entity, String literal) {
        entitiesToLiterals.put(entity, literal);
    }

    /**
     * @param literalCode the character code, written with octal digits
     * @param entity the HTML entity
     */
    private static void addAccent(int literalCode, String entity) {
        // The code is read as octal, so addAccent(351, "&eacute;") gives character 0351, which is
        // 233, "é".
        entitiesToLiterals.put(entity, String.valueOf((char)Integer.parseInt(String.valueOf(literalCode), 8)));
    }

    public static String replaceLiterals(String txt) {
        // Null, empty and whitespace-only input is returned as it came, without scanning the map.
        if (txt == null || StringUtils.isBlank(txt)) {
            return txt;
        }

        // Each entity is replaced in turn in HashMap order, so a decoded "&amp;" followed by an
        // entity name may or may not be decoded again.
        for (Entry<String, String> entry : entitiesToLiterals.entrySet()) {
            String entity = entry.getKey();
            String literal =entry.getValue();
            // String.replace swaps every non-overlapping occurrence as plain text, not as a regex.
            // For example, "Caf&eacute; &amp; bar" becomes "Café & bar" once both entries have
            // run. Entities that are not in the map, such as "&hellip;", stay as written.
            txt = txt.replace(entity, literal);
        }

        // Text that holds none of the keys comes back with the same content.
        return txt;
    }

}
