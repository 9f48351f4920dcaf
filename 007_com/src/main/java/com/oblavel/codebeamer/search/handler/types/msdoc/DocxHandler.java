/*
 * Extracts the plain text of a Word OOXML document's main part for indexing.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.InputStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.docx4j.TextUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

public class DocxHandler extends Office2007Handler {

    private static final Logger logger = Logger.getLogger(DocxHandler.class);

    public String getText(InputStream inputStream) throws DocumentHandlerException {
        try {
            // A stream that is not a Word package fails this cast. That ClassCastException, like
            // any load or extraction failure, is caught below and logged, and the method returns
            // null, which getDocument treats as no content.
            WordprocessingMLPackage pack = (WordprocessingMLPackage) OpcPackage.load(inputStream);
            MainDocumentPart part = pack.getMainDocumentPart();

            StringWriter writer = new StringWriter();
            TextUtils.extractText(part.getContents(), writer);

            return writer.getBuffer().toString();
        } catch (Docx4JException e) {
            logger.warn(e.getMessage(), e);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return null;
    }
}
