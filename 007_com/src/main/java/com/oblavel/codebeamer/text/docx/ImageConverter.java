/*
 * Splits an image file into its frames with Commons Imaging and rewrites each frame as a temporary
 * file in the configured format, in the same directory as the source. The result maps every
 * written file to the lowercase extension of that format, in frame order; by default only the
 * first frame is written. Setters return the converter, so configuration can be chained before
 * calling convert.
 */
package com.oblavel.codebeamer.text.docx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Converts image files into temporary files of the configured image format.
 */
public class ImageConverter {

	private static final Logger logger = Logger.getLogger(ImageConverter.class);

	/**
	 * When true, the loop in convert stops after writing the first frame, so a multi-page image
	 * yields a one-entry map.
	 */
	private boolean onlyImportFirstImage = true;

	private ImageFormat imageFormat = ImageFormats.PNG;

	public boolean isOnlyImportFirstImage() {
		return onlyImportFirstImage;
	}

	public ImageConverter setOnlyImportFirstImage(boolean onlyImportFirstImage) {
		this.onlyImportFirstImage = onlyImportFirstImage;
		return this;
	}

	public ImageFormat getImageFormat() {
		return imageFormat;
	}

	public ImageConverter setImageFormat(ImageFormat imageFormat) {
		this.imageFormat = imageFormat;
		return this;
	}

	public Map<File, String> convert(File imageFile) {
		if (imageFile == null) {
			return null;
		}

		File converted = null;
		try {
			List<BufferedImage> images = Imaging.getAllBufferedImages(imageFile);
			if (images == null || images.isEmpty()) {
				return null;
			}

			Map<File, String> files = new LinkedHashMap<File, String>();
			for (BufferedImage image : images) {
				// The empty suffix gives the temp file no extension; callers get the format from
				// the map value instead.
				converted = File.createTempFile("image", "", imageFile.getParentFile());

				Map<String, Object> params = new HashMap<String, Object>();
				Imaging.writeImage(image, converted, imageFormat, params);

				//add it to the map, with the extension of the target image format
				files.put(converted, imageFormat.getExtension().toLowerCase());

				//add only the first image of multi-page images
				if (onlyImportFirstImage) {
					// Example: a three-frame image logs that 2 images were skipped and returns one
					// file.
					if (images.size() > 1) {
						logger.info("Only importing 1st image of a multi-page image, skipped #" + (images.size() - 1) + " images of " + imageFile);
					}
					break;
				}
			}

			return files;
		} catch (Throwable th) {
			// Any Throwable, including a decoding error, yields null, and the most recently
			// created temp file is deleted.
			logger.warn("Failed to convert an image <" + imageFile + "> to " + imageFormat, th);
			if (converted != null) {
				FileUtils.deleteQuietly(converted);
			}
			return null;
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
