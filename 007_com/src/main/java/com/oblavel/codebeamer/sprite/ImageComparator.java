/*
 * Orders ImageData entries by image height and then, when heights are equal, by width, both
 * ascending, by subtracting pixel sizes.
 */
package com.oblavel.codebeamer.sprite;

import java.util.Comparator;

class ImageComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		ImageData d1 = (ImageData)o1;
		ImageData d2 = (ImageData)o2;
		 
		int cw = d1.image.getWidth() - d2.image.getWidth();
		int ch = d1.image.getHeight() - d2.image.getHeight();
		
		// compare by height first, then by width
		return ch!=0?ch:cw;
	}
}
