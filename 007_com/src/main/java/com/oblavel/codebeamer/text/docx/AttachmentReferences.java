/*
 * Collects the image references found while reading a DOCX and renders each one as wiki image
 * markup. Each reference holds a DocxImages.Image, an optional position, a size and a hyperlink.
 * Callers add references as they are found and later select those whose position falls within a
 * Range. Closing the collection deletes the image file of every reference that has an image.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.wiki.plugins.ImagePlugin;

import java.awt.Dimension;
import java.io.Closeable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A list of image references found in DOCX, each with its optional position and the referenced image.
 */
public class AttachmentReferences implements Serializable, Closeable  {

	/**
	 * Provides OOXML -> WIKI conversion method for an image found in DOCX.
	 */
	public static class AttachmentReference implements Serializable {
		/** The logger. */
		private static final Logger logger = Logger.getLogger(AttachmentReference.class);

		private DocxImages.Image image;
		private Integer position;  // may be null
		private Dimension dimensionsInWord = null;
		private String imageHlinkClick;
		/**
		 * The image name fills the %s, so the name pic.png gives [!pic.png!].
		 */
		private static final String IMAGE_REFERENCE = "[!%s!]";

		public AttachmentReference(final DocxImages.Image image) {
			this.image = image;
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}

		public String getWikiMarkup(boolean withAttributes) {
			return getImageReferenceMarkup(image.getName(), this, withAttributes);
		}

		/**
		 * Starts from the plain reference and collects plugin attributes in insertion order. link
		 * comes from the hyperlink when it is not blank. alt comes from the image description, and
		 * only when withAttributes is set. The reference is wrapped as Image Plugin markup when a
		 * Word size remains or any attribute was collected; otherwise the plain reference is
		 * returned.
		 */
		public static String getImageReferenceMarkup(String imageName, AttachmentReference ref, boolean withAttributes) {
			String imageReferenceMarkup = String.format(AttachmentReference.IMAGE_REFERENCE, imageName);
			Map<String, String> imagePluginAttrs = new LinkedHashMap<>(10);
			if (!StringUtils.isBlank(ref.getImageHlinkClick())) {
				imagePluginAttrs.put("link", ref.getImageHlinkClick());
			}
			if (withAttributes) {
				DocxImages.Image img = ref.getImage();
				if (img != null && !StringUtils.isBlank(img.description)) {
					imagePluginAttrs.put("alt", img.description);
				}
			}

			Dimension dimension = ref.getDimensionsInWord();
			if (dimension != null || !imagePluginAttrs.isEmpty()) {
				// the image was resized in Word or has extra attributes,
				// so let's create Image Plugin markup instead:
				String asImagePlugin = ImagePlugin.wrapWikiRefToImagePlugin(imageReferenceMarkup, dimension, imagePluginAttrs);
				return asImagePlugin;
			}
			return imageReferenceMarkup ;
		}

		public DocxImages.Image getImage() {
			return image;
		}

		public Dimension getDimensionsInWord() {
			return dimensionsInWord;
		}

		/**
		 * Keeps the Word size only when it differs from the image's own dimensions; a 200x100 size
		 * against a 200x100 image is reset to null, so the markup stays plain. If the image has no
		 * dimensions, the given size is kept. Returns this for chaining.
		 */
		public AttachmentReference setDimensionsInWord(Dimension dimensionsInWord) {
			this.dimensionsInWord = dimensionsInWord;
			if (dimensionsInWord != null) {
				Dimension originalDimensions = image.getDimensions();
				if (originalDimensions != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Checking if image has been resized? dimensions in word:" + dimensionsInWord + ", original size:" + originalDimensions);
					}
					if (!originalDimensions.equals(dimensionsInWord)) {
						logger.debug("Image has been resized, adjusting markup to the new size!");
					}
					else {
						// image has not been resized, just leave it as it has been imported from codeBeamer,
						this.dimensionsInWord = null;
					}
				}
			}
			return this;
		}

		public String getImageHlinkClick() {
			return imageHlinkClick;
		}

		public AttachmentReference setImageHlinkClick(String imageHlinkClick) {
			this.imageHlinkClick = imageHlinkClick;
			return this;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).
					add("image", image).
					add("position", position).
					add("dimensionsInWord", dimensionsInWord).
					toString();
		}
	}

	private List<AttachmentReference> references;

	{
		references = new ArrayList<>();
	}

	public List<AttachmentReference> getReferences() {
		return references;
	}

	public void add(AttachmentReference ref) {
		references.add(ref);
	}

	/**
	 * Returns a new list of the references whose position lies in the range; references without a
	 * position never match.
	 */
	public List<AttachmentReference> getReferencesInRange(Range range) {
		ArrayList<AttachmentReference> result = new ArrayList<>();

		// An incomplete range gives an empty list without scanning.
		if (!Range.isComplete(range)) {
			// no range, no references will be found
			return result;
		}

		for (final AttachmentReference ref : getReferences()) {
			if (ref.getPosition() != null && range.contains(ref.position)) {
				result.add(ref);
			}
		}
		return result;
	}

	/**
	 * Deletes the image files of the references.
	 */
	@Override
	public void close() {
		// References without an image are skipped; deleteQuietly reports failures by its return
		// value instead of throwing.
		for (final AttachmentReference ref : references) {
			if (ref.image != null) {
				FileUtils.deleteQuietly(ref.image.getImageFile());
			}
		}
	}
}
