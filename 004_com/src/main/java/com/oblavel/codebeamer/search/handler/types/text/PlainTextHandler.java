/*
 * Reads a stream as text in the handler's encoding and, when the text is non-empty, returns a
 * Lucene document with one analyzed "text" field. Empty content yields null instead of a document.
 * The encoding stays null until setEncoding is called.
 */
package com.oblavel.codebeamer.search.handler.types.text;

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
 * PlainTextHandler
 */
public class PlainTextHandler implements DocumentHandler
{
	/**
	 * Document encoding
	 */
	private String encoding = null;

	public PlainTextHandler()
	{
		super();
	}

	public Document getDocument(InputStream data) throws DocumentHandlerException
	{
		try
		{
			String body = Common.readFileToString(data, getEncoding());
			// Null or empty content returns null rather than an empty Document, so callers must
			// handle a null result.
			if (body == null || body.length() == 0)
			{
				return null;
			}

			Document doc = new Document();
			// Field.Store.NO means the body is indexed for search but not kept, so it cannot be
			// read back from a hit.
			doc.add(new Field("text", body, Field.Store.NO, Field.Index.ANALYZED));

			return doc;
		}
		catch (IOException e)
		{
			throw new DocumentHandlerException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.handler.DocumentHandler#getEncoding()
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.handler.DocumentHandler#setEncoding(java.lang.String)
	 */
	public void setEncoding(String enc)
	{
		// Blank input becomes null and other values are trimmed, e.g. "  " gives null and " UTF-8
		// " gives "UTF-8".
		this.encoding = StringUtils.trimToNull(enc);
	}

	public static void main(String[] args) throws Exception
	{
		PlainTextHandler handler = new PlainTextHandler();
		Document doc = handler.getDocument(new FileInputStream(new File(args[0])));
		System.out.println(doc);
	}

}
