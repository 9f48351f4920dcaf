/*
 * Holds the src, width and height read from an HTML img element, and lets callers replace the url
 * later through a chaining setter. The static parse method returns null for a null element or a
 * blank src. Width and height are parsed loosely, and a missing or unreadable value becomes null.
 * Equality and hash code use all three fields, so an instance that is changed while it is a key in
 * a hash-based map or set can no longer be found there.
 */
package com.oblavel.codebeamer.controller.importexport.export;

import com.google.common.base.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

/**
 * Tiny wrapper over image tag <code>&lt;img
 * src="" width="" height=""/&gt;</code>
 */
public class ImageDefinition {
	
	private static final Logger logger = Logger.getLogger(ImageDefinition.class);
	
    private String url;
	private Integer width;
	private Integer height;
	
	public ImageDefinition(String url) {
		this.url = url;
	}

	public static ImageDefinition parse(Element image) {
		if (image == null) {
			return null;
		}
		String imageUrl = image.attr("src");
		if (StringUtils.isBlank(imageUrl)) {
			return null;
		}
		
		ImageDefinition def = new ImageDefinition(imageUrl);
		
		Integer width = parseIntAttribute(image, "width");
		def.setWidth(width);
		
		Integer height = parseIntAttribute(image, "height");
		def.setHeight(height);

		return def;
	}

	/**
	 * Returns null instead of throwing. For example, "120px" becomes 120, " 12 px " becomes 12,
	 * and "px" alone becomes null. "50%" or "1.5" makes Integer.valueOf throw, and the error is
	 * caught and logged at debug.
	 */
	private static Integer parseIntAttribute(Element image, String attr) {
		Integer result = null;
		try {
			String val = StringUtils.trimToNull(image.attr(attr));
			if (val != null) {
				val = StringUtils.trimToNull(StringUtils.replace(val, "px", ""));
				if (val != null) {
					result = Integer.valueOf(val);
				}
			}
		} catch(Throwable ignored) {
			if (logger.isDebugEnabled()) logger.debug("Can not parse " + image + "'s attribute " + attr, ignored);
		}
		return result;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns this so calls can be chained. Changing the url also changes hashCode.
	 */
	public ImageDefinition setUrl(String url) {
		this.url = url;
		return this;
	}

	public Integer getWidth() {
		return width;
	}

	public ImageDefinition setWidth(Integer width) {
		this.width = width;
		return this;
	}

	public Integer getHeight() {
		return height;
	}

	public ImageDefinition setHeight(Integer height) {
		this.height = height;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof ImageDefinition)) {
			return false;
		}
		ImageDefinition other = (ImageDefinition) obj;		
		return Objects.equal(url, other.url) &&
				Objects.equal(width, other.width) &&
				Objects.equal(height, other.height);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(url, width, height);
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
}
