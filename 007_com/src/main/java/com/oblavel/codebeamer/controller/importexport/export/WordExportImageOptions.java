package com.oblavel.codebeamer.controller.importexport.export;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Mutable image settings for the Word export. Every setter returns this so calls can be chained.
 */
public class WordExportImageOptions {

	public static final Integer DEFAULT_PAGE_WIDTH_IN_PIXELS = 643; // width of A4 page with default margins at 96dpi
	/**
	 * A-series pages have sides in ratio 1 to the square root of 2. The cast truncates, so 1.41421
	 * × 643 = 909.3 gives 909 pixels.
	 */
	public static final Integer DEFAULT_PAGE_HEIGHT_IN_PIXELS = (int) (Math.sqrt(2) * DEFAULT_PAGE_WIDTH_IN_PIXELS); // height of A4 with default margins for 96dpi

	/**
	 * if HTML images will be resized
	 */
	private boolean resizeImages = true;
	/**
	 * maximum width of images in export
	 */
	private Integer maxWidth = DEFAULT_PAGE_WIDTH_IN_PIXELS;

	/**
	 * maximum height of images in export
	 */
	private Integer maxHeight = DEFAULT_PAGE_HEIGHT_IN_PIXELS;

	/**
	 * Replacement HTML for invalid image markup.
	 * <p>
	 * If used as format, it should contain one string substituent, like <code>%s</code>.
	 */
	private String invalidImageMarkupReplacement = "<span class='wiki-error missingImage' style='font-size:9px;' >Can not load image: %s</span>";

	/**
	 * Whether to keep the invalid image markup (img) in the exported file.
	 * 
	 * @see #invalidImageMarkupReplacement
	 */
	private boolean keepInvalidImages = false;

	public boolean isResizeImages() {
		return resizeImages;
	}

	public WordExportImageOptions setResizeImages(boolean resizeImages) {
		this.resizeImages = resizeImages;
		return this;
	}

	public Integer getMaxWidth() {
		return maxWidth;
	}

	public Integer getMaxHeight() {
		return maxHeight;
	}

	public WordExportImageOptions setMaxWidth(Integer maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	public WordExportImageOptions setMaxHeight(Integer maxHeight) {
		this.maxHeight = maxHeight;
		return this;
	}

	public String getInvalidImageMarkupReplacement() {
		return invalidImageMarkupReplacement;
	}

	public WordExportImageOptions setInvalidImageMarkupReplacement(String invalidImageMarkupReplacement) {
		this.invalidImageMarkupReplacement = invalidImageMarkupReplacement;
		return this;
	}

	public boolean isKeepInvalidImages() {
		return keepInvalidImages;
	}

	public WordExportImageOptions setKeepInvalidImages(boolean keepInvalidImages) {
		this.keepInvalidImages = keepInvalidImages;
		return this;
	}

	@Override
    public String toString() {
        // Lists every field by reflection, so new fields show up without changing this method.
        return ReflectionToStringBuilder.toString(this);
    }
}
