package com.oblavel.codebeamer.utils.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFormatsTest {

	/**
	 * This draws a white image. A border of 0 or more paints a blue rectangle inset by that many
	 * pixels (40x30 with 5 gives 30x20). A negative border leaves it all white.
	 */
	private static BufferedImage image(int width, int height, int border) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		if (border >= 0) {
			graphics.setColor(Color.BLUE);
			graphics.fillRect(border, border, width - 2 * border, height - 2 * border);
		}
		graphics.dispose();
		return image;
	}

	private static byte[] bytes(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	@Test
	void detectsConvertsAndMeasuresImages() throws Exception {
		byte[] bmp = bytes(image(30, 20, -1), "bmp");
		assertEquals(ImageFormats.ImageFormat.BMP, ImageFormats.detectImageFormat(bmp));
		assertEquals(ImageFormats.ImageFormat.NOT_IDENTIFIED, ImageFormats.detectImageFormat("<svg/>".getBytes("UTF-8")));
		// Null input gives NOT_IDENTIFIED rather than an exception.
		assertEquals(ImageFormats.ImageFormat.NOT_IDENTIFIED, ImageFormats.detectImageFormat((byte[]) null));

		byte[] png = ImageFormats.convertToPNG(bmp);
		assertEquals(ImageFormats.ImageFormat.PNG, ImageFormats.detectImageFormat(png));
		// The size comes from the bytes, not from the gif file name.
		assertEquals(new Dimension(30, 20), ImageUtils.getImageSize(png, "misnamed.gif"));
		// Bytes that are no image give null.
		assertEquals(null, ImageUtils.getImageSize("no image".getBytes("UTF-8")));
	}

	@Test
	void cropsTheBorderAndFailsOnAnEmptyImage(@TempDir Path dir) throws Exception {
		File file = new File(dir.toFile(), "converted.png");
		ImageIO.write(image(40, 30, 5), "png", file);
		// The white margin is cut away: 40x30 with a 5-pixel border leaves the 30x20 blue area.
		assertTrue(new ImageAutoCrop().cropImageFile(file));
		BufferedImage cropped = ImageIO.read(file);
		assertEquals(new Dimension(30, 20), new Dimension(cropped.getWidth(), cropped.getHeight()));
		// The file is still PNG after the crop rewrites it.
		assertEquals(ImageFormats.detectImageFormat(file).get(0), "png");

		File empty = new File(dir.toFile(), "empty.png");
		ImageIO.write(image(10, 10, -1), "png", empty);
		// An all-white image has nothing to keep, so the crop reports false.
		assertFalse(new ImageAutoCrop().cropImageFile(empty));
	}
}
