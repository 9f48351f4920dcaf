package com.oblavel.codebeamer.sprite;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * One image of the sprite: its path (the name), the loaded image, its position in the merged
 * image and its CSS class (both set while the sprite is generated).
 */
class ImageData {

	final String name;

	final BufferedImage image;

	/**
	 * This stays null until the sprite is laid out, and toString() prints "-" for it until then.
	 */
	Point position;

	String cssClassName;

	ImageData(String name, BufferedImage image) {
		this.name = name;
		this.image = image;
	}

	@Override
	public String toString() {
		// The image must be non-null, because its size is read here.
		return name + " size:" + image.getWidth() + "," + image.getHeight() + " position:"
				+ (position != null ? position.x + "," + position.y : "-");
	}
}
