/*
 * Shared base for OOXML handlers, offering a regex helper that strips XML tags.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

public abstract class Office2007Handler extends AbstractOfficeHandler {

    protected String removeXmlTags(String xml) {
        return xml.replaceAll("\\<.*?>", "");
    }

}
