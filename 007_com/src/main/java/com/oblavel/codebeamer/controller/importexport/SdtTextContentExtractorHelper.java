/*
 * Normalizes extracted SDT text: null or empty becomes "", and the listed typographic double
 * quotes become a plain ASCII double quote.
 */
package com.oblavel.codebeamer.controller.importexport;

import org.apache.commons.lang.StringUtils;

public class SdtTextContentExtractorHelper {
    private SdtTextContentExtractorHelper() {
    }

    public static String cleanText(String text) {
        if (StringUtils.isEmpty(text)) {
            text = "";
        }
        // replace: „”“ -> ==> " <==
        text = text.replaceAll("\u201e|\u201d|\u201c|\u201f", "\"");
        return text;
    }
}
