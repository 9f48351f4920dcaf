package com.oblavel.codebeamer.utils.images;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Detects and converts image formats.
 */
public class ImageFormats {

	/**
	 * The image formats recognized by their first bytes.
	 */
	public enum ImageFormat {
		PNG("png"), JPEG("jpg"), GIF("gif"), BMP("bmp"), TIFF("tif"), NOT_IDENTIFIED(null);

		private final String extension;

		ImageFormat(String extension) {
			this.extension = extension;
		}

		/**
		 * @return the usual file extension of the format, null if not identified
		 */
		public String getExtension() {
			return extension;
		}
	}

	/**
	 * @return the format of the image by its first bytes, NOT_IDENTIFIED for null or an unknown format
	 */
	public static ImageFormat detectImageFormat(byte[] image) {
		// Four bytes are read below, so shorter data is not identified, even for BMP, which checks
		// only two.
		if (image == null || image.length < 4) {
			return ImageFormat.NOT_IDENTIFIED;
		}
		// Masking with 0xFF makes the bytes unsigned, so they compare correctly with values above
		// 127.
		int b0 = image[0] & 0xFF, b1 = image[1] & 0xFF, b2 = image[2] & 0xFF, b3 = image[3] & 0xFF;
		if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G') {
			return ImageFormat.PNG;
		}
		if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) {
			return ImageFormat.JPEG;
		}
		if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8') {
			return ImageFormat.GIF;
		}
		if (b0 == 'B' && b1 == 'M') {
			return ImageFormat.BMP;
		}
		if ((b0 == 'I' && b1 == 'I' && b2 == 42 && b3 == 0) || (b0 == 'M' && b1 == 'M' && b2 == 0 && b3 == 42)) {
			return ImageFormat.TIFF;
		}
		return ImageFormat.NOT_IDENTIFIED;
	}

	/**
	 * @return the names (lower case, e.g. "jpeg", "png") of the formats the image file can be read as, empty if none
	 */
	public static List<String> detectImageFormat(File imageFile) {
		List<String> result = new ArrayList<String>();
		try {
			ImageInputStream in = ImageIO.createImageInputStream(imageFile);
			if (in != null) {
				try {
					for (Iterator<ImageReader> readers = ImageIO.getImageReaders(in); readers.hasNext();) {
						String name = readers.next().getFormatName().toLowerCase(Locale.ENGLISH);
						// Several readers can share a format name; each name is listed once.
						if (!result.contains(name)) {
							result.add(name);
						}
					}
				} finally {
					// The stream is closed even if the loop throws.
					in.close();
				}
			}
		} catch (IOException ex) {
			// not readable: no format
		}
		return result;
	}

	/**
	 * @return the image converted to PNG, null if the image is null or cannot be read
	 */
	public static byte[] convertToPNG(byte[] image) {
		if (image == null) {
			return null;
		}
		try {
			// Input that is already PNG is decoded and encoded again, not returned as is.
			BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(image));
			if (bufferedImage == null) {
				return null;
			}
			// The input length is only the initial buffer size; the buffer grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(image.length);
			ImageIO.write(bufferedImage, "png", out);
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		}
	}
}
