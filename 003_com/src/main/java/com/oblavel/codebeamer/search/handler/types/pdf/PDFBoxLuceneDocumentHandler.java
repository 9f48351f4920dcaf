/*
 * Indexes a PDF by handing the stream to PDFBox's LucenePDFDocument, which builds the whole Lucene
 * document, and wraps I/O failures in DocumentHandlerException; encoding is ignored.
 */
package com.oblavel.codebeamer.search.handler.types.pdf;

import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

import org.apache.lucene.document.Document;
import org.pdfbox.searchengine.lucene.LucenePDFDocument;

/**
 * Builds the Lucene document directly with PDFBox's LucenePDFDocument.
 *
 * See PDFBoxPDFHandler
 *
 */
public class PDFBoxLuceneDocumentHandler implements DocumentHandler
{
	public PDFBoxLuceneDocumentHandler()
	{
		super();
	}

	public Document getDocument(InputStream is) throws DocumentHandlerException
	{
        try
        {
        	Document doc = LucenePDFDocument.getDocument(is);
            return doc;
        }
        catch (IOException ex)
        {
            // Only IOException is wrapped; runtime exceptions from PDFBox propagate unchanged.
            throw new DocumentHandlerException(ex);
        }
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
        // main reads from the File directly and times only this call; the integer division
        // truncates, so 1999 ms prints as 1 second.
        long start_time = System.currentTimeMillis();
        Document doc = LucenePDFDocument.getDocument(file);
        long end_time = System.currentTimeMillis();
        System.out.println("Time (secs) " + (end_time - start_time)/1000 + " size: " + NumberFormat.getInstance().format(file.length()) + "\n" + doc);
    }

}
