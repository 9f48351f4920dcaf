/*
 * Converts between wiki markup and RTF by passing content through a Swing text Document:
 * RTFEditorKit reads or writes the RTF side, and WikiEditorKit reads or writes wiki markup or
 * builds an ExtendedWikiDocument from the Document. Every public method creates fresh kits and
 * documents per call, so the only state shared between calls is the keepImageNames flag handed to
 * each WikiEditorKit. Checked IOException and BadLocationException are rethrown wrapped in
 * RuntimeException, and the streams or readers passed in are closed by the method that receives
 * them.
 */
package com.oblavel.codebeamer.controller.wiki.rtfeditor;

import com.oblavel.codebeamer.text.rtf.RTFEditorKit;
import com.oblavel.codebeamer.text.rtf.WikiEditorKit;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.io.IOUtils;

public class WikiToRtfConverterImpl implements WikiToRtfConverter {

	/**
	 * Passed unchanged to every WikiEditorKit this converter creates; stays false when the
	 * no-argument constructor is used.
	 */
	private boolean keepImageNames;

	public WikiToRtfConverterImpl() {
		super();
	}

	public WikiToRtfConverterImpl(boolean keepImageNames) {
		this();
		this.keepImageNames = keepImageNames;
	}

	@Override
	public String rtfToWikiMarkup(byte[] rtf, CodeBeamerWikiContext context, String oldWikiMarkup) {
		// The wrapping stream is closed by the stream variant, so nothing is left open here.
		return rtfToWikiMarkup(new ByteArrayInputStream(rtf), context, oldWikiMarkup);
	}

	@Override
	public String rtfToWikiMarkup(InputStream input, CodeBeamerWikiContext context, String oldWikiMarkup) {
		try {
			RTFEditorKit rtfKit = new RTFEditorKit();

			Document doc = rtfKit.createDefaultDocument();
			Document oldDoc = rtfKit.createDefaultDocument();

			try {
				WikiEditorKit wikiEditorKit = new WikiEditorKit(context, keepImageNames);

				rtfKit.read(input, doc, 0);
				// Input is closed as soon as parsing ends; the finally block closes it again so it
				// is also released when parsing throws.
				IOUtils.closeQuietly(input);

				// The old markup is parsed only to reach its "StoredObjects" property; when it is
				// null the new document keeps whatever the RTF read left there.
				if (oldWikiMarkup != null) {
					StringReader reader = new StringReader(oldWikiMarkup);
					wikiEditorKit.read(reader, oldDoc, 0);

					// copy stored objects from old document to new document
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> storedObjects = (Hashtable<String, Object>) oldDoc.getProperty("StoredObjects");
					doc.putProperty("StoredObjects", storedObjects);
				}

				StringWriter output = new StringWriter();
				wikiEditorKit.write(output, doc, 0, -1);

				return output.toString().trim();
			} catch (BadLocationException ex) {
				throw new RuntimeException(ex);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	@Override
	public byte[] wikiMarkupToRtf(String wikiMarkup, CodeBeamerWikiContext context) {
		// Renders into a temporary file and reads it back into a byte array; the delegate closes
		// the stream, so the file is flushed before it is read.
		try {
			File tmpFile = File.createTempFile("cbwiki", ".rtf");

			try {
				OutputStream output = new BufferedOutputStream(new FileOutputStream(tmpFile));
				wikiMarkupToRtf(wikiMarkup, context, output);
				return Common.readFileToByteArray(tmpFile);
			} finally {
				// Runs even when conversion fails, so no temporary file is left behind.
				tmpFile.delete();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void wikiMarkupToRtf(String wikiMarkup, CodeBeamerWikiContext context, OutputStream output) throws IOException {
		WikiEditorKit wikiEditorKit = new WikiEditorKit(context, keepImageNames);
		RTFEditorKit rtfKit = new RTFEditorKit();

		Document doc = wikiEditorKit.createDefaultDocument();
		try {
			// Null markup is treated as an empty document rather than failing.
			StringReader input = new StringReader(wikiMarkup == null ? "" : wikiMarkup);
			wikiEditorKit.read(input, doc, 0);
			input = null;
			rtfKit.write(output, doc, 0, 0);
		} catch (BadLocationException ex) {
			throw new RuntimeException(ex);
		} finally {
			// The caller's output stream is always closed here, on success or failure, so nothing
			// more can be written to it afterwards.
			IOUtils.closeQuietly(output);
		}
	}

	@Override
	public ExtendedWikiDocument rtfToExtendedDocument(InputStream rtfInput) {
		RTFEditorKit rtfKit = new RTFEditorKit();
		Document doc = rtfKit.createDefaultDocument();
		try {
			// No wiki context is available when starting from RTF, so null is passed to the kit.
			WikiEditorKit wikiEditorKit = new WikiEditorKit(null, keepImageNames);

			rtfKit.read(rtfInput, doc, 0);
			return wikiEditorKit.writeExtendedDocument(doc);
		} catch (BadLocationException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(rtfInput);
		}
	}

	@Override
	public ExtendedWikiDocument rtfToExtendedDocument(Reader rtfInput) {		
		RTFEditorKit rtfKit = new RTFEditorKit();
		Document doc = rtfKit.createDefaultDocument();
		try {
			WikiEditorKit wikiEditorKit = new WikiEditorKit(null,keepImageNames);

			rtfKit.read(rtfInput, doc, 0);
			return wikiEditorKit.writeExtendedDocument(doc);
		} catch (BadLocationException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(rtfInput);
		}
	}

	@Override
	public ExtendedWikiDocument wikiToExtendedDocument(String wikiMarkup, CodeBeamerWikiContext context) {
		WikiEditorKit wikiEditorKit = new WikiEditorKit(context, keepImageNames);
		Document doc = wikiEditorKit.createDefaultDocument();
		try {
			StringReader input = new StringReader(wikiMarkup == null ? "" : wikiMarkup);
			wikiEditorKit.read(input, doc, 0);
			return wikiEditorKit.writeExtendedDocument(doc);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (BadLocationException ex) {
			throw new RuntimeException(ex);
		}
	}
}
