package com.oblavel.codebeamer.controller.wiki.rtfeditor;

import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Converts between wiki markup and RTF (see {@link WikiToRtfConverterImpl}).
 */
public interface WikiToRtfConverter {

	/**
	 * Same conversion as the stream form, for RTF already held in memory.
	 */
	String rtfToWikiMarkup(byte[] rtf, CodeBeamerWikiContext context, String oldWikiMarkup);

	String rtfToWikiMarkup(InputStream input, CodeBeamerWikiContext context, String oldWikiMarkup);

	byte[] wikiMarkupToRtf(String wikiMarkup, CodeBeamerWikiContext context);

	/**
	 * Writes to the given stream, while the other form returns the RTF as bytes.
	 */
	void wikiMarkupToRtf(String wikiMarkup, CodeBeamerWikiContext context, OutputStream output) throws IOException;

	ExtendedWikiDocument rtfToExtendedDocument(InputStream rtfInput);

	ExtendedWikiDocument rtfToExtendedDocument(Reader rtfInput);

	ExtendedWikiDocument wikiToExtendedDocument(String wikiMarkup, CodeBeamerWikiContext context);
}
