/*
 * Stores converted images as temporary uploads for the current user and returns URLs that include
 * the web application's context path. Byte content is first written to a file in a temporary
 * directory that is created lazily, and every image from one instance goes into the same upload
 * conversation. The constructor needs a live request, because it reads the current user from it
 * and autowires uploadStorage through it.
 */
package com.oblavel.codebeamer.wiki.plugins.word;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.util.ByteArrayInputStream;
import org.springframework.beans.factory.annotation.Autowired;

public class ImageStorage
{
	protected UserDto owner;
	protected HttpServletRequest request;

	protected String tmpDir;

	@Autowired
	private UploadStorage uploadStorage;

	private String uploadConversationId;

	public ImageStorage( HttpServletRequest request )
	{
		this.owner = ControllerUtils.getCurrentUser( request );
		this.request = request;

		ControllerUtils.autoWire( this, request );
	}

	protected static String createTmpDir()
	{
		try
		{
			// Creating a temp file reserves a unique name. The file is then deleted and a
			// directory is made at that same path.
			File tmpDir = File.createTempFile( "cbDocImageStorage", "" );
			tmpDir.delete();
			tmpDir.mkdirs();

			final String path = tmpDir.getAbsolutePath();

			return path;
		}
		catch ( Throwable th )
		{
			throw new CodebeamerRuntimeException( th );
		}
	}

	protected String getConversationId()
	{
		if ( uploadConversationId == null )
		{
			uploadConversationId = UploadStorage.newConversationId();
		}

		return uploadConversationId;
	}

	private String getTmpDir()
	{
		if ( tmpDir == null )
		{
			tmpDir = createTmpDir();
		}

		return tmpDir;
	}

	public String storeImage( String fileName, File imageFile )
	{
		final String url = uploadStorage.addTempFile( owner, getConversationId(), imageFile.getName(), imageFile );

		// NB: uploadStorage.addTempFile() returns url with the servlet not with the context path 
		final String contextPath = request.getContextPath();

		return contextPath + url;
	}

	public String storeImage( String name, byte[] content ) throws IOException
	{
		// Each call creates a new, uniquely named file, so two images with the same name never
		// overwrite each other on disk.
		File tmpFile = File.createTempFile( "cbImageStorage", "", new File( getTmpDir() ) );

		Common.copyStream( new ByteArrayInputStream( content ), new FileOutputStream( tmpFile ) );

		return storeImage( name, tmpFile );
	}
}
