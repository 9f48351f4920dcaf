package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for rewriting images in the HTML code of an email.
 * 
 *
 */
public class ImageHTMLRewriter {

	/**
	 * Rewrites each <img> tag: wiki image sources get the host URL prefixed, and every other image
	 * is replaced by a 16x16 placeholder, because mail clients cannot load them.
	 */
	public static final String rewriteImgs(String originalHtml) {
		StringBuffer buffer = new StringBuffer(originalHtml);
		int fromIndex = 0;
		while (true) {
			int imgStartIndex = caseInsensitiveIndexOf(buffer, "<img ", fromIndex);
			if (imgStartIndex == -1) {
				return buffer.toString();
			}
			// 5 is the length of "<img ", so attribute searches start just after the tag name.
			int imgAttributesStartIndex = imgStartIndex + 5;
			int imgEndIndex = caseInsensitiveIndexOf(buffer, ">", imgStartIndex);
			String imgElement = buffer.substring(imgStartIndex, imgEndIndex + 1);
			
			// Searching resumes one character after the tag start, because the insertions below
			// shift later text; the same tag is not matched again.
			fromIndex = imgStartIndex + 1;

			if (imgElement.indexOf("/wiki/images/") != -1 && imgElement.indexOf("inline_image.gif") == -1) {
				// Wiki images are in the CodeBeamer domain, so we add the necessary prefix of the host part of the URL.
				// Exception: inline_image.gif should not be handled this way.
				buffer.insert(caseInsensitiveIndexOf(buffer, "src=\"", imgAttributesStartIndex) + 5, Config.getCodeBeamerHostUrl());
			} else {
				rewriteAttribute(buffer, imgAttributesStartIndex, imgEndIndex, "src", Config.getCodeBeamerBaseUrl() + "/images/not_available.gif");
				rewriteAttribute(buffer, imgAttributesStartIndex, imgEndIndex, "title", "Remote image available only when using the web user interface.");
				rewriteAttribute(buffer, imgAttributesStartIndex, imgEndIndex, "width", "16");
				rewriteAttribute(buffer, imgAttributesStartIndex, imgEndIndex, "height", "16");
			}
		}
	}
	
	protected static final void rewriteAttribute(StringBuffer buffer, int attributesStartIndex, int attributesEndIndex, String attributeName, String newAttributeValue) {
		// The search is limited to this tag, whose end is looked up again because earlier
		// rewrites may have shifted it.
		int attributeStartIndex = caseInsensitiveIndexOf(buffer, attributeName, attributesStartIndex);
		int currentAttributesEndIndex = caseInsensitiveIndexOf(buffer, ">", attributesStartIndex);
		if (currentAttributesEndIndex != -1 && attributeStartIndex > currentAttributesEndIndex) {
			attributeStartIndex = -1;
		}
		
		if (attributeStartIndex != -1) {
			// Attribute is already present, we only need to rewrite it
			
			String[] quoteStrs = new String[]{"\"", "'"};
			
			int valueOpeningQuoteIndex = caseInsensitiveIndexOf(buffer, quoteStrs, attributeStartIndex);
			if (valueOpeningQuoteIndex == -1) {
				return;
			}
			int valueClosingQuoteIndex = caseInsensitiveIndexOf(buffer, quoteStrs, valueOpeningQuoteIndex + 1);
			if (valueClosingQuoteIndex == -1) {
				return;
			}
			// Only the text between the quotes is replaced; the quotes stay as they were.
			buffer.replace(valueOpeningQuoteIndex + 1, valueClosingQuoteIndex, newAttributeValue);
		} else {
			// Attribute has to be added
			
			buffer.insert(attributesStartIndex, attributeName + "=\"" + newAttributeValue + "\" ");
		}
	}

	protected static int caseInsensitiveIndexOf(StringBuffer buffer, String searchStr, int fromIndex) {
		// The buffer is lower-cased but the search string is not, so search strings must be given
		// in lower case to match.
		String lowerCaseStr = buffer.toString().toLowerCase();
		int index = StringUtils.indexOf(lowerCaseStr, searchStr, fromIndex);
		return index;
	}
	
	protected static int caseInsensitiveIndexOf(StringBuffer buffer, String[] searchStrs, int fromIndex) {
		String lowerCaseStr = buffer.toString().toLowerCase();
		int index = StringUtils.indexOfAny(StringUtils.substring(lowerCaseStr, fromIndex), searchStrs);
		// The index found in the substring is shifted back by fromIndex so it points into the
		// whole buffer.
		return index != -1 ? fromIndex + index : -1;
	}
}
