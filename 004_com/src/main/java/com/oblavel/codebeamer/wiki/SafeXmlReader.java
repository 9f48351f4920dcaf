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
        for (char c : text.toCharArray()) {
            if (Verifier.isXMLCharacter(c)) {
                escaped.append(c);
            } else {
                // Characters rejected by the XML verifier are written as hex text of their (byte)
                // cast, so only allowed characters reach the reader.
                escaped.append(Integer.toHexString((byte) c));
            }
        }
        return escaped.toString();
    }

}
