package com.oblavel.codebeamer.text.docx;

import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of {@link ParagraphMetaData} items, with handy methods for getting / collecting.
 *
 * Helps you to find a paragraph within a range of positions.
 *
 *
 */
public class ParagraphMetaDatas extends LinkedHashMap<Integer, ParagraphMetaData> {

	/**
	 * Starts at -1 so the first call to nextSeqNumberOfParagraph returns 0.
	 */
	private int seqNumberOfCurrentParagraph = -1;

	private Map<Integer, List<ExtendedElementAttachment>> paragraphImages = new LinkedHashMap<Integer, List<ExtendedElementAttachment>>();

	protected Integer nextSeqNumberOfParagraph() {
		seqNumberOfCurrentParagraph++;
		return seqNumberOfCurrentParagraph;
	}

	protected void addImageToCurrentParagraph(ExtendedElementAttachment attachment) {
		// Images go to the latest sequence number; before any paragraph is numbered that key is
		// -1.
		Integer seqId = seqNumberOfCurrentParagraph;

		if (attachment != null) {
			List<ExtendedElementAttachment> attachments  = getAttachmentsOfParagraph(seqId);
			attachments.add(attachment);
		}
	}

	/**
	 * Creates and stores an empty list for unknown ids, so even a lookup adds an entry and the
	 * result is never null.
	 */
	public List<ExtendedElementAttachment> getAttachmentsOfParagraph(Integer seqId) {
		List<ExtendedElementAttachment> attachments = paragraphImages.get(seqId);
		if (attachments == null) {
			attachments = new ArrayList<ExtendedElementAttachment>();
			paragraphImages.put(seqId, attachments);
		}

		return attachments;
	}

	public List<ExtendedElementAttachment> getAttachmentsOfParagraph(ParagraphMetaData meta) {
		if (meta == null) {
			return Collections.emptyList();
		}

		// Looks up by the paragraph id, which only matches the image list if ids are assigned from
		// the same sequence.
		return getAttachmentsOfParagraph(meta.getId());
	}

	/**
	 * Find the first {@link ParagraphMetaData} within the given range.
	 *
	 * @param startRange start position, inclusive
	 * @param endRange end position, inclusive
	 * @return a {@link ParagraphMetaData} from the set of paragraphs, or null
	 */
	public ParagraphMetaData findInRange(int startRange, int endRange) {
		return findInRange(values(), startRange, endRange);
	}

	/**
	 * Find the first {@link ParagraphMetaData} within the given range.
	 *
	 * @param start start position, inclusive
	 * @param end end position, inclusive
	 * @return a {@link ParagraphMetaData} from the set of paragraphs, or null
	 */
	private static ParagraphMetaData findInRange(Collection<ParagraphMetaData> metas, int start, int end) {
		if (metas == null || start < 0 || end < 0) {
			return null;
		}

		// Returns the first hit in insertion order, not the one with the lowest position.
		for (ParagraphMetaData meta : metas) {
			if (meta.getPosition() == null) {
				continue;
			}

			int p = meta.getPosition();

			if (start <= p && p <= end) {
				return meta;
			}
		}

		return null;
	}

	@Override
	public ParagraphMetaData put(Integer key, ParagraphMetaData value) {
		return super.put(key, value);
	}
}
