package com.oblavel.codebeamer.text.docx;

import com.oblavel.codebeamer.flow.roundtrip.Attacher;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Finds the images of a Word document referenced in the wiki converted from it. An image whose
 * content is already attached to the entity is referred to by the existing attachment's name
 * instead; the other images are returned to be attached.
 */
public class RewriteAlreadyAttachedImages {

	private static final Logger logger = Logger.getLogger(RewriteAlreadyAttachedImages.class);

	/**
	 * @param newWiki the wiki converted from the document (may be null)
	 * @param originalWiki the wiki before the import (may be null)
	 * @return the rewritten wiki, and the images referenced in it that are not attached yet
	 */
	public static Pair<String, List<DocxImages.Image>> rewriteAlreadyAttachedImagesAndFindReferencedImages(
			UserDto user,
			String newWiki,
			String originalWiki,
			CodeBeamerWikiContext contextInfo,
			Attacher attacher,
			List<AttachmentReferences.AttachmentReference> attachmentReferences) throws IOException {

		List<DocxImages.Image> newImages = new ArrayList<DocxImages.Image>();
		String wiki = newWiki;
		// With no wiki or no references, the wiki is returned unchanged with an empty list.
		if (wiki == null || attachmentReferences == null) {
			return Pair.of(wiki, newImages);
		}

		for (AttachmentReferences.AttachmentReference ref : attachmentReferences) {
			DocxImages.Image image = ref.getImage();
			// An image shared by several references is taken only once, as compared by equals.
			if (image == null || newImages.contains(image)) {
				continue;
			}
			String name = image.getName();
			// This is a plain substring check, so the name also matches inside longer text.
			if (!wiki.contains(name)) {
				continue; // not referenced in this wiki
			}

			// Without an attacher nothing counts as attached, and every referenced image is
			// returned.
			String existing = attacher == null ? null
					: attacher.isAttachmentExists(user, image.getImageFile(), image.getMD5Checksum(), null);
			if (existing != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Image <" + name + "> is already attached as <" + existing + ">");
				}
				// Every occurrence is replaced. Later images are checked against the rewritten
				// wiki.
				wiki = wiki.replace(name, existing);
			} else {
				newImages.add(image);
			}
		}
		return Pair.of(wiki, newImages);
	}
}
