package com.oblavel.codebeamer.utils.images;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Image helpers.
 */
public class ImageUtils {

	/**
	 * @return the width and height of the image, without decoding all of it; null if it cannot be read
	 */
	public static Dimension getImageSize(byte[] image) {
		return getImageSize(image, null);
	}

	/**
	 * @param image the image
	 * @param name the name of the image file, its extension is a hint for the format, may be null
	 * @return the width and height of the image, without decoding all of it; null if it cannot be read
	 */
	public static Dimension getImageSize(byte[] image, String name) {
		if (image == null) {
			return null;
		}
		try {
			return getImageSize(new ByteArrayInputStream(image), name);
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * @param in the image, not closed here
	 * @param name the name of the image file, its extension is a hint for the format, may be null
	 * @return the width and height of the image, without decoding all of it; null if no reader knows the format
	 * @throws IOException if reading fails
	 */
	public static Dimension getImageSize(InputStream in, String name) throws IOException {
		ImageInputStream image = ImageIO.createImageInputStream(in);
		if (image == null) {
			return null;
		}
		try {
			// The extension is only a hint: readers for it are tried first, then readers chosen by
			// content. getExtension gives null for a null name.
			String suffix = FilenameUtils.getExtension(name);
			if (suffix != null && !suffix.isEmpty()) {
				for (Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix); readers.hasNext();) {
					Dimension size = getImageSize(readers.next(), image);
					if (size != null) {
						return size;
					}
				}
			}
			// the readers are found by the first bytes of the image
			image.seek(0);
			image.setByteOrder(ByteOrder.BIG_ENDIAN);
			for (Iterator<ImageReader> readers = ImageIO.getImageReaders(image); readers.hasNext();) {
				Dimension size = getImageSize(readers.next(), image);
				if (size != null) {
					return size;
				}
			}
			return null;
		} finally {
			// Closes only the ImageIO wrapper; the InputStream stays open for the caller.
			image.close();
		}
	}

	private static Dimension getImageSize(ImageReader reader, ImageInputStream image) throws IOException {
		// a reader tried before may have moved the stream or changed its byte order
		image.seek(0);
		image.setByteOrder(ByteOrder.BIG_ENDIAN);
		try {
			// Seeking back stays allowed, and metadata is ignored because only the size is read.
			reader.setInput(image, false, true);
			// Reads only the header of image 0. A file with several images reports its first one.
			return new Dimension(reader.getWidth(0), reader.getHeight(0));
		} catch (IOException | RuntimeException ex) {
			// not this format
			return null;
		} finally {
			// Each reader is disposed after one try and not reused.
			reader.dispose();
		}
	}
}
