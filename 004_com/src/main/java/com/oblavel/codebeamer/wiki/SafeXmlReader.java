package com.oblavel.codebeamer.wiki;

import java.io.StringReader;

import org.jdom.Verifier;

/**
 * Reader over text in which characters not allowed in XML are replaced in advance.
 *
 */
public class SafeXmlReader extends StringReader {

    public SafeXmlReader(String text) {
        // just get the filtered string instead of the original and pass to String Reader's constructor
        super(filter(text));
    }

    /** Replace all characters not allowed in XML by their hex code */
    protected static String filter(String text) {
        // Leaves spare capacity, because each replaced character grows into several hex digits.
        StringBuilder escaped = new StringBuilder(text.length() + 1000);
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int c = text.codePointAt(i);
            if (Verifier.isXMLCharacter(c)) {
                escaped.appendCodePoint(c);
            } else {
                // Characters rejected by the XML verifier are written as hex text of their code
                // point, so only allowed characters reach the reader.
                escaped.append(Integer.toHexString(c));
            }
        }
        return escaped.toString();
    }

}
