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
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * This class implements a plugin for indexing Portable Document Format (PDF)
 * files.  It does this using the PDFBox library.  It extracts the information
 * from the document and returns a org.apache.lucene.document.Document object
 * to be added to the Lucene index.
 */
public class PDFBoxPDFHandler implements DocumentHandler
{
	public PDFBoxPDFHandler()
	{
		;
	}

	/**
	 * Parses the stream into a PDDocument and converts it; both the input stream and the
	 * PDDocument are closed on every path, and close failures are ignored so they never hide the
	 * real result or exception.
	 */
	public Document getDocument(InputStream pdfdoc) throws DocumentHandlerException
	{
		PDDocument pdDoc = null;

		try
		{
			pdDoc = parseDocument(pdfdoc);
			return processDocument(pdDoc);
		}
		catch (IOException excep)
		{
			throw new DocumentHandlerException(excep);
		}
		finally {
			if (pdfdoc != null) {
				try {
					pdfdoc.close();
				} 
				catch (IOException ignore)
				{ }
			}
			// processDocument also closes pdDoc, so this second close runs on an already closed
			// document; it is kept for the case where parsing succeeded but conversion never
			// reached its own finally.
			if (pdDoc != null) {	
				try {
					pdDoc.close();
				} 
				catch (IOException ignore)
				{ }
			}
		}	
	}

	/**
	 * Extracts the text and the document properties of the PDF document into a Lucene document.
	 * The PDF document is closed afterwards.
	 * @return the Lucene document
	 */
	private Document processDocument(PDDocument pddoc) throws DocumentHandlerException
	{
		String docText = null;

		try
		{
			PDFTextStripper stripper = new PDFTextStripper();
			// A fixed "\n" separator makes the extracted text independent of the platform line
			// separator.
			stripper.setLineSeparator("\n");
			docText = stripper.getText(pddoc);
			// reset for new document.
			stripper.resetEngine();
		}
		catch ( IOException excep )
		{
			throw new DocumentHandlerException( excep );
		}

		Document doc = new Document();

		// Empty or null extracted text adds no body field, so a PDF with only metadata still
		// yields a document.
		if (docText != null && docText.length() != 0)
			doc.add(new Field("text", docText, Field.Store.NO, Field.Index.ANALYZED));

		/*
			Get the document and extract the properties.
		*/

		try
		{
			PDDocumentInformation docInfo = pddoc.getDocumentInformation();

			String author = docInfo.getAuthor();
			String title = docInfo.getTitle();
			String keywords = docInfo.getKeywords();
			String summary = docInfo.getSubject();
			
			// All metadata values go into the same "text" field as the body, but stored, so
			// author, title, keywords and subject are searchable together with the content.
			if (author != null && author.length() != 0) {
				doc.add(new Field("text", author, Field.Store.YES, Field.Index.ANALYZED));
			}

			if (title != null && title.length() != 0) {
				doc.add(new Field("text", title, Field.Store.YES, Field.Index.ANALYZED));
			}

			if (keywords != null && keywords.length() != 0) {
				doc.add(new Field("text", keywords, Field.Store.YES, Field.Index.ANALYZED));
			}

			if (summary != null && summary.length() != 0) {
				doc.add(new Field("text", summary, Field.Store.YES, Field.Index.ANALYZED));
			}
		}
		catch (Exception excep)
		{
			throw new DocumentHandlerException(excep);
		}
		finally
		{
			// Make sure that the PDDocument is closed
			if ( pddoc != null )
			{
				try
				{
					pddoc.close();
				}
				// Ignore this - we cannot do anything here.
				catch ( IOException excep )
				{
				}
			}
		}

		return doc;
	}

	/**
	 * Parse a PDF document, producing a PDDocument instance.
	 * @param bStream InputStream which contains the PDF document
	 * @return a PDDocument instance which represents the document
	 */
	private static PDDocument parseDocument(InputStream bStream) throws IOException
	{
		// Parsing reads the whole stream; the caller closes the stream, not this method.
		PDFParser p = null;
		p = new PDFParser(bStream);
		p.parse();
		return p.getPDDocument();
	}

	/**
	 * This method has no effect - you cannot set an encoding for PDF files.
	 */
	public void setEncoding(String encoding) { }

	/**
	 * This always returns null - you cannot get the encoding for a PDF file.
	 */
	public String getEncoding() { return null; }

	public static void main(String args[]) throws Exception
	{
		String fnm = args[0];
		File file = new File(fnm);
		long start_time = System.currentTimeMillis();
		PDFBoxPDFHandler handler = new PDFBoxPDFHandler();
		// The elapsed time is whole seconds from integer division, so a 900 ms run prints 0.
		Document doc = handler.getDocument(new FileInputStream(file));
		long end_time = System.currentTimeMillis();
		System.out.println("Time (secs) " + (end_time - start_time) / 1000 +
				" size: " + NumberFormat.getInstance().format(file.length()) + "\n" + doc.getFieldable("text"));
	}

}
