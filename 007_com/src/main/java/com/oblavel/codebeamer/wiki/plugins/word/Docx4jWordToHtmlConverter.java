/*
 * Converts a Word document to HTML with docx4j and appends a style block and the tidied HTML to
 * the caller's builder. The style handler collects style definitions into a buffer instead of
 * placing them in the document. DocxImageStorage uploads each embedded image and supplies its URL.
 * Any failure is logged and rethrown as an IOException.
 */
package com.oblavel.codebeamer.wiki.plugins.word;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.text.html.JTidyCleaner;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.Docx4J;
import org.docx4j.Docx4jProperties;
import org.docx4j.convert.out.ConversionHTMLStyleElementHandler;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Docx4jWordToHtmlConverter implements IWordToHtmlConverter
{
	private static final Logger logger = Logger.getLogger( Docx4jWordToHtmlConverter.class );

	@Autowired
	private ApplicationContext applicationContext;

	@Override
	public void convertWordToHtml( InputStream word, StringBuilder out, WordToHtmlConversionConfig conf ) throws IOException
	{
		try
		{
			WordprocessingMLPackage wordMLPackage = Docx4J.load( word );

			HTMLSettings htmlSettings = Docx4J.createHTMLSettings();
			htmlSettings.setWmlPackage( wordMLPackage );

			// The anonymous handler appends to this buffer while toHTML runs, which is why it is
			// final. It is read only after the conversion has finished.
			final StringBuffer styles = new StringBuffer( 2000 );
			
			htmlSettings.setStyleElementHandler( new ConversionHTMLStyleElementHandler() {
				@Override
				public Element createStyleElement( OpcPackage opcPackage, Document document, String styleDefinition )
				{
					if ( !StringUtils.isBlank( styleDefinition ) )
					{
						styles.append( styleDefinition ).append( "\n" );
					}
	
					// Returning null keeps the style out of the generated document, because the
					// collected text is written separately ahead of the HTML.
					return null;
				}
			});
			
			DocxImageStorage docxImageStorage = new DocxImageStorage( conf.getUser(), conf.getRequest() );
			// The handler is wired against the application context before docx4j starts writing
			// images.
			ControllerUtils.autoWire( docxImageStorage, applicationContext );
			htmlSettings.setImageHandler( docxImageStorage );

			ByteArrayOutputStream os = new ByteArrayOutputStream( 20000 );

			// This is set through the static Docx4jProperties, so it applies to the whole process
			// and not only to this conversion.
			Docx4jProperties.setProperty( "docx4j.Convert.Out.HTML.OutputMethodXML", true );
			Docx4J.toHTML( htmlSettings, os, 1 );

			String html = os.toString( "UTF-8" );

			html = tidyHtmlAndKeepBody( html );

			// Blank definitions were skipped in the handler, so the style block appears only when
			// at least one non-blank definition arrived.
			if ( styles.length() > 0 )
			{
				out.append( "<style type='text/css'>\n" + styles + "</style>\n" );
			}

			out.append( html );
		}
		catch ( Exception ex )
		{
			logger.info( "Failed to load usiong Docx4j", ex );

			throw new IOException( ex );
		}
	}
	
	public static String tidyHtmlAndKeepBody( final String html )
	{
		final String tidied = JTidyCleaner.tidyHtmlToXhtml( html, true );
		return tidied;
	}
}
