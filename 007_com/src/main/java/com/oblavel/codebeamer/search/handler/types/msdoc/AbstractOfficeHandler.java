/*
 * Turns an office file stream into a Lucene document with one unstored, analyzed "text" field,
 * filled with the body text a subclass extracts in getText. A null or empty extraction yields a
 * null document instead. Encoding is fixed: getEncoding reports null and setEncoding ignores its
 * argument.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.InputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

abstract public class AbstractOfficeHandler implements DocumentHandler
{

    public Document getDocument(InputStream inputStream) throws DocumentHandlerException
    {
        String bodyText = getText(inputStream);
        if (bodyText != null && bodyText.length() > 0)
        {
            Document doc = new Document();
            doc.add(new Field("text", bodyText, new FieldTypeBuilder().store(false).analyzed(true).build()));
            return doc;
        }
        else
        {
            return null; // no content extracted
        }
        
    }

    abstract public String getText(InputStream inputStream) throws DocumentHandlerException;

    public String getEncoding()
    {
        return null;
    }

    public void setEncoding(String charset)
    {
    }

}
