/*
 * Swing editor kit for the "text/wiki" content type. Reading from a Reader fills a StyledDocument
 * through WikiReader, and writing serializes the document through WikiGenerator. Both use the wiki
 * context given to the constructor.
 */
package com.oblavel.codebeamer.text.rtf;

import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class WikiEditorKit extends StyledEditorKit
{
	private CodeBeamerWikiContext wikiContext;

	public WikiEditorKit( CodeBeamerWikiContext wikiContext )
	{
		this.wikiContext = wikiContext;
	}

	@Override
	public String getContentType()
	{
		return "text/wiki";
	}

	@Override
	public void read( InputStream in, Document doc, int pos ) throws IOException, BadLocationException
	{
		// Reading from a byte stream does nothing; content is read through a Reader
	}

	@Override
	public void write( Writer out, Document doc, int pos, int len )
				 throws IOException, BadLocationException
	{
		// The whole document is written; pos and len are not passed on.
		WikiGenerator generator = new WikiGenerator( out, wikiContext );
		generator.writeDocument( doc );
	}

	@Override
	public void read( Reader in, Document doc, int pos )
					throws IOException, BadLocationException
	{
		// The cast requires a StyledDocument, so any other Document type throws
		// ClassCastException.
		WikiReader reader = new WikiReader( (StyledDocument)doc, wikiContext );
		reader.readFromReader( in );

		// pos is not used, so the reader decides where content goes in the document.
		reader.close();
	}

}
