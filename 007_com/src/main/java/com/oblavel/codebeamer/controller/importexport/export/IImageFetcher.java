package com.oblavel.codebeamer.controller.importexport.export;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.awt.Dimension;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches images and determines image metadata.
 */
public interface IImageFetcher {
	
    /**
     * @param request
     *            user http request
     * @param user
     * @param resource
     *            external image URL
     * @return image stream to read the resource
     */
	InputStream getImageStream(HttpServletRequest request, UserDto user, String resource);

    /**
     * Compute the size of the image
     * 
     * @param imageBytes
     * @param imageName
     * @return the size of the image or null if it could not be determined
     */
    Dimension getImageSize(byte[] imageBytes, String imageName);

}
