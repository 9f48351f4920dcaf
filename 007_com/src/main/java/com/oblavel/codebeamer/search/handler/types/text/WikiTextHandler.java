/*
 * Indexes wiki markup text. It reads the stream like PlainTextHandler but defaults to UTF-8, then
 * replaces typographic quote and prime characters and common wiki markup symbols with spaces
 * before adding the result as an unstored, analyzed "text" field. Replacing with spaces rather
 * than deleting keeps neighbouring words apart.
 */
package com.oblavel.codebeamer.search.handler.types.text;

import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Wiki Text handler
 * 
 */
public class WikiTextHandler extends PlainTextHandler {
	
	/**
	 * Each entry is replaced by the entry at the same index in replacements, and
	 * StringUtils.replaceEach needs both arrays to have equal length. Only the double "__" is
	 * listed, so a single underscore, as in "my_var", is kept.
	 */
	private static final String wikiMarkups[] = 
		new String[] {"[",    "]",    "{",    "}",    "(",    ")",    "|",    "*",    "__",    "!",    "#"    };
	private static final String replacements[] = 
		new String[] {" ",    " ",    " ",    " ",    " ",    " ",    " ",    " ",    " ",     " ",    " "    };

	private static final String specialCharacters[] = 
		new String[] {"‘",    "’",    "‚",    "‛",    "“",    "”",    "„",    "′",    "″",     "‹",    "›"    };
	private static final String specialCharacterReplacements[] = 
		new String[] {" ",    " ",    " ",    " ",    " ",    " ",    " ",    " ",    " ",     " ",    " "    };

	public WikiTextHandler() {
		super();
        // Default encoding for wiki text; a later setEncoding call can still change it.
        setEncoding( "UTF-8" );
	}
	
	@Override
	public Document getDocument(InputStream is) throws DocumentHandlerException {
		
        try {
            String body = Common.readFileToString( is, getEncoding() );
            if( body != null && body.length() != 0 ) {
            	Document doc = new Document();
            	doc.add(new Field("text", stripWikiMarkup(body), new FieldTypeBuilder().store(false).analyzed(true).build()));
            	return doc;
            }
            /*
             * Return null if we didn't get any text.
             */
            return null;
		} catch (IOException e) {
			throw new DocumentHandlerException(e);
		}
	}
	
	private String stripWikiMarkup(String body) {
		// Two single-pass replacements are made, quotes first and then markup; for example,
		// "[[Page]] __bold__" becomes "  Page    bold ".
		String withoutSpecialCharacters = StringUtils.replaceEach(body, specialCharacters, specialCharacterReplacements);
		
		return StringUtils.replaceEach(withoutSpecialCharacters, wikiMarkups, replacements);
	}

}
