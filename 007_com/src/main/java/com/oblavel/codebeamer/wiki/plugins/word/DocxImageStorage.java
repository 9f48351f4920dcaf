/*
 * Image handler for docx4j. The base class writes each image into a fresh temporary directory, and
 * this class then uploads that file through ImageStorage and returns the upload URL as the image
 * URI.
 */
package com.oblavel.codebeamer.wiki.plugins.word;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.docx4j.model.images.FileConversionImageHandler;

public class DocxImageStorage extends FileConversionImageHandler
{
	private ImageStorage storage;
	
	private static final boolean INCLUDE_UUID = true;
	
	public DocxImageStorage( UserDto owner, HttpServletRequest request )
	{
		super( ImageStorage.createTmpDir(), INCLUDE_UUID );
		
		this.storage = new ImageStorage( request );
	}
	
	@Override
    protected String setupImageUri( File imageFile )
    {
		final String url = storage.storeImage( imageFile.getName(), imageFile );
		
		return url;
    }

}
