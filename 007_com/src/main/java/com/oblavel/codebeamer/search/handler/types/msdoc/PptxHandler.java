/*
 * Gets slide text from a PowerPoint OOXML package by joining each slide's raw XML and stripping
 * every tag.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.pptx4j.Pptx4jException;

public class PptxHandler extends Office2007Handler
{

   private static final Logger logger = Logger.getLogger(PptxHandler.class);

    // collects the XML of all slides, separated by spaces
    private String getXmlContent(InputStream is)
    {

        StringBuilder builder = new StringBuilder();

        // Only Docx4J and Pptx4j exceptions are caught. Slides gathered before such a failure are
        // kept, and a load failure gives an empty string. Other exceptions, such as a failed cast
        // for a non-presentation package, propagate out of getText.
        try
        {
            PresentationMLPackage presentationMLPackage = (PresentationMLPackage) OpcPackage.load(is);
            MainPresentationPart part = presentationMLPackage.getMainPresentationPart();
            int slideCount = part.getSlideCount();
            for (int i = 0; i < slideCount; i++)
            {
                SlidePart slide = part.getSlide(i);
                String xml = slide.getXML();
                if (xml != null)
                {
                    // The trailing space keeps text from adjacent slides apart once the tags are
                    // removed.
                    builder.append(xml).append(" ");
                }

            }
        }
        catch (Docx4JException e)
        {
            logger.warn(e.toString(), e);
        }
        catch (Pptx4jException e)
        {
            logger.warn(e.toString(), e);
        }

        return builder.toString();
    }

    public String getText(InputStream is) throws DocumentHandlerException
    {
        String xml = getXmlContent(is);
        if (xml == null)
        {
            return null;
        }
        // For slide XML "<a:t>Hi</a:t> " the result is "Hi "; an empty result makes getDocument
        // return null.
        return removeXmlTags(xml);
    }
}
