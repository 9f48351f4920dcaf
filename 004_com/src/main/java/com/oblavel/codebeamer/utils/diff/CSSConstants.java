package com.oblavel.codebeamer.utils.diff;

/**
 * CSS Constants used by different renderers
 */
public interface CSSConstants {

	/** to be applied either to whole div or tds */
	String CSS_UNCHANGED = "diff";

	/** inserted annotation */
	String CSS_ANNOTATION = "diff-annotation";

	/** added lines */
	String CSS_ADDED = "diff-added";

	/** deleted lines */
	String CSS_DELETED = "diff-deleted";

	/** lines which changed */
	String CSS_CHANGED = "diff-changed";

	/** added inline content */
	String CSS_ADDED_INLINE = "diff-added-inline";

	/** deleted inline content */
	String CSS_DELETED_INLINE = "diff-deleted-inline";

}
