package com.oblavel.codebeamer.search.handler.types.pdf;

import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;

/**
 * Handles PDF documents extracting their textual content.
 *
 * See LucenePDFDocument.getDocument(...)
 *
 */
public class PDFBoxPDFHandler implements DocumentHandler
{
	/**
	 * Parses a PDF itself and puts body text plus author, title, keywords and subject into the
	 * "text" field.
	 */
	public PDFBoxPDFHandler()
	{
		super();
	}

	/**
	 * Closes both the input stream and the parsed document, even when parsing or extraction fails.
	 */
	public Document getDocument(InputStream is) throws DocumentHandlerException
	{
		PDDocument pdDoc = null;
		try
		{
			pdDoc = parseDocument(is);
			return processDocument(pdDoc);
		}
		catch (IOException e)
		{
			throw new DocumentHandlerException(e);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
					//ignore
				}
			}
			if (pdDoc != null)
			{
				try
				{
					// processDocument has already closed this document; it is closed again here
					// for the case where processDocument was never reached.
					pdDoc.close();
				}
				catch (IOException ex)
				{
					//ignore
				}
			}
		}
	}

	private Document processDocument(PDDocument pdDoc) throws DocumentHandlerException
	{
		// Add the document fields
		String docText = null;
		// We need an extra try/catch here, since if we get an exception here
		// we still want to try and close the PD document.
		try
		{
			PDFTextStripper stripper = new PDFTextStripper();
			// PDFBox: Setting the line separator to something other than null
			// has the side effect that the line information is retained
			stripper.setLineSeparator("\n");
			docText = stripper.getText(pdDoc);
			// Necessary to get rid of the resources used by PDFTextStripper
			stripper.resetEngine();
		}
		catch (IOException e)
		{
			throw new DocumentHandlerException(e);
		}

		Document doc = new Document();
		if (docText != null && docText.length() != 0)
		{
			// Body text is indexed but not stored, while the metadata fields below are stored too.
			doc.add(new Field("text", docText, Field.Store.NO, Field.Index.ANALYZED));
		}

		try
		{
			// Metadata is read after the text is extracted and before the document is closed in
			// the finally block below.
			PDDocumentInformation docInfo = pdDoc.getDocumentInformation();
			String author = docInfo.getAuthor();
			String title = docInfo.getTitle();
			String keywords = docInfo.getKeywords();
			String summary = docInfo.getSubject();

			if (author != null && author.length() != 0)
			{
				// All metadata goes into the same "text" field, so a search on "text" also matches
				// author, title, keywords and subject.
				doc.add(new Field("text", author, Field.Store.YES, Field.Index.ANALYZED));
			}
			if (title != null && title.length() != 0)
			{
				doc.add(new Field("text", title, Field.Store.YES, Field.Index.ANALYZED));
			}
			if (keywords != null && keywords.length() != 0)
			{
				doc.add(new Field("text", keywords, Field.Store.YES, Field.Index.ANALYZED));
			}
			if (summary != null && summary.length() != 0)
			{
				doc.add(new Field("text", summary, Field.Store.YES, Field.Index.ANALYZED));
			}
		}
		catch (Exception e)
		{
			throw new DocumentHandlerException(e);
		}
		finally
		{
			if (pdDoc != null)
			{
				try
				{
					pdDoc.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
		}

		// return the created Lucene document
		return doc;
	}

	/**
	 * The parser reads the whole stream, and the caller must close the returned document.
	 */
	private static PDDocument parseDocument(InputStream is) throws IOException
	{
		PDFParser parser = new PDFParser(is);
		parser.parse();
		return parser.getPDDocument();
	}

	public void setEncoding(String enc)
	{
		//ignore
	}

	public String getEncoding()
	{
		return null;
	}

    //simple test method
    public static void main(String[] args) throws Exception
    {
        String fnm = args[0];
        File file = new File(fnm);
        long start_time = System.currentTimeMillis();
        PDFBoxPDFHandler handler = new PDFBoxPDFHandler();
        Document doc = handler.getDocument(new FileInputStream(file));
        long end_time = System.currentTimeMillis();
        System.out.println("Time (secs) " + (end_time - start_time)/1000 + " size: " + NumberFormat.getInstance().format(file.length()) + "\n" + doc);
    }

}
