/*
 * Converts a legacy binary Word document to HTML with Apache POI's HWPF converter and appends the
 * result to the caller's builder. Each embedded picture is saved through ImageStorage while the
 * document is processed, and the URL it returns becomes the picture reference. The resulting DOM
 * is pretty-printed, tidied and reduced to its head and body parts.
 */
package com.oblavel.codebeamer.wiki.plugins.word;

import com.oblavel.codebeamer.text.html.HTMLParsingUtils;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.poi.hwpf.HWPFDocumentCore;
import org.apache.poi.hwpf.converter.AbstractWordUtils;
import org.apache.poi.hwpf.converter.PicturesManager;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.usermodel.PictureType;
import org.w3c.dom.Document;

/**
 * Adapter from the {@link WordToHtmlConverter} to the {@link IWordToHtmlConverter} interface. 
 */
public class POIWordToHtmlConverter implements IWordToHtmlConverter
{
	private static final Logger log = Logger.getLogger( POIWordToHtmlConverter.class );

	/** {@inheritDoc} */
	@Override
	public void convertWordToHtml( InputStream word, StringBuilder out, WordToHtmlConversionConfig conf ) throws IOException
	{
		// This is assigned only inside the try, so the builder is appended to only after a fully
		// successful conversion.
		String html;

		try
		{
			final HWPFDocumentCore wordDocument = AbstractWordUtils.loadDoc( word );
			final Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final WordToHtmlConverter wordToHtmlConverter = new WordToHtmlConverter( newDocument );
			final ImageStorage storage = new ImageStorage( conf.getRequest() );

			wordToHtmlConverter.setPicturesManager( new PicturesManager() {
				public String savePicture( byte[] content, PictureType pictureType, String suggestedName, float widthInches, float heightInches ) {
					try {
						return storage.storeImage( suggestedName, content );
					} catch ( IOException ex ) {
						log.warn( "Can not store image <" + suggestedName + ">", ex );

						// On a storage failure the picture gets null instead of a URL, so one
						// failed picture does not abort the whole conversion.
						return null;
					}
				}
			} );

			wordToHtmlConverter.processDocument( wordDocument );

			final Document htmlDocument = wordToHtmlConverter.getDocument();

			html = Common.prettyPrintXML( htmlDocument );
			html = tidyHtmlAndKeepBodyAndHead( html );
		}
		catch ( Exception ex )
		{
			throw new IOException( ex );
		}

		out.append( html );
	}

	public static String tidyHtmlAndKeepBodyAndHead( final String html ) throws Exception
	{
		final HTMLParsingUtils.HtmlParts parts = new HTMLParsingUtils().tidyAndExtractHtmlParts( html );

		// Only the extracted head and body parts are kept, joined by a single newline.
		return parts.head + "\n" +parts.body;
	}
}
