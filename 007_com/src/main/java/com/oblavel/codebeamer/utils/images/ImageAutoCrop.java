package com.oblavel.codebeamer.utils.images;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

/**
 * Crops the uniform border (of the color of the top left pixel) around an image.
 */
public class ImageAutoCrop {

	/**
	 * Crops the border of the image in the file, and writes the cropped image back in the format
	 * of the file's extension.
	 *
	 * @return true if the image was cropped (or had no border); false if the file could not be
	 *         read or written, or the image is empty (has nothing but border)
	 */
	public boolean cropImageFile(File file) {
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				return false;
			}
			BufferedImage cropped = crop(image);
			if (cropped == null) {
				return false;
			}
			// An image with no border is not rewritten. A file without an extension is written as
			// PNG.
			if (cropped != image) {
				String format = FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.ENGLISH);
				return ImageIO.write(cropped, format.isEmpty() ? "png" : format, file);
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * @return the image without its border, the image itself if it has no border, null if it is all border
	 */
	BufferedImage crop(BufferedImage image) {
		// The top left pixel sets the border color, compared as exact ARGB values.
		int background = image.getRGB(0, 0);
		int width = image.getWidth(), height = image.getHeight();
		int top = 0, bottom = height - 1, left = 0, right = width - 1;
		while (top <= bottom && isRow(image, top, background)) {
			top++;
		}
		if (top > bottom) {
			return null;
		}
		// No bounds check is needed: the row at top has a non-border pixel, so bottom stops there
		// at the latest.
		while (isRow(image, bottom, background)) {
			bottom--;
		}
		// The rows from top to bottom hold a non-border pixel, so left and right stop inside the
		// image.
		while (isColumn(image, left, top, bottom, background)) {
			left++;
		}
		while (isColumn(image, right, top, bottom, background)) {
			right--;
		}
		if (top == 0 && left == 0 && bottom == height - 1 && right == width - 1) {
			return image;
		}
		// E.g. a 10x10 image with a 1 pixel border gives an 8x8 subimage at 1,1 that shares the
		// original's pixels.
		return image.getSubimage(left, top, right - left + 1, bottom - top + 1);
	}

	private static boolean isRow(BufferedImage image, int y, int color) {
		for (int x = 0; x < image.getWidth(); x++) {
			if (image.getRGB(x, y) != color) {
				return false;
			}
		}
		return true;
	}

	private static boolean isColumn(BufferedImage image, int x, int top, int bottom, int color) {
		for (int y = top; y <= bottom; y++) {
			if (image.getRGB(x, y) != color) {
				return false;
			}
		}
		return true;
	}
}
