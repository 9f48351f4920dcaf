/*
 * Extracts text from Office files through Apache POI's ExtractorFactory, which picks an extractor
 * by inspecting the stream. Encrypted or rejected files produce null, and any other failure is
 * wrapped in DocumentHandlerException. The stream is closed in every case.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;

/**
 * The POIHandler uses the Apache POI extractor factory to extract the text from Office documents
 */
public class POIHandler extends AbstractOfficeHandler {

    private static final Logger logger = Logger.getLogger(POIHandler.class);

    static {
        // Applies process-wide to every thread, asking the factory for event-based extractors
        // where a format offers one.
        org.apache.poi.extractor.ExtractorFactory.setAllThreadsPreferEventExtractors(Boolean.TRUE);
    }

    public String getText(InputStream is) throws DocumentHandlerException {
        try {
            POITextExtractor extractor = org.apache.poi.extractor.ExtractorFactory.createExtractor(is);
            return (extractor != null) ? extractor.getText() : null;
        } catch (EncryptedDocumentException ex) {
            logger.warn(ex.toString(), ex);
        } catch (IllegalArgumentException ex) {
            logger.warn(ex.toString(), ex);
        } catch (Throwable e) {
            // Throwable also covers errors, so those reach callers wrapped as
            // DocumentHandlerException too.
            throw new DocumentHandlerException(e); // unexpected exception
        } finally {
            try {
                // The stream is closed here even on success, so callers must not read it again
                // after getText.
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return null;
    }

    // prints the text extracted from the file given as first argument
    public static void main(String[] args) throws Exception {
        String filename = args[0];
        POIHandler handler = new POIHandler();
        String text = handler.getText(new BufferedInputStream(new FileInputStream(new File(filename))));
        System.out.println(text);
    }
}
