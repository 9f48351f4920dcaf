package com.oblavel.codebeamer.text.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

/**
 * Reads RTF into a styled document with {@link RTFReader} and writes it with
 * {@link RTFGenerator}, keeping lists, tables, borders and pictures; other documents are left to
 * the JDK's RTF kit.
 */
public class RTFEditorKit extends javax.swing.text.rtf.RTFEditorKit {

	private static final long serialVersionUID = 1L;

	@Override
	public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
		// Only styled documents can hold the styles, lists and tables read here; other documents
		// go to the JDK reader.
		if (doc instanceof StyledDocument) {
			// RTFReader always appends at the end of the document, so pos has no effect.
			new RTFReader((StyledDocument) doc).readFromStream(in);
		} else {
			super.read(in, doc, pos);
		}
	}

	@Override
	public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
		if (doc instanceof StyledDocument) {
			// Same as the stream variant: the text is appended at the end, whatever pos is.
			new RTFReader((StyledDocument) doc).readFromReader(in);
		} else {
			super.read(in, doc, pos);
		}
	}

	/**
	 * Writes the whole document (pos and len are not used).
	 */
	@Override
	public void write(OutputStream out, Document doc, int pos, int len) throws IOException, BadLocationException {
		if (doc instanceof StyledDocument) {
			new RTFGenerator(doc, out).writeDocument();
		} else {
			super.write(out, doc, pos, len);
		}
	}
}
