package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class WikiUtils {

	/**
	 * Returns true if the part after the first ':' (up to an optional '/' or '#') is a number.
	 */
	public static boolean isWellFormattedInterwikiLink(String link) {
		// For "WIKIPAGE: 42/x#y" the text after the first ':' is trimmed to "42/x#y" and then cut
		// to "42".
		String docName = StringUtils.trim(StringUtils.substringAfter(link, ":"));
		if (StringUtils.contains(docName, "/")) {
			docName = StringUtils.substringBefore(docName, "/");
		}
		if (StringUtils.contains(docName, "#")) {
			docName = StringUtils.substringBefore(docName, "#");
		}
		// An empty id is rejected explicitly; for example, "WIKIPAGE:#a" gives an empty id and
		// returns false.
		return StringUtils.isNotEmpty(docName) && StringUtils.isNumeric(docName);
	}

	/**
	 * Converts a Codebeamer object to the associated group type.
	 *
	 * @param object
	 * @return the associated group type
	 */
	public static Integer objectToGroupType(final IdentifiableDto object) {
		return GroupTypeClassUtils.objectToGroupType(object);
	}
	
	/**
	 * Returns the group type for the given interwiki reference type.
	 * @param interwikiReferenceType interwiki link to an other object, e.g. "WIKIPAGE"
	 * @return the associated group type, or 0 if there is none
	 */
	public static int interwikiReferenceTypeToGroupType(String interwikiReferenceType) {
		Integer typeId = InterwikiReferenceTypeDescriptor.getGroupType(interwikiReferenceType);
		// A type with no known group type maps to 0, so callers must treat 0 as "none".
		return typeId != null ? typeId.intValue() : 0;
	}
	
	/**
	 * Creates a JDOM Element that contains the given message.
	 * @param message the message as the text of the returned element
	 * @return the JDOM Element
	 */
	public static Element createDirectDomElement(final String message) {
		return new Element("span").setText(message);
	}

	/**
	 * Creates a JDOM Element that contains the given error message.
	 * @param error the error as the text of the returned element
	 * @return the JDOM Element
	 */
	public static Element createErrorDomElement(final String error) {
		// The "wiki-error" class lets rendered errors be styled apart from normal text.
		return new Element("span").setAttribute("class","wiki-error").setText(error);
	}
	
	/**
	 * This method ensures that the output String has only valid XML unicode characters as specified
	 * by the XML 1.0 standard. This method
	 * will return an empty String if the input is null or empty.
	 *
	 * @param in The String whose non-valid characters we want to remove.
	 * @return The in String, stripped of non-valid characters.
	 */
	public static String stripNonValidXMLCharacters(final String in) {
	    StringBuffer out = new StringBuffer(); // Used to hold the output.
	    int current; // Used to reference the current character.

	    // Null and empty input both give "", never null.
	    if (in == null || ("".equals(in))) {
			return ""; // vacancy test.
		}

	    for (int i = 0; i < in.length(); i += Character.charCount(current)) {
	        current = in.codePointAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
	        // Tab, line feed, carriage return and the allowed ranges are kept; all other control
	        // characters are dropped.
	        if ((current == 0x9) ||
	            (current == 0xA) ||
	            (current == 0xD) ||
	            ((current >= 0x20) && (current <= 0xD7FF)) ||
	            ((current >= 0xE000) && (current <= 0xFFFD)) ||
	            ((current >= 0x10000) && (current <= 0x10FFFF))) {
	            out.appendCodePoint(current);
	        }
	    }
	    return out.toString();
	}
}
