/*
 * Orders ImageData by image height, then by width, both ascending; for example, 16x20 sorts before
 * 10x24.
 */
package com.oblavel.codebeamer.sprite;

import java.util.Comparator;

class ImageComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		ImageData d1 = (ImageData) o1;
		ImageData d2 = (ImageData) o2;
		int cw = d1.image.getWidth() - d2.image.getWidth();
		int ch = d1.image.getHeight() - d2.image.getHeight();
		if (ch!= 0) return ch;
		return cw;
	}
}
