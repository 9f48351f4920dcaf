package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * Utility functions for Wiki operations.
 */
public class WikiUtils {

	/**
	 * Checks if the id part of a wiki link has a properly formatted id like:<ul>
	 * <li>[type:]id/vid#fragment</li>
	 * <li>id can only be a global id and therefore is numeric</li>
	 * <li>vid and fragment parts are ignored</li></ul>
	 */
	public static boolean isWellFormattedInterwikiLink(String text) {
		// The type part before the first ':' is removed. Text with no ':' leaves nothing, so the
		// link is reported as not well formatted.
		String idString = StringUtils.trim( StringUtils.substringAfter(text, ":") ); //throw out type info
		//if v is provided then we would check only the global id part
		if (StringUtils.contains(idString, "/")) {
			idString = StringUtils.substringBefore(idString, "/");
		}
		//we do not care about fragment
		if (StringUtils.contains(idString, "#")) {
			idString = StringUtils.substringBefore(idString, "#");
		}
		// isNumeric accepts digits only, so a sign, a decimal point or inner spaces make the id
		// invalid; "issue:1234/5#x" is accepted.
		return StringUtils.isNotEmpty(idString) && StringUtils.isNumeric(idString);
	}

	/** Redirector method to {@link GroupTypeClassUtils#objectToGroupType(IdentifiableDto)} */
	public static Integer objectToGroupType(IdentifiableDto obj) {
		return GroupTypeClassUtils.objectToGroupType(obj);
	}

	/** Convert a text interwiki type to the group type int, return 0 if not found */
	public static int interwikiReferenceTypeToGroupType(String interwikiReferenceType) {
		Integer typeId = InterwikiReferenceTypeDescriptor.getGroupType(interwikiReferenceType);
		
		// An unknown type is mapped to 0 rather than null, so callers can compare it as a plain
		// int.
		return typeId != null ? typeId : 0;
	}

	/** Helper method for producing a span element with the given text */
	public static Element createDirectDomElement(String text) {
		Element resultElement = new Element("span").setText(text);
		return resultElement;
	}

	/** Helper method to display an error */
	public static Element createErrorDomElement(String errorText) {
		Element resultElement = new Element("span").setAttribute("class", "wiki-error").setText(errorText);
		return resultElement;
	}

}
