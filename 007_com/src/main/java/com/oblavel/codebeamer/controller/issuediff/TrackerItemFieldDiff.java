/*
 * Holds the comparison of one field between two tracker items; the left side of each pair belongs
 * to the copy and the right side to the original, as the factory fills them. The item pair, field
 * pair, raw values and permission flags are fixed at construction. The HTML strings, rendered
 * strings, the different flag and the two updated flags can be changed later through setters. The
 * result class reads the different, editable, readable and omit-merge answers to summarise a whole
 * item comparison.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;

public class TrackerItemFieldDiff {

    private final Pair<TrackerItemDto, TrackerItemDto> trackerItemPair;

    private final Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldPair;

    private final Object copy;

    private final Object original;

    private String copyHtml;

    private String originalHtml;

    private final boolean editable;

    private final boolean rightEditable;

    private final boolean readable;

    private final boolean compatible;

    /**
     * Not a constructor argument; it stays null until its setter is called, which the builder does
     * right after construction.
     */
    private String copyRendered;

    private String originalRendered;

    private boolean different;

    /**
     * Not taken by the constructor, so both updated flags start false until their setters are
     * called.
     */
    private boolean originalUpdated;

    private boolean copyUpdated;

    public TrackerItemFieldDiff(Pair<TrackerItemDto, TrackerItemDto> trackerItemPair,
    							Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldPair,
                                Object copy,
                                Object original,
                                String copyHtml,
                                String originalHtml,
                                boolean different, boolean editable, boolean rightEditable, boolean readable, boolean compatible) {
        this.trackerItemPair = trackerItemPair;
        this.fieldPair = fieldPair;
        this.copy = copy;
        this.original = original;
        this.copyHtml = copyHtml;
        this.originalHtml = originalHtml;
        this.different = different;
        this.editable = editable;
        this.readable = readable;
        this.compatible = compatible;
        this.rightEditable = rightEditable;
    }

    public Pair<TrackerItemDto, TrackerItemDto> getTrackerItemPair() {
        return trackerItemPair;
    }

    public final Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getFieldPair() {
        return fieldPair;
    }

    public final Object getCopy() {
		return copy;
	}

	public final Object getOriginal() {
		return original;
	}

	public String getCopyHtml() {
		return copyHtml;
	}

	public String getOriginalHtml() {
		return originalHtml;
	}

    public String getCopyRendered() {
        return copyRendered;
    }

    public void setCopyRendered(String copyRendered) {
        this.copyRendered = copyRendered;
    }

    public String getOriginalRendered() {
        return originalRendered;
    }

    public void setOriginalRendered(String originalRendered) {
        this.originalRendered = originalRendered;
    }

    public boolean isDifferent() {
        return different;
    }
    
	public void setDifferent(boolean different) {
		this.different = different;
	}
	
	public final boolean isEditable() {
		return this.editable;
	}
	
	public final boolean isRightEditable() {
		return this.rightEditable;
	}

	public final boolean isReadable() {
		return this.readable;
	}
	
	/**
	 * True only when both field sides are present and both are table fields; a table on one side
	 * only gives false.
	 */
	public boolean isTable() {
		return fieldPair != null
				&& fieldPair.getLeft() != null 
				&& fieldPair.getRight() != null
				&& fieldPair.getLeft().isTable() 
				&& fieldPair.getRight().isTable();
	}

	/**
	 * Builds a comma-separated list of column ids from the left field only; for example, columns
	 * with ids 3 and 7 give "3,7". A non-table field or a null column list gives an empty string.
	 */
	public String getTableColumns() {
		final List<String> results = new ArrayList<>();
		if (isTable()) {
			final List<TrackerLayoutLabelDto> columns = fieldPair.getLeft().getTableColumns();
			if (columns != null) {
				for (TrackerLayoutLabelDto columnField: columns) {
					results.add(columnField.getId().toString());
				}
			}
		}
		return StringUtils.join(results.toArray(), ',');
	}

	@Override
	public String toString() {
		// Reflects over every field of this object, including both pairs and the raw values.
		return ReflectionToStringBuilder.toString(this);
	}

    public boolean isCompatible() {
        return compatible;
    }

    public boolean isOriginalUpdated() {
        return originalUpdated;
    }

    public void setOriginalUpdated(boolean originalUpdated) {
        this.originalUpdated = originalUpdated;
    }

    public boolean isCopyUpdated() {
        return copyUpdated;
    }

    public void setCopyUpdated(boolean copyUpdated) {
        this.copyUpdated = copyUpdated;
    }

    public void setCopyHtml(String copyHtml) {
        this.copyHtml = copyHtml;
    }

    public void setOriginalHtml(String originalHtml) {
        this.originalHtml = originalHtml;
    }

    /**
     * True if either side's omit-merge flag equals Boolean.TRUE; false and null both count as not
     * set. The field pair and both its sides must be non-null here, since they are read directly.
     */
    public boolean isOmitMerge() {
        return Arrays.asList(getFieldPair().getLeft().getOmitMerge(), getFieldPair().getRight().getOmitMerge()).contains(Boolean.TRUE);
    }

}
