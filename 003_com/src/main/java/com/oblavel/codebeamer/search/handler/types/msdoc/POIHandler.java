/*
 * Extracts plain text from binary Office files (OLE2 compound documents) for a Lucene index.
 * getDocument calls getText, which has createExtractor pick a POI extractor from the root entry
 * names, reads its text and closes the given stream. Non-OLE2 input, unrecognised content and
 * encrypted files give null instead of an exception, and getDocument then returns null too.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.POITextExtractor;
import org.apache.poi.hdgf.extractor.VisioTextExtractor;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class POIHandler implements DocumentHandler
{
	private static final Logger logger = Logger.getLogger(POIHandler.class);

	public POIHandler()
	{
		super();
	}

    public Document getDocument(InputStream is) throws DocumentHandlerException
    {
        String bodyText = getText(is);
        // Null or empty text yields no document; the text is indexed and analyzed but not stored,
        // so it can be searched but not read back from the index.
        if (bodyText!=null && bodyText.length()>0)
        {
            Document doc = new Document();
            doc.add(new Field("text", bodyText, Field.Store.NO, Field.Index.ANALYZED));
            return doc;
        }
        return null;
    }

    protected String getText(InputStream is) throws DocumentHandlerException
    {
		try
		{
            POITextExtractor extractor = createExtractor(is);
            if (extractor == null)
            	return null;

			return extractor.getText();
		}
		catch (Throwable ex)
		{
			// Any failure, errors included, is wrapped so callers only ever see
			// DocumentHandlerException.
			throw new DocumentHandlerException(ex);
		}
		finally
		{
			try
			{
				// The stream is closed on every path, including the null-extractor return, so
				// callers must not reuse it.
				is.close();
			}
			catch (IOException ignore)
			{
				//ignore exception during close
			}
		}
    }

    protected POITextExtractor createExtractor(InputStream inp) throws IOException
    {
        // If clearly doesn't do mark/reset, wrap up
        if (! inp.markSupported())
        {
            // hasPOIFSHeader peeks at the first 8 bytes and then puts them back, which needs
            // mark/reset or a pushback buffer at least that large.
            inp = new PushbackInputStream(inp, 8);
        }

        if (POIFSFileSystem.hasPOIFSHeader(inp))
        {
            POIFSFileSystem fs = new POIFSFileSystem(inp);

            // The first root entry whose name contains one of the markers decides the type; within
            // one entry the checks run Workbook, WordDocument, PowerPoint, Visio, ignoring case.
            for (Iterator<Entry> it = fs.getRoot().getEntries(); it.hasNext() ;)
            {
                Entry entry = it.next();
                try
                {
                    if (StringUtils.containsIgnoreCase(entry.getName(), "Workbook"))
                    {
                        ExcelExtractor extractor = new ExcelExtractor(fs);
                        // Sheet names are left out so only cell contents reach the index.
                        extractor.setIncludeSheetNames(false);
                        return extractor;
                    }
                    else if (StringUtils.containsIgnoreCase(entry.getName(), "WordDocument"))
                    {
                        return new WordExtractor(fs);
                    }
                    else if (StringUtils.containsIgnoreCase(entry.getName(), "PowerPoint"))
                    {
                        return new PowerPointExtractor(fs);
                    }
                    else if (StringUtils.containsIgnoreCase(entry.getName(), "Visio"))
                    {
                        return new VisioTextExtractor(fs);
                    }
                }
                catch(EncryptedDocumentException ed)
                {
                    // The extractor constructors raise this for protected files; the file is
                    // skipped with null instead of failing the indexing.
                    logger.warn("Document <"+entry.getName()+"> is encrypted");
                    return null;
                }
            }

            logger.warn("Couldn't find extractor for " + fs.getShortDescription());
        }
        else
        {
            logger.warn("InputStream was neither an OLE2 stream, nor an OOXML stream");
        }
        return null;
    }

    public String getEncoding()
	{
		return null;
	}

	public void setEncoding(String charset)
	{
		//do nothing
	}

    //test case
    public static void main(String[] args) throws Exception
    {
        String filename = args[0];
        POIHandler handler = new POIHandler();
		String text = handler.getText(new BufferedInputStream(new FileInputStream(new File(filename))));
        System.out.println(text);
    }
}
