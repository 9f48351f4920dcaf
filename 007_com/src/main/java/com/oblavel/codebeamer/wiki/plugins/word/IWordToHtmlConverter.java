package com.oblavel.codebeamer.wiki.plugins.word;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a Word document into HTML, appending the result to the caller's builder.
 */
public interface IWordToHtmlConverter
{
	/**
	 * Converts an word document to html.
	 *
	 * @param word the word document
	 * @param out the converted html
	 * @param conf the conversion configuration
	 * @throws IOException if it cannot read or write the images to the repository 
	 */
	public abstract void convertWordToHtml( InputStream word, StringBuilder out, WordToHtmlConversionConfig conf ) throws IOException;
}
