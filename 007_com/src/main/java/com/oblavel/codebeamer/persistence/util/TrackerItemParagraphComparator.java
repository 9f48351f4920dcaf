/*
 * Orders tracker items by the paragraph numbers held in a map keyed by item id. Items with a
 * paragraph come first, ordered by ReleaseId comparison. The rest fall back to a recursive
 * comparison of their parent chains and then their ordinals. Null items sort last.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.Comparator;
import java.util.Map;

public class TrackerItemParagraphComparator implements Comparator<TrackerItemDto> {
    private Map<Integer, ReleaseId> paragraphs;

    public TrackerItemParagraphComparator(Map<Integer, ReleaseId> paragraphs) {
        super();
        this.paragraphs = paragraphs;
    }

    @Override
    public int compare(TrackerItemDto item1, TrackerItemDto item2) {
        ReleaseId paragraph1 = getParagraph(item1);
        ReleaseId paragraph2 = getParagraph(item2);

        if (paragraph1 != null) {
            if (paragraph2 != null) {
                return paragraph1.compareTo(paragraph2);
            }
            return -1;
        }
        if (paragraph2 != null) {
            return 1;
        }

        if (item1 != null) {
            if (item2 == null) {
                return -1;
            } else if (!IdentifiableDto.equals(item1, item2)) {
                // Recursion climbs both parent chains. When the parents compare as 0 (for instance
                // both null), ordinals decide, e.g. ordinals 3 and 5 give -2.
                int result = compare(item1.getParentItem(), item2.getParentItem());
                if (result == 0) {
                    result = item1.getOrdinal() - item2.getOrdinal();
                }
                return result;
            }
        } else if (item2 != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns null when the item, its id or the map is missing, so the item counts as having no
     * paragraph.
     */
    protected ReleaseId getParagraph(TrackerItemDto item) {
        if (item != null && item.getId() != null && paragraphs != null) {
            return paragraphs.get(item.getId());
        }
        return null;
    }
}
