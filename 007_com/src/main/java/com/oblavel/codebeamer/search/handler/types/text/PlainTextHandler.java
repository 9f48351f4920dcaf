/*
 * Indexes a plain text stream as a Lucene Document. The whole stream is read into one string using
 * the configured encoding and, when that string is non-empty, added as an unstored, analyzed
 * "text" field. Subclasses reuse the encoding state through getEncoding.
 */
package com.oblavel.codebeamer.search.handler.types.text;

import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Plain text handler
 * 
 */
public class PlainTextHandler implements DocumentHandler {
	
	/**
	 * Null until setEncoding receives a non-blank value; passed as-is to Common.readFileToString.
	 */
	private String encoding = null;
	
	@Override
	public Document getDocument(InputStream is) throws DocumentHandlerException {
		
        try {
            String body = Common.readFileToString( is, getEncoding() );
            // Empty input yields null rather than an empty Document, so callers must check for
            // null.
            if( body != null && body.length() != 0 ) {
            	Document doc = new Document();
            	doc.add(new Field("text", body, new FieldTypeBuilder().store(false).analyzed(true).build()));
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

	@Override
	public String getEncoding() {
		return encoding;	
	}

	@Override
	public void setEncoding( final String enc ) {
        // Blank input resets the encoding to null: "  " gives null, and " UTF-8 " gives "UTF-8".
        encoding = StringUtils.trimToNull( enc );
	}
	
	public static void main(String[] args) throws Exception {

		PlainTextHandler handler = new PlainTextHandler();
		Document doc = handler.getDocument( new FileInputStream(new File(args[0])) );
			
		System.out.println(doc);
	}

}
